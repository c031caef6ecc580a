/*
 * Drives the game from a console. A daemon reader thread feeds standard-input lines into a queue.
 * The main loop, about every 30 ms, runs the UI looper, renders the current Canvas into the
 * recording GL, applies at most one queued line through handle, and prints screen's text when it
 * differs from the last print. handle tries back, touch and release, key names, labels in dialogs,
 * views in the content, and lastly the first text field. screen gathers dialogs, a Form, VM UIs,
 * events, game state, chat, map and NPCs, reading two private fields by reflection.
 */
package pip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import com.tordetix.android.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import pip.state.ChatListProcessor;
import pip.ui.MessageBox;
import pip.ui.VMUI;
import pip.ui.VMUIManager;
import stubs.gl.RecordingGL10;

/**
 * The start command (not a test: its name keeps it out of "mvn test"): runs the game under
 * Robolectric, draws the current Canvas' frames with the GL stand-in, prints what the screen shows
 * whenever it changes, and takes lines from standard input: a key (up, down, left, right, fire,
 * menu or soft1, soft2, back, 0-9, *, #), "touch x y" and "release" (a pointer on the screen),
 * the label of a shown command to press, or else text for the shown field. It starts the stand-in game server (standin.GameServer) at ServerURL's port
 * first. It runs until stopped.
 */
@RunWith(J2meTestRunner.class)
public class GameRun {

	/**
	 * Name and key code pairs, read two at a time; menu and soft1 both give -6. Digits are not
	 * listed: handle uses the digit's character code.
	 */
	private static final String[] KEYS = { "up", "-1", "down", "-2", "left", "-3", "right", "-4", "fire", "-5",
			"menu", "-6", "soft1", "-6", "soft2", "-7", "*", "42", "#", "35" };

