package pip.ui;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import pip.DownLoadPackage;
import pip.GameState;
import pip.World;
import pip.WuLin2MIDLet;
import pip.io.UWAPSegment;

/**
 * Runs the script of one VMUI. A script is UTF-8 text: "@n" opens the part of entry n (0 init,
 * 1 cycle, 2 packet, 3 after input, 4 draw, 5 destroy), ":name" marks a label, "#" a comment,
 * and every other line is one command, "name args" with the args split at "|". In the args
 * ${key} is a GlobalVar string and %{model}, %{jvm}, %{server}, %{channel} the client's names.
 *
 * Entry 0 starts the script's one process, which runs until a wait: "wait" until
 * continueProcess, "input" until the input form ends. Entries 1 and 3 run their part and then
 * go on with a process whose wait is over; the other entries run their part to its end.
 * "close" closes the UI and rewinds the process, so a kept UI starts over when shown again.
 */
public class UIVM {

	public VMUI owner;

	private Vector[] parts = new Vector[6];
	private Hashtable[] labels = new Hashtable[6];

	private static final int NEW = 0, RUNNING = 1, WAIT_PROCESS = 2, WAIT_INPUT = 3, DONE = 4;
	private int state = NEW;
	private int pc;
	private volatile boolean resumed;
	private volatile int result;
	private Menu lastMenu;

	public UIVM(VMUI owner) {
		this.owner = owner;
	}

	public void init(byte[] script) throws Exception {
		read(new String(script, "UTF-8"), parts, labels);
	}

	/** Reads script text into parts[n], the commands of entry n, and labels[n], their labels; GTVM reads task scripts with it. */
	public static void read(String text, Vector[] parts, Hashtable[] labels) {
		int part = 0;
		for (int i = 0; i < parts.length; i++) {
			parts[i] = new Vector();
			labels[i] = new Hashtable();
		}
		int from = 0;
		while (from <= text.length()) {
			int to = text.indexOf('\n', from);
			if (to < 0)
				to = text.length();
			String line = text.substring(from, to).trim();
			from = to + 1;
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			if (line.startsWith("@"))
				part = Integer.parseInt(line.substring(1));
			else if (line.startsWith(":"))
				labels[part].put(line.substring(1), new Integer(parts[part].size()));
			else
				parts[part].addElement(line);
		}
	}

	public void execute(int entry) {
		if (entry == 0) {
			pc = 0;
			state = RUNNING;
			runProcess();
			return;
		}
		run(entry, 0, false);
		if (entry == 1 || entry == 3) {
			if (state == NEW) {
				pc = 0;
				state = RUNNING;
				runProcess();
			} else if ((state == WAIT_PROCESS && resumed) || (state == WAIT_INPUT && World.formInputOver)) {
				if (state == WAIT_INPUT)
					GlobalVar.setGlobalValue(waitKey, World.lastInput);
				state = RUNNING;
				runProcess();
			}
		}
	}

	public void destroy() {
		parts = new Vector[6];
		owner.imageList.removeAllElements();
		state = DONE;
	}

	/** Records the result of what the process waits on; the process goes on at its next execute. */
	public void continueProcess(int result) {
		this.result = result;
		resumed = true;
	}

	private void runProcess() {
		pc = run(0, pc, true);
	}

	private String waitKey;

