/*
 * Keeps two stacks of script-driven VMUI screens, one for UIs and one for event scripts, with the
 * last element of each as the top. A load request either builds a VMUI at once from cached or
 * local script data, or queues the id for a background loader thread that shows a loading message
 * box while it fetches the data. The per-frame cycle and draw methods advance and paint each stack
 * and pause while the loader runs. Closed entries are destroyed unless their id is in the daemon
 * cache, so later loads can reopen the same instance. Network segments are offered to each stack
 * from the top down.
 */
package pip.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import pip.GameState;
import pip.ScriptCache;
import pip.World;
import pip.io.UWAPSegment;

public class VMUIManager extends Thread{
	// options
	private static final byte STATE_IDLE = -1;
	/**
	 * While the state is not idle, a loader thread is running and the cycle methods skip their
	 * stacks.
	 */
	private static final byte STATE_REQUESTING_VMUI = 1;

	// pointers
	public static MessageBox message;

	// values
	private static byte state = STATE_IDLE;

	// containers
	private static Vector vmuis = new Vector();
	/**
	 * Index 0 holds the current "GameEvent" script: a new one closes and replaces it, and
	 * closeAllEvents and hasEvent leave that slot out.
	 */
	private static Vector vmevents = new Vector();
	/**
	 * Ids waiting for the loader thread; an id with a "|e" suffix is an event script rather than a
	 * UI.
	 */
	private static Vector loadingVMID = new Vector();
	/**
	 * Daemon UIs and events by id; cycle does not destroy these when they close, so they can be
	 * reopened by clearing their closed flag.
	 */
	private static Hashtable cachedVM = new Hashtable();

	// trigger
	public static int touchx = -1, touchy = -1;


	public static synchronized void loadUI(String vmid, boolean sync) {
		// Requests for this id are ignored.
		if(vmid.equals("script_getphonenum"))
			return;

		// reuse a cached ui if there is one, otherwise load it.
		if (cachedVM.containsKey(vmid)) {
			VMUI ui = (VMUI) cachedVM.get(vmid);
			ui.closed = false;
			vmuis.addElement(ui);
		} else {
			// A synchronous load that fails, for example because the data is not available
			// locally, falls back to the background queue.
			if (sync) {
				try {
					addUI(vmid, true);
					return;
				} catch (Exception e) {
				}
			}

			loadingVMID.addElement(vmid);
			// Only one loader thread runs at a time; it drains every id queued while it is
			// running.
			if (state == STATE_IDLE) {
				message = new MessageBox("正在加载，请稍候...");
				message.autoTimeout = false;
				state = STATE_REQUESTING_VMUI;
				new VMUIManager().start();
			}
		}
	}

	public static synchronized void insertUI(String vmid, VMUI vm){
		if (cachedVM.containsKey(vmid)) {
			VMUI ui = (VMUI) cachedVM.get(vmid);
			ui.closed = false;
			if(vm != null){
				VMUI temp;
				// If vm is not in the stack, the reopened UI is not added at all.
				for (int i = 0; i < vmuis.size(); i++) {
					temp = (VMUI) vmuis.elementAt(i);
					if (temp == vm) {
						vmuis.insertElementAt(ui, i);
						break;
					}
				}
			}else{
				vmuis.addElement(ui);
			}
		}else try{
			insertUIData(vmid, vm);
		}catch(Exception e){
			// A failed load shows an error box that any key closes, with a 5000 ms timeout.
			message = new MessageBox("载入错误，请稍候重试。");
			message.setCloseOnAnyKey();
			message.setTimeout(5000);
		}
	}
	
	public static void cycle() {
		// Read once: the loader thread may null message meanwhile.
		MessageBox m = message;
		if (m != null) {
			m.cycle();
			if (m.isClosed())
				message = null;
		}
		// cycle all vmui
		int vmcount = vmuis.size();

		// The message box is still cycled above, so the loading box keeps updating while the stack
		// is paused.
		if (!(state == STATE_IDLE)) {
			// blocked
			return;
		}

		if (vmcount > 0) {
			// Walks from top to bottom, so removing index i leaves the indices still to visit
			// unchanged.
			for (int i = vmcount - 1; i >= 0; i--) {
				VMUI ui = (VMUI) vmuis.elementAt(i);
				try {
					ui.cycle();
				} catch (Exception e) {
					ui.close();
				}
				// Only the top UI runs cycleUI, and the key flag is cleared after it, so lower UIs
				// never see that key.
				if (i == vmcount - 1) {
					try {
						ui.cycleUI();
					} catch (Exception e) {
						ui.close();
					}
					World.keyFlag2 = 0;
				}

				if (ui.isClosed()) {
					if (!cachedVM.containsKey(ui.ID))
						try {
							ui.destroy();
						} catch (Exception e) {
						}

					vmuis.removeElementAt(i);
				}
			}
		}
	}