	@Test
	public void run() throws Exception {
		// The reader thread fills it and the loop drains it, so a blocked console read never
		// stalls frames.
		final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					String line;
					while ((line = in.readLine()) != null)
						input.add(line.trim());
				} catch (Exception e) {
				}
			}
		};
		// As a daemon, the thread blocked in readLine does not keep the JVM alive once the loop is
		// stopped.
		reader.setDaemon(true);
		reader.start();

		// the stand-in game server, at the port of the ServerURL the game menu connects to
		java.util.Properties jad = new java.util.Properties();
		jad.load(new InputStreamReader(GameRun.class.getResourceAsStream("/jad.properties"), "UTF-8"));
		String url = jad.getProperty("ServerURL");
		new standin.GameServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1))).start();

		GameHost host = new GameHost();
		RecordingGL10 gl = new RecordingGL10();
		// The Canvas last given surface calls; a new one gets onSurfaceCreated and
		// onSurfaceChanged before its first onDrawFrame.
		Canvas surface = null;
		String shown = "";
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Object current = host.activity.curDisplay;
			if (current instanceof Canvas) {
				Canvas c = (Canvas) current;
				if (c != surface) {
					surface = c;
					c.getRenderer().onSurfaceCreated(gl, null);
					c.getRenderer().onSurfaceChanged(gl, c.getWidth(), c.getHeight());
				}
				c.getRenderer().onDrawFrame(gl);
				// Recorded calls are dropped after each frame so the list does not grow for as
				// long as the command runs.
				synchronized (gl.calls) {
					gl.calls.clear();
				}
			}
			// poll does not wait, so a frame is drawn on every pass whether or not a line came in;
			// empty lines are skipped.
			String line = input.poll();
			if (line != null && line.length() > 0)
				handle(host, line);
			// Printing only on change keeps a still screen from flooding the output.
			String now = screen(host);
			if (!now.equals(shown)) {
				System.out.println("----\n" + now);
				shown = now;
			}
			Thread.sleep(30);
		}
	}

	/**
	 * Where the last touch went; release is sent to the same point, 0,0 before any touch.
	 */
	private static int[] touched = { 0, 0 };

	private static void handle(GameHost host, String line) {
		// Back goes to the activity whatever is shown, so it also works over dialogs and Forms.
		if (line.equals("back")) {
			host.activity.sendBackKeyDown();
			return;
		}
		// Without the World canvas, pointer lines fall through to the later checks and end as
		// field text or an unknown line.
		if (World.instance != null && line.matches("touch \\d+ \\d+")) {
			String[] xy = line.split(" ");
			touched = new int[] { Integer.parseInt(xy[1]), Integer.parseInt(xy[2]) };
			World.instance.pointerPressed(touched[0], touched[1]);
			return;
		}
		if (World.instance != null && line.equals("release")) {
			World.instance.pointerReleased(touched[0], touched[1]);
			return;
		}
		int code = 0;
		// A single digit gives its character code, so 7 sends key 55.
		if (line.length() == 1 && Character.isDigit(line.charAt(0)))
			code = line.charAt(0);
		for (int i = 0; i < KEYS.length; i += 2)
			if (KEYS[i].equals(line))
				code = Integer.parseInt(KEYS[i + 1]);
		// Key codes reach World only while it is the shown display; otherwise the word is tried as
		// a label, so fire on a Form presses a command named fire or is typed.
		if (code != 0 && World.instance != null && host.activity.curDisplay == World.instance) {
			World.instance.keyPressed(code);
			World.instance.keyReleased(code);
			return;
		}
		// Dialogs come first, top one first, so a button in an alert wins over a same-labelled
		// view behind it.
		for (Dialog d : shownDialogs()) {
			if (d.isShowing()) {
				View b = GameHost.find(d.getWindow().getDecorView(), line);
				if (b != null) {
					b.performClick();
					return;
				}
			}
		}
		View content = host.activity.findViewById(android.R.id.content);
		View b = GameHost.find(content, line);
		// A text field whose text equals the line is not clicked; the line goes on to set the
		// field instead.
		if (b != null && !(b instanceof EditText)) {
			b.performClick();
			return;
		}
		// Only the first text field can be filled; with none, the line is echoed after a question
		// mark as unhandled.
		EditText field = GameHost.field(content);
		if (field != null)
			field.setText(line);
		else
			System.out.println("? " + line);
	}

	/** The shown dialogs, the top one first. */
	private static java.util.List<Dialog> shownDialogs() {
		// Reversed on a copy, leaving the list getShownDialogs returned in its order; the last one
		// shown comes first.
		java.util.List<Dialog> l = new java.util.ArrayList<Dialog>(ShadowDialog.getShownDialogs());
		java.util.Collections.reverse(l);
		return l;
	}

	private static void texts(View v, StringBuffer out) {
		// A hidden view is skipped with all its children, so only visible text is printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			out.append(v instanceof EditText ? " [" : " ").append(((TextView) v).getText()).append(v instanceof EditText ? "]" : "");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** What the screen shows: dialogs, a Form, the top UI with its menu or message, game state, map and player. */
	private static String screen(GameHost host) throws Exception {
		StringBuffer s = new StringBuffer();
		for (Dialog d : shownDialogs()) {
			if (d.isShowing()) {
				s.append("Alert:");
				texts(d.getWindow().getDecorView(), s);
				s.append('\n');
			}
		}
		if (host.activity.curDisplay instanceof Form) {
			s.append("Form:");
			texts(host.activity.findViewById(android.R.id.content), s);
			s.append('\n');
		}
		if (VMUIManager.getUI("") != null) { // a UI is open, not only loading
			String top = VMUIManager.getTopUIName();
			s.append("UI: ").append(top);
			VMUI ui = VMUIManager.getUI(top);
			// The focused item is marked, e.g. menu Title: a >b c when b has focus.
			if (ui != null && ui.menu != null) {
				s.append("  menu ").append(ui.menu.title).append(':');
				for (int i = 0; i < ui.menu.items.length; i++)
					s.append(i == ui.menu.getFocusIndex() ? " >" : " ").append(ui.menu.items[i]);
			}
			if (ui != null && ui.message != null)
				s.append("  message: ").append(message(ui.message));
			s.append('\n');
		}
		if (VMUIManager.message != null)
			s.append("Loading: ").append(message(VMUIManager.message)).append('\n');
		// Only the first queued event is shown.
		if (GameEvent.events.size() > 0) {
			GameEvent e = (GameEvent) GameEvent.events.elementAt(0);
			s.append("Event ").append(e.getType()).append(':');
			for (int i = 0; i < e.sdata.length; i++)
				s.append(' ').append(e.sdata[i]);
			for (int i = 0; e.odata != null && i < e.odata.length; i++)
				if (e.odata[i] instanceof String[]) // task progress
					s.append(' ').append(((String[]) e.odata[i])[0]);
			s.append('\n');
		}
		if (World.gameState != null)
			s.append("State ").append(World.gameState.type).append(": ").append(World.gameState._message).append('\n');
		if (World.gameState != null && World.gameState.processor != null) {
			// the chat list: the messages of the shown tab, the selected one marked, and its menu
			ChatListProcessor list = World.gameState.processor;
			int tab = ChatListProcessor.channelSelect;
			// The messages are filtered to the real channel behind the selected tab, the list
			// _selectIndex indexes, so > marks the selected message.
			Vector v = ChatMessage.msgFilter(ChatMessage.toRealChannel(ChatListProcessor.CHANNEL_IDX[tab]), false);
			s.append("Chat list ").append(ChatListProcessor.CHAT_CHANNEL[tab]).append(':');
			for (int i = 0; i < v.size(); i++)
				s.append(i == list._selectIndex ? "\n >" : "\n  ").append(v.elementAt(i));
			// menu is private in ChatListProcessor; renaming it there makes this throw
			// NoSuchFieldException.
			Field f = ChatListProcessor.class.getDeclaredField("menu");
			f.setAccessible(true);
			pip.ui.Menu menu = (pip.ui.Menu) f.get(list);
			if (menu != null) {
				s.append("\n  menu ").append(menu.title).append(':');
				for (int i = 0; i < menu.items.length; i++)
					s.append(i == menu.getFocusIndex() ? " >" : " ").append(menu.items[i]);
			}
			s.append('\n');
		}
		if (ChatMessage.scrollingMsgList.size() > 0)
			s.append("Chat: ").append(ChatMessage.scrollingMsgList.elementAt(0)).append('\n');
		// Pixels shift right by tileW and tileH to give tiles, ry less one first: with a shift of
		// 4, ry 32 is row 1 and ry 33 row 2.
		if (World.player != null && World.tileWidth > 0)
			s.append("Map ").append(World.currMapId).append(" (").append(World.tileXCount).append('x').append(World.tileYCount)
					.append(" tiles), player at ").append(World.player.rx).append(',').append(World.player.ry).append(" tile ")
					.append(World.player.rx >> World.tileW).append(',').append((World.player.ry - 1) >> World.tileH)
					.append(", view at ").append(World.viewX).append(',').append(World.viewY).append('\n');
		for (int i = 0; World.player != null && i < World.npcs.size(); i++) {
			pip.sprite.NpcSprite npc = (pip.sprite.NpcSprite) World.npcs.elementAt(i);
			// The touch point is the NPC's screen position plus 2 across and tileHeight minus 2
			// down, the point GameHost.touch taps, so it can be typed back as touch x y.
			s.append("NPC ").append(npc.name).append(npc.getTaskState() < 0 ? "" : " (task hint " + npc.getTaskState() + ")").append(", touch ").append(npc.rx - World.viewX + 2).append(' ')
					.append(npc.ry + World.tileHeight - World.viewY - 2).append('\n');
		}
		return s.toString();
	}

	/**
	 * MessageBox keeps its text in the private content lines, read by reflection and joined
	 * without separators.
	 */
	private static String message(MessageBox box) throws Exception {
		Field f = MessageBox.class.getDeclaredField("content");
		f.setAccessible(true);
		StringBuffer s = new StringBuffer();
		String[] lines = (String[]) f.get(box);
		for (int i = 0; i < lines.length; i++)
			s.append(lines[i]);
		return s.toString();
	}
}
