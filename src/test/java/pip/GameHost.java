package pip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordetix.android.baidu5.PipActivity;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;

import pip.io.UWAPConnection;
import pip.io.UWAPSegment;
import pip.ui.Menu;
import pip.ui.VMUIManager;
import standin.GameServer;

/**
 * Starts PipActivity under Robolectric and does the host's part: runs the UI thread, finds and answers dialogs,
 * types into forms, presses keys; endGame ends what a start left running.
 */
public class GameHost {

	public final PipActivity activity;

	/** Drives the activity's life cycle (pause, resume, destroy). */
	public final ActivityController<PipActivity> controller;

	/** The stand-in game server of the test (startServer), closed by endGame. */
	public static GameServer server;

	/** Starts the app; what an earlier start left is ended first. */
	public GameHost() throws Exception {
		this(null);
	}

	/** Starts the app as the system recreates it from the state saved (null: a first start). */
	public GameHost(Bundle saved) throws Exception {
		// Ending first keeps a World loop, link or server left by an earlier start from running
		// into this one.
		endGame();
		// the host plays any sound file: a second long, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The activity goes through its whole start-up up to visible, as after a launch; saved
		// reaches onCreate.
		controller = Robolectric.buildActivity(PipActivity.class).create(saved).start().resume().visible();
		activity = controller.get();
	}

	/** Starts the app and places the player on the test map (loadTestMap), no UI open. */
	public static GameHost onTestMap() throws Exception {
		GameHost host = new GameHost();
		host.waitForGameMenu();
		loadTestMap();
		// Closing takes effect on a later cycle, so the next line waits until no UI is left.
		VMUIManager.closeAllUI(null, 0);
		host.waitFor(() -> !VMUIManager.hasUI());
		return host;
	}

	/**
	 * Ends the game a test started: stops the World loop (and a loading that would start one), closes the link
	 * (and its local peer) and the stand-in server, and clears the game state, session, UIs, queued packets, events and decoded
	 * images. Every test class that starts a game calls it after each test, so that nothing of it runs into
	 * later tests.
	 */
	public static void endGame() throws Exception {
		// no MIDlet yet: nothing started (and the game's classes cannot load without one)
		if (WuLin2MIDLet.instance == null)
			return;
		// Joined first: a loading still running could start a new World loop after World's is
		// stopped.
		join("pip.LoadingCanvas");
		// World's loop is stopped by clearing the instance; the join then waits for its thread to
		// leave run.
		World.instance = null;
		join("pip.World");
		if (LocalPeer.joined != null)
			LocalPeer.joined.close();
		StaticUtils.closeConnection();
		VMUIManager.closeAllUI(null, 0);
		// Carries out the closing now; with no World loop left, no frame would do it.
		VMUIManager.cycle();
		World.setGameState(null);
		World.init();
		World.isLogined = false;
		World.activityState = 0;
		// These queues are static and would otherwise carry packets, events and images into the
		// next test.
		GameState.segments.removeAllElements();
		GameEvent.events.removeAllElements();
		PipImageCreator.writeData.removeAllElements();
		if (server != null)
			server.close();
		server = null;
	}

	/** For tests of the game's parts without a game running: ends any game and makes a MIDlet that is not started. */
	public static void withoutGame() throws Exception {
		endGame();
		MIDlet.DEFAULT_APPLICATION_PROPERTIES = new Properties();
		WuLin2MIDLet.instance = new WuLin2MIDLet();
	}

	/** Waits for the threads running the run method of the class named. */
	private static void join(String className) throws InterruptedException {
		// The threads are found through their stacks, as nothing here holds them; each join gives
		// up after 5 s.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : e.getValue())
				if (f.getClassName().equals(className) && f.getMethodName().equals("run"))
					e.getKey().join(5000);
	}

	/**
	 * Runs check while World's loop is held between two frames (activityState 1 skips frames): it has
	 * gone to sleep at the end of a frame after activityState was set.
	 */
	public static <T> T betweenFrames(Callable<T> check) throws Exception {
		// From here World's loop skips frames; the wait below ends once its thread sleeps at a
		// frame's end.
		World.activityState = 1;
		try {
			// There is no time limit: with no World thread running, this keeps polling.
			while (!sleepingBetweenFrames())
				Thread.sleep(5);
			return check.call();
		} finally {
			World.activityState = 0;
		}
	}

