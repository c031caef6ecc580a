package javax.microedition.lcdui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tordetix.android.GameActivity;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Something Display.setCurrent can show: it owns its Commands and their listener and gives the
 * Android view that stands for it on screen.
 */
public abstract class Displayable {

	/**
	 * Order of adding is the order of the buttons.
	 */
	private Vector commands = new Vector();
	private CommandListener commandListener;

	/** Called on the UI thread by Display.setCurrent: builds (once) and returns this screen's view. */
	protected abstract View getView();

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	/** The screen width, or the display width while the screen view is not laid out yet. */
	public int getWidth() {
		// 0 or less before the screen is laid out.
		int w = MIDlet.DEFAULT_TOOLKIT.getScreenWidth();
		return w > 0 ? w : GameActivity.displayWidth;
	}

	public int getHeight() {
		int h = MIDlet.DEFAULT_TOOLKIT.getScreenHeight();
		return h > 0 ? h : GameActivity.displayHeight;
	}

	public void addCommand(Command cmd) {
		// Command does not override equals, so only the same instance counts as a duplicate.
		if (!commands.contains(cmd)) {
			commands.addElement(cmd);
		}
	}

	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}

	/**
	 * The live Vector, not a copy.
	 */
	public Vector getCommands() {
		return commands;
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}

	void fireCommand(Command cmd) {
		// Without a listener a click does nothing.
		if (commandListener != null) {
			commandListener.commandAction(cmd, this);
		}
	}

	/** A row with one button per Command, in the order added; a click fires that Command. */
	View createCommandBar() {
		LinearLayout bar = new LinearLayout(MIDlet.DEFAULT_ACTIVITY);
		for (int i = 0; i < commands.size(); i++) {
			final Command cmd = (Command) commands.elementAt(i);
			Button button = new Button(MIDlet.DEFAULT_ACTIVITY);
			button.setText(cmd.getLabel());
			MIDlet.DEFAULT_TOOLKIT.setDefaultTypeface(button);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fireCommand(cmd);
				}
			});
			// Width 0 with weight 1 shares the row equally: three buttons each take a third.
			bar.addView(button, new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		return bar;
	}
}