	/** Runs part entry from command at; returns where a wait stopped the process. */
	private int run(int entry, int at, boolean process) {
		Vector code = parts[entry];
		while (code != null && at < code.size()) {
			String line = (String) code.elementAt(at++);
			int sp = line.indexOf(' ');
			String cmd = sp < 0 ? line : line.substring(0, sp);
			String[] a = split(sp < 0 ? "" : line.substring(sp + 1));
			String jump = null;

			if (cmd.equals("goto")) {
				jump = a[0];
			} else if (cmd.equals("end")) {
				if (process)
					state = DONE;
				return code.size();
			} else if (cmd.equals("wait")) {
				if (process && !resumed) {
					state = WAIT_PROCESS;
					return at - 1;
				}
				resumed = false;
			} else if (cmd.equals("resume")) {
				continueProcess(Integer.parseInt(a[0]));
			} else if (cmd.equals("ifresult")) {
				if (result == Integer.parseInt(a[0]))
					jump = a[1];
			} else if (cmd.equals("ifempty")) {
				if (GlobalVar.getGlobalString(a[0]).length() == 0)
					jump = a[1];
			} else if (cmd.equals("ifpacket")) {
				if (World.nextPacket != null && World.nextPacket.type == Short.parseShort(a[0]))
					jump = a[1];
			} else if (cmd.equals("set")) {
				GlobalVar.setGlobalValue(a[0], expand(a[1]));
			} else if (cmd.equals("setprop")) {
				GlobalVar.setGlobalValue(a[0], WuLin2MIDLet.instance.getAppProperty(a[1]));
			} else if (cmd.equals("delete")) {
				GlobalVar.deleteGlobalVar(a[0]);
			} else if (cmd.equals("menu")) {
				resumed = false;
				Object[] items = new Object[a.length - 1];
				System.arraycopy(a, 1, items, 0, items.length);
				owner.createMenu(expand(a[0]), items, -1, -1, 1, true);
				lastMenu = owner.menu;
			} else if (cmd.equals("selected")) {
				GlobalVar.setGlobalValue(a[0], lastMenu.items[lastMenu.getFocusIndex()]);
			} else if (cmd.equals("message")) {
				resumed = false;
				owner.showMessage(expand(a[0]), true, false, true);
			} else if (cmd.equals("tip")) {
				owner.showMessage(expand(a[0]), true, false, false);
			} else if (cmd.equals("note")) {
				owner.showMessage(expand(a[0]), false, false, false);
			} else if (cmd.equals("closemessage")) {
				owner.closeMessage();
			} else if (cmd.equals("input")) {
				if (process) {
					showInputForm(expand(a[1]));
					waitKey = a[0];
					state = WAIT_INPUT;
					return at;
				}
			} else if (cmd.equals("connect")) {
				resumed = false;
				new Thread(new DownLoadPackage(GlobalVar.getGlobalString(a[0]), DownLoadPackage.THREAD_UWAP, this, false)).start();
			} else if (cmd.equals("send")) {
				resumed = false;
				World.sendRequest(Short.parseShort(a[0]), args(a), false, false);
			} else if (cmd.equals("read")) {
				UWAPSegment p = World.nextPacket;
				Object v = a[1].equals("s") ? (Object) p.readString() : a[1].equals("h") ? (Object) new Short(p.readShort())
						: a[1].equals("i") ? (Object) new Integer(p.readInt()) : (Object) new Byte(p.readByte());
				GlobalVar.setGlobalValue(a[0], v);
			} else if (cmd.equals("handled")) {
				World.nextPacket.handled = true;
			} else if (cmd.equals("mainmenu")) {
				GameState.handleMainMenuCommand(GlobalVar.getGlobalString(a[0]));
			} else if (cmd.equals("text")) {
				Graphics g = World.graphics;
				World.draw3DString(g, expand(a[2]), World.viewWidth * Integer.parseInt(a[0]) / 100,
						World.viewHeight * Integer.parseInt(a[1]) / 100, Graphics.TOP | Graphics.HCENTER, Integer.parseInt(a[3], 16));
			} else if (cmd.equals("loadbattle")) {
				World.nowBattle = 0;
				GameState.runLoadBattle();
			} else if (cmd.equals("endbattle")) {
				World.isInBattle = false;
				World.nowBattle = -1;
			} else if (cmd.equals("close")) {
				owner.close();
				if (process) {
					state = NEW;
					return 0;
				}
			} else {
				throw new IllegalArgumentException("unknown command " + line);
			}
			if (jump != null)
				at = ((Integer) labels[entry].get(jump)).intValue();
		}
		if (process)
			state = DONE;
		return at;
	}

	/** GameState's input form (STATE_INPUT_FORM): one text field, "完成" and "返回". */
	private static void showInputForm(String title) {
		GameState form = new GameState(GameState.STATE_INPUT_FORM, null);
		form._form = new Form(title);
		form._form.append(new TextField(title, "", 32, TextField.ANY));
		form._form.addCommand(new Command("完成", 4, 1));
		form._form.addCommand(new Command("返回", 2, 1));
		form._form.setCommandListener(form);
		World.formInputOver = false;
		World.lastInput = "";
		World.display.setCurrent(form._form);
	}

	/** The typed request arguments after the type: s: String, i: int, h: short, b: byte, z: boolean. */
	private static Object[] args(String[] a) {
		Object[] o = new Object[a.length - 1];
		for (int i = 1; i < a.length; i++) {
			String v = expand(a[i].substring(2));
			switch (a[i].charAt(0)) {
			case 'i':
				o[i - 1] = new Integer(v);
				break;
			case 'h':
				o[i - 1] = new Short(v);
				break;
			case 'b':
				o[i - 1] = new Byte(v);
				break;
			case 'z':
				o[i - 1] = new Boolean(v);
				break;
			default:
				o[i - 1] = v;
			}
		}
		return o;
	}

	private static String expand(String s) {
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = s.indexOf('}', i);
			if ((c == '$' || c == '%') && i + 1 < s.length() && s.charAt(i + 1) == '{' && end > 0) {
				String name = s.substring(i + 2, end);
				if (c == '$')
					out.append(GlobalVar.getGlobalString(name));
				else if (name.equals("model"))
					out.append(GameState.getModel());
				else if (name.equals("jvm"))
					out.append(GameState.jvmCode);
				else if (name.equals("server"))
					out.append(GameState.serverVersion);
				else if (name.equals("channel"))
					out.append(GameState.channelCode);
				i = end + 1;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	public static String[] split(String s) {
		Vector v = new Vector();
		int from = 0;
		int to;
		while ((to = s.indexOf('|', from)) >= 0) {
			v.addElement(s.substring(from, to));
			from = to + 1;
		}
		v.addElement(s.substring(from));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