	private static boolean sleepingBetweenFrames() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] s = e.getValue();
			int i = 0;
			// java. and jdk. frames such as Thread.sleep are passed over, so the first frame of
			// the game's own code decides.
			while (i < s.length && (s[i].getClassName().startsWith("java.") || s[i].getClassName().startsWith("jdk.")))
				i++;
			// Only a thread whose first own frame is World.run itself counts; TIMED_WAITING there
			// means it sleeps between frames.
			if (i < s.length && s[i].getClassName().equals("pip.World") && s[i].getMethodName().equals("run"))
				return e.getKey().getState() == Thread.State.TIMED_WAITING;
		}
		return false;
	}

	/** Runs the UI thread until cond holds (at most 20 s). */
	public void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Tasks posted to the main looper run only here; without it no UI work is done while
			// waiting.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			Thread.sleep(10);
		}
		// The message names the top UI, the game state and the World, to show where the game
		// stopped.
		throw new AssertionError("timed out; UIs " + (VMUIManager.hasUI() ? VMUIManager.getTopUIName() : "none")
				+ ", state " + World.gameState + ", world " + World.instance);
	}

	/** Runs the UI thread while World's loop runs n frames. */
	public void frames(int n) throws Exception {
		// The tick is taken before waiting: from tick 100, frames(2) returns once tick reaches
		// 102.
		long tick = World.tick;
		waitFor(() -> World.tick >= tick + n);
	}

	/** The game menu is on top. */
	public void waitForGameMenu() throws Exception {
		waitFor(() -> VMUIManager.hasUI() && "ui_gamemenu1".equals(VMUIManager.getTopUIName()));
	}

	/** Starts a stand-in game server and points the game menu's ServerURL at it; the game menu is shown. */
	public GameServer startServer() throws Exception {
		waitForGameMenu();
		// Port 0 lets the system pick a free port; the ServerURL is given the port actually taken.
		server = new GameServer(0).start();
		MIDlet.DEFAULT_APPLICATION_PROPERTIES.setProperty("ServerURL", "socket://127.0.0.1:" + server.getPort());
		return server;
	}

	/**
	 * Logs in as user1 from the game menu, as a user does, against the test's stand-in server (started when
	 * there is none); back on the map.
	 */
	public GameServer login() throws Exception {
		if (server == null)
			startServer();
		// Fire (-5) on the game menu opens the login Forms, filled in below one after another.
		hold(-5);
		type("user1", "完成");
		type("123456", "完成");
		type("逍遥子", "完成");
		// Login is done when logged in, no game state is left, the map is loaded (tileWidth > 0)
		// and no UI is open.
		waitFor(() -> World.isLogined && World.gameState == null && World.tileWidth > 0 && !VMUIManager.hasUI());
		return server;
	}

	/** Types text into the shown Form's first field and presses the command labelled command. */
	public void type(String text, String command) throws Exception {
		View content = activity.findViewById(android.R.id.content);
		// The Form and its field can appear on the UI thread later, so both are waited for.
		waitFor(() -> activity.curDisplay instanceof Form && field(content) != null);
		field(content).setText(text);
		find(content, command).performClick();
	}

	/** The first text field in v, or null. */
	public static EditText field(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		// The search is depth first in child order; the first field found wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = field(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	/** Presses and releases a key of the game canvas. */
	public static void key(int code) {
		World.instance.keyPressed(code);
		World.instance.keyReleased(code);
	}

	/** Presses a key and holds it until the game has read it (a key let go within a frame can pass unread). */
	public void hold(int code) throws Exception {
		World.instance.keyPressed(code);
		// keyFlag falls to 0 once the game has read the press; only then is the key let go.
		waitFor(() -> World.keyFlag == 0);
		World.instance.keyReleased(code);
	}

	/** Touches the NPC as a user does: the player beside it, a tap on it. */
	public void touch(pip.sprite.NpcSprite npc) throws Exception {
		// The player stands 40 pixels to the right of the NPC.
		World.player.rx = npc.rx + 40;
		World.player.ry = npc.ry;
		frames(2); // the view follows
		// The tap falls 2 pixels inside the sprite's lower left: rx 100, viewX 0 gives x 102; ry
		// 50, tileHeight 16, viewY 0 gives y 64.
		int x = npc.rx - World.viewX + 2, y = npc.ry + World.tileHeight - World.viewY - 2;
		World.instance.pointerPressed(x, y);
		World.instance.pointerReleased(x, y);
	}

	/** Picks command from the main menu (soft key 1, down to it, fire). */
	public void mainMenu(String command) throws Exception {
		// -6 is soft key 1, which opens the main menu.
		hold(-6);
		waitFor(() -> VMUIManager.hasUI("ui_mainmenu2") && VMUIManager.getUI("ui_mainmenu2").isMenuShown());
		pick(VMUIManager.getUI("ui_mainmenu2").menu, command);
		waitFor(() -> !VMUIManager.hasUI("ui_mainmenu2"));
	}

	/** Moves the focus of a shown menu down to item and fires. */
	public void pick(Menu menu, String item) throws Exception {
		// Each down press (-2) moves the focus one step, and the next press waits for that move.
		while (!item.equals(menu.items[menu.getFocusIndex()])) {
			int at = menu.getFocusIndex();
			hold(-2);
			waitFor(() -> menu.getFocusIndex() != at);
		}
		hold(-5);
		waitFor(() -> menu.isClosed());
	}

	/**
	 * Puts on GameState.connection a link that keeps every segment written to it in the returned Vector and
	 * passes it on to link (none when null).
	 */
	public static Vector recordSent(final UWAPConnection link) {
		final Vector sent = new Vector();
		GameState.connection = new UWAPConnection() {
			public int writeSegment(UWAPSegment s) {
				sent.addElement(s);
				// With no link, the write result is the segment's own serial.
				return link == null ? s.serial : link.writeSegment(s);
			}

			public void close() {
				if (link != null)
					link.close();
			}

			public void cut(boolean b) {
				if (link != null)
					link.cut(b);
			}

			// No thread and no incoming segments: start and queue cycling do nothing.
			public void start() {
			}

			public void cycleSegmentsDoingQueue() {
			}
		};
		return sent;
	}

	/**
	 * Stage data of area 1 with one map of 8x6 tiles of 16 pixels, tile (3,2) blocked, no doors, no NPCs,
	 * and the player standing on tile (1,1) of it.
	 */
	public static void loadTestMap() throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		// Area 1, then tile width and height as shifts: 1 << 4 = 16 pixels.
		out.writeByte(1);
		out.writeByte(4);
		out.writeByte(4);
		// 8 columns and 6 rows, followed by 48 tile bytes row by row.
		out.writeShort(8);
		out.writeShort(6);
		// Index 2 * 8 + 3 = 19 is tile (3,2); 0x82 there marks it blocked, 0 leaves a tile open.
		for (int i = 0; i < 48; i++)
			out.writeByte(i == 2 * 8 + 3 ? 0x82 : 0);
		// Two zero counts: no doors and no NPCs.
		out.writeByte(0);
		out.writeByte(0);
		pip.cache.StageCache.addStageCache(1, b.toByteArray(), (byte) 1);
		World.areaId = 1;
		World.currMapId = 0x10;
		World.initPlayer((short) 0, (short) 0);
		// Loads the map with the player on tile (1,1).
		World.loadMap(0, (short) 1, (short) 1, true, true);
	}

	/** The shown dialog with this text, or null. */
	public static Dialog dialog(String text) {
		// Dismissed dialogs can still be in this list, so only one still showing counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null)
				return d;
		return null;
	}

	/** Clicks the button labelled label of the dialog showing text. */
	public static void answer(String text, String label) {
		// A dialog showing text and a view labelled label must both exist, or this fails with a
		// NullPointerException.
		find(dialog(text).getWindow().getDecorView(), label).performClick();
	}

	/**
	 * The first view, depth first, whose text equals text exactly; null when there is none.
	 */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
