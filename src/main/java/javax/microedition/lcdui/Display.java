package javax.microedition.lcdui;

import android.view.View;

import com.tordetix.android.GameActivity;

import javax.microedition.midlet.MIDlet;

/**
 * Puts a Displayable on the activity's screen, on the UI thread, from any thread. One MIDlet runs
 * per process (GameActivity.onDestroy ends it), so one Display serves it.
 */
public class Display {

	private static Display display;
	private Displayable current;

	/**
	 * midlet is ignored; every caller gets the one Display.
	 */
	public static synchronized Display getDisplay(MIDlet midlet) {
		if (display == null) {
			display = new Display();
		}
		return display;
	}

	/**
	 * An Alert opens as a dialog over the current screen. Anything else becomes the activity's
	 * current display (so Back reaches a Form's commands) and its view the content view.
	 */
	public void setCurrent(final Displayable next) {
		if (next instanceof Alert) {
			// Alert leaves current unchanged, so the screen below is still current after the
			// dialog closes.
			MIDlet.DEFAULT_TOOLKIT.invoke(new Runnable() {
				public void run() {
					((Alert) next).show();
				}
			});
			return;
		}
		final GameActivity activity = MIDlet.DEFAULT_ACTIVITY;
		// Set on the calling thread, before the view is swapped on the UI thread.
		activity.setCurrentDisplay(next);
		MIDlet.DEFAULT_TOOLKIT.invoke(new Runnable() {
			public void run() {
				View view = next.getView();
				// current is read and written only on the UI thread. Showing the current screen
				// again skips the notifications but still takes focus.
				if (current != next) {
					activity.setContentView(view);
					Displayable old = current;
					current = next;
					if (old != null) {
						// The old screen is told after the content view changed and before the new
						// one is told.
						old.hideNotify();
					}
					next.showNotify();
				}
				view.requestFocus();
			}
		});
	}
}
