package pip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetix.android.baidu5.PipActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pip.ui.VMUIManager;

/** Starts PipActivity under Robolectric and does the host's part: runs the UI thread, finds and answers dialogs. */
public class GameHost {

	public final PipActivity activity;

	/** Starts the app; what an earlier start left in the static game state is cleared first. */
	public GameHost() {
		VMUIManager.closeAllUI(null, 0);
		VMUIManager.cycle();
		World.instance = null;
		// the map and state of an earlier test (its stage data went with that test's files)
		World.release();
		World.gameState = null;
		activity = Robolectric.buildActivity(PipActivity.class).create().start().resume().visible().get();
	}

	/** Runs the UI thread until cond holds (at most 20 s). */
	public void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out; UIs " + (VMUIManager.hasUI() ? VMUIManager.getTopUIName() : "none")
				+ ", state " + World.gameState + ", world " + World.instance);
	}

	/** The game menu is on top. */
	public void waitForGameMenu() throws Exception {
		waitFor(() -> VMUIManager.hasUI() && "ui_gamemenu1".equals(VMUIManager.getTopUIName()));
	}

	/**
	 * Stage data of area 1 with one map of 8x6 tiles of 16 pixels, tile (3,2) blocked, no doors, no NPCs,
	 * and the player standing on tile (1,1) of it.
	 */
	public static void loadTestMap() throws Exception {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(b);
		out.writeByte(1);
		out.writeByte(4);
		out.writeByte(4);
		out.writeShort(8);
		out.writeShort(6);
		for (int i = 0; i < 48; i++)
			out.writeByte(i == 2 * 8 + 3 ? 0x82 : 0);
		out.writeByte(0);
		out.writeByte(0);
		pip.cache.StageCache.addStageCache(1, b.toByteArray(), (byte) 1);
		World.areaId = 1;
		World.currMapId = 0x10;
		World.initPlayer((short) 0, (short) 0);
		World.loadMap(0, (short) 1, (short) 1, true, true);
	}

	/** The shown dialog with this text, or null. */
	public static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null)
				return d;
		return null;
	}

	/** Clicks the button labelled label of the dialog showing text. */
	public static void answer(String text, String label) {
		find(dialog(text).getWindow().getDecorView(), label).performClick();
	}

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
