package javax.microedition.lcdui;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.microedition.midlet.MIDlet;

/**
 * A message shown by Display.setCurrent as a dialog over the current screen, which stays current.
 * Each Command is a button: a click closes the dialog and then calls the listener with the Command.
 */
public class Alert extends Displayable {

	private String title;
	private String text;
	private View view;
	private Dialog dialog;

	/**
	 * alertImage and alertType are not kept; only title and text are shown.
	 */
	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
		this.title = title;
		this.text = alertText;
	}

	protected View getView() {
		if (view == null) {
			LinearLayout layout = new LinearLayout(MIDlet.DEFAULT_ACTIVITY);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(MIDlet.DEFAULT_ACTIVITY);
			textView.setText(text);
			MIDlet.DEFAULT_TOOLKIT.setDefaultTypeface(textView);
			layout.addView(textView);
			// Built once, so Commands added after the first show get no button.
			layout.addView(createCommandBar());
			view = layout;
		}
		return view;
	}

	/** Called on the UI thread by Display.setCurrent. */
	void show() {
		// The dialog is made once; later shows reuse it with the same view.
		if (dialog == null) {
			dialog = new Dialog(MIDlet.DEFAULT_ACTIVITY);
			dialog.setTitle(title);
			dialog.setContentView(getView());
		}
		dialog.show();
	}

	void fireCommand(Command cmd) {
		// Closed before the listener runs, so a screen or Alert it shows is not left under this
		// dialog.
		dialog.dismiss();
		super.fireCommand(cmd);
	}
}