	public static boolean isTransparent() {
		int vmcount = vmuis.size();
		for (int i = 0; i < vmcount; i++)
			if (!((VMUI) vmuis.elementAt(i)).isTransparent())
				return false;
		return true;
	}

	public static void draw(Graphics g) {
		int uiCount = vmuis.size();
		int firstIndex;
		// Finds the topmost opaque UI so nothing hidden beneath it is drawn. For example, with [A
		// opaque, B opaque, C transparent], the loop stops at B and draws B then C; if all are
		// transparent, or the stack is empty, it starts from 0.
		for (firstIndex = uiCount - 1; firstIndex >= 0; firstIndex--) {
			VMUI ui = (VMUI) vmuis.elementAt(firstIndex);
			if (!ui.isTransparent())
				break;
		}
		if (firstIndex < 0)
			firstIndex = 0;

		for (; firstIndex < uiCount; firstIndex++)
			((VMUI) vmuis.elementAt(firstIndex)).draw(g);

		MessageBox m = message;
		if (m != null)
			m.draw(g);
	}

	public static void handleSegment(UWAPSegment segment) {
		// Each UI gets the segment reset before reading it, from the top down, until one marks it
		// handled.
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI ui = (VMUI) vmuis.elementAt(i);
			segment.reset();
			ui.processPacket();
			if (segment.handled) {
				break;
			}
		}
	}

	public static void closeAllUI(VMUI refUI, int type) {
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI vmui = (VMUI) vmuis.elementAt(i);
			// With type 1, this closes only the UIs above refUI; any other type closes them all.
			if (type == 1 && vmui == refUI)
				break;
			else
				vmui.close();
		}
	}

	public static boolean hasUI(String uiID) {
		boolean found = true;
		for (int i = vmuis.size() - 1; i >= 0; i--) {
			VMUI vmui = (VMUI) vmuis.elementAt(i);
			if (vmui.ID.equals(uiID) && !vmui.isClosed())
				return found;
		}
		// An id still waiting in the loading queue counts as present.
		for (int i = loadingVMID.size() - 1; i >= 0; i--) {
			String uiid = (String) loadingVMID.elementAt(i);
			if (uiid.equals(uiID))
				return found;
		}
		return !found;
	}

	public static boolean hasUI() {
		return vmuis.size() > 0 || loadingVMID.size() > 0;
	}
	
	public static String getTopUIName() {
			// get the last element.
			return vmuis.elementAt(vmuis.size() - 1)==null?"":((VMUI) (vmuis.elementAt(vmuis.size() - 1))).ID;
	}
	
	public void run() {
		try {
			// The queue head is removed only after it is processed, so hasUI and hasEvent still
			// report the id while it loads.
			while (loadingVMID.size() > 0) {
				String newui = (String) loadingVMID.elementAt(0);
				try {
					// Strips the "|e" suffix: "GameEvent01|e" becomes "GameEvent01", which goes
					// into the top event slot.
					if (newui.endsWith("|e")) {
						newui = newui.substring(0, (newui.length() - 2));
						if(newui.startsWith("GameEvent")){
							addEventScript(newui, false, true);
						}else{
							addEventScript(newui, false, false);
						}
					} else
						addUI(newui, false);
				} finally {
					loadingVMID.removeElementAt(0);
				}
			}
			message = null;
		} catch (Throwable e) {
			// A failure drops every queued id, not just the one that failed.
			loadingVMID.removeAllElements();
			message = new MessageBox("载入错误，请稍候重试。");
			message.setCloseOnAnyKey();
			message.setTimeout(5000);
		}
		// Reset on both success and failure so later loadUI calls can start a new loader thread;
		// an id loadUI queued after the loop saw an empty queue gets a new loader thread here.
		synchronized (VMUIManager.class) {
			if (loadingVMID.size() > 0)
				new VMUIManager().start();
			else
				state = STATE_IDLE;
		}
	}

	private static void addUI(String uiID, boolean sync) throws Exception {
		VMUI vm;
		byte[] etfData;

		try {
			etfData = getEtfData(uiID, sync);
		} catch (Exception e) {
			throw e;
		}

		vm = VMUI.createUI(uiID, etfData);
		vmuis.addElement(vm);
		if (GameState.isDaemonUI(uiID)) {
			cachedVM.put(uiID, vm);
		}
	}
	
	private static byte[] getEtfData(String uiID, boolean sync)throws Exception{
		String etfFile;

		// Builds the file name from the UI model: "shop" becomes "shop_" + model + ".etf.gz"; a
		// name already ending in ".etf.gz" is used unchanged.
		if(uiID.endsWith(".etf.gz"))
			etfFile = uiID;
		else
			etfFile = uiID + "_" + GameState.getUIModel() + ".etf.gz";
		byte[] etfData = ScriptCache.getScript(etfFile);
		if (etfData == null) {
			etfData = World.findResource(etfFile, true);
			if (etfData == null) {
				// A synchronous caller fails at once rather than waiting for a download.
				if (sync)
					throw new Exception();
				else
					World.requestPackage(etfFile);

				// wait up to a minute for the requested package to arrive
				long startTime = System.currentTimeMillis();
				// Polls every 300 ms, about 200 times, first checking the script cache and then
				// local resources, until the data arrives or 60000 ms pass.
				while (System.currentTimeMillis() < startTime + 60000) {
					try {
						Thread.sleep(300);
					} catch (Exception e) {
					}
					etfData = ScriptCache.getScript(etfFile);
					if (etfData == null)
						etfData = World.findResource(etfFile, false);
					if (etfData != null) {
						break;
					}
				}
				if (etfData == null)
					throw new Exception();

				return etfData;
			}
		}

		return etfData;
	}

	public static VMUI getUI(String id) {
		for (int i = 0; i < vmuis.size(); i++) {
			VMUI vmui = (VMUI) vmuis.elementAt(i);
			// Matches by prefix, bottom of the stack first.
			if (vmui.ID.startsWith(id))
				return vmui;
		}
		return null;
	}
	
	public static void insertUIData(String uiID, VMUI vm) throws Exception {
		byte[] etfData;
		try {
			etfData = getEtfData(uiID, true);
		} catch (Exception e) {
			throw e;
		}

		VMUI newVm = VMUI.createUI(uiID, etfData);
		if (vm != null) {
			VMUI temp;
			for (int i = 0; i < vmuis.size(); i++) {
				temp = (VMUI) vmuis.elementAt(i);
				if (temp == vm) {
					// The new UI goes just below vm; if vm is not in the stack, it is never added.
					vmuis.insertElementAt(newVm, i);
					break;
				}
			}
		} else {
			vmuis.addElement(newVm);
		}
		if (GameState.isDaemonUI(uiID)) {
			cachedVM.put(uiID, newVm);
		}
	}

	private static void addEventScript(String eventID, boolean sync, boolean top) throws Exception {
		VMUI vm;
		byte[] etfData;

		try {
			etfData = getEtfData(eventID, sync);
		} catch (Exception e) {
			throw e;
		}

		vm = VMUI.createUI(eventID, etfData);
		// Event scripts are transparent, so drawEvent also paints whatever lies beneath them.
		vm.setTransparent(true);
		if(top){
			VMUI vt;
			if(vmevents.size() > 0){
				vt = (VMUI) vmevents.elementAt(0);
				if(vt != null){
					vt.close();
					vmevents.removeElementAt(0);
				}
			}
			vmevents.insertElementAt(vm, 0);
		}else{
			vmevents.addElement(vm);
		}
		if (GameState.isDaemonUI(eventID)) {
			cachedVM.put(eventID, vm);
		}
	}

	public static void closeAllEvents(VMUI refUI, int type) {
		// Stops at index 1, so the event in slot 0 is never closed here.
		for (int i = vmevents.size() - 1; i >= 1; i--) {
			VMUI vmevent = (VMUI) vmevents.elementAt(i);
			if (type == 1 && vmevent == refUI)
				break;
			else
				vmevent.close();
		}
	}

	public static void cycleEvent() {
		// Read once: the loader thread may null message meanwhile.
		MessageBox m = message;
		if (m != null) {
			m.cycle();
			if (m.isClosed())
				message = null;
		}

		// cycle all events
		int vmcount = vmevents.size();

		if (!(state == STATE_IDLE)) {
			// blocked
			return;
		}

		if (vmcount > 0) {
			for (int i = vmcount - 1; i >= 0; i--) {
				VMUI ui = (VMUI) vmevents.elementAt(i);
				try {
					ui.cycle();
				} catch (Exception e) {
					ui.close();
				}
				if (i == vmcount - 1) {
					try {
						ui.cycleUI();
					} catch (Exception e) {
						ui.close();
					}
				}

				if (ui.isClosed()) {
					if (!cachedVM.containsKey(ui.ID))
						try {
							ui.destroy();
						} catch (Exception e) {
						}

					vmevents.removeElementAt(i);
				}
			}
		}
	}

	public static void drawEvent(Graphics g) {
		int uiCount = vmevents.size();
		int firstIndex;
		for (firstIndex = uiCount - 1; firstIndex >= 0; firstIndex--) {
			VMUI ui = (VMUI) vmevents.elementAt(firstIndex);
			if (!ui.isTransparent())
				break;
		}
		if (firstIndex < 0)
			firstIndex = 0;

		for (; firstIndex < uiCount; firstIndex++)
			((VMUI) vmevents.elementAt(firstIndex)).draw(g);

		MessageBox m = message;
		if (m != null)
			m.draw(g);
	}

	public static VMUI getEvent(String id) {
		for (int i = 0; i < vmevents.size(); i++) {
			VMUI vmui = (VMUI) vmevents.elementAt(i);
			if (vmui.ID.startsWith(id))
				return vmui;
		}
		return null;
	}

	public static void handleSegment_Event(UWAPSegment segment) {
		for (int i = vmevents.size() - 1; i >= 0; i--) {
			VMUI evt = (VMUI) vmevents.elementAt(i);
			segment.reset();
			evt.processPacket();
			if (segment.handled) {
				break;
			}
		}
	}

	public static boolean hasEvent() {
		// Counts only events above slot 0.
		return vmevents.size()>1;
	}

	public static boolean hasEvent(String uiID) {
		boolean found = true;
		for (int i = vmevents.size() - 1; i >= 0; i--) {
			VMUI vmui = (VMUI) vmevents.elementAt(i);
			if (vmui.ID.equals(uiID) && !vmui.isClosed())
				return found;
		}
		for (int i = loadingVMID.size() - 1; i >= 0; i--) {
			String uiid = (String) loadingVMID.elementAt(i);
			// Queued events carry the "|e" suffix, so the lookup adds it.
			if (uiid.equals(uiID + "|e"))
				return found;
		}
		return !found;
	}
	
	public static synchronized void insertEvent(String vmid, VMUI vm){
		if (cachedVM.containsKey(vmid)) {
			VMUI ui = (VMUI) cachedVM.get(vmid);
			ui.closed = false;
			if(vm != null){
				VMUI temp;
				for (int i = 0; i < vmevents.size(); i++) {
					temp = (VMUI) vmevents.elementAt(i);
					if (temp == vm) {
						vmevents.insertElementAt(ui, i);
						break;
					}
				}
			}else{
				vmevents.addElement(ui);
			}
		}else try{
			insertEventData(vmid, vm);
		}catch(Exception e){}
	}
	
	public static void insertEventData(String uiID, VMUI vm) throws Exception {
		byte[] etfData;
		try {
			etfData = getEtfData(uiID, true);
		} catch (Exception e) {
			throw e;
		}

		VMUI newVm = VMUI.createUI(uiID, etfData);
		if (vm != null) {
			VMUI temp;
			for (int i = 0; i < vmevents.size(); i++) {
				temp = (VMUI) vmevents.elementAt(i);
				if (temp == vm) {
					vmevents.insertElementAt(newVm, i);
					break;
				}
			}
		} else {
			vmevents.addElement(newVm);
		}
		if (GameState.isDaemonUI(uiID)) {
			cachedVM.put(uiID, newVm);
		}
	}

	public static synchronized void loadEvent(String vmid, boolean sync) {
		// reuse a cached event if there is one, otherwise load it.
		if (cachedVM.containsKey(vmid)) {
			VMUI event = (VMUI) cachedVM.get(vmid);
			event.closed = false;
			vmevents.addElement(event);
		} else {
			if (sync) {
				try {
					// Ids starting with "GameEvent" replace the event in slot 0; others are pushed
					// on top.
					if(vmid.startsWith("GameEvent")){
						addEventScript(vmid, true, true);
					}else{
						addEventScript(vmid, true, false);
					}
					return;
				} catch (Exception e) {
				}
			}

			// Marks the queued id as an event for the loader thread.
			loadingVMID.addElement(vmid + "|e");
			if (state == STATE_IDLE) {
				message = new MessageBox("正在加载，请稍候...");
				message.autoTimeout = false;
				state = STATE_REQUESTING_VMUI;
				new VMUIManager().start();
			}
		}
	}
	
}
