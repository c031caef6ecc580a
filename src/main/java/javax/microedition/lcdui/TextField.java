package javax.microedition.lcdui;

import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.microedition.midlet.MIDlet;

/**
 * A labelled text entry on a Form: a TextView and an EditText of at most maxSize characters,
 * built when the Form is shown.
 */
public class TextField extends Item {

	public static final int ANY = 0;

	private String text;
	private int maxSize;
	private LinearLayout view;
	private EditText edit;

	public TextField(String label, String text, int maxSize, int constraints) {
		super(label);
		this.text = text;
		this.maxSize = maxSize;
	}

	public void init(MIDlet midlet, ViewGroup container) {
		// A second init keeps the existing views and the text typed into them.
		if (view != null) {
			return;
		}
		view = new LinearLayout(MIDlet.DEFAULT_ACTIVITY);
		view.setOrientation(LinearLayout.VERTICAL);
		TextView labelView = new TextView(MIDlet.DEFAULT_ACTIVITY);
		labelView.setText(label);
		MIDlet.DEFAULT_TOOLKIT.setDefaultTypeface(labelView);
		edit = new EditText(MIDlet.DEFAULT_ACTIVITY);
		// Typed input is capped at maxSize characters.
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxSize) });
		if (text != null) {
			edit.setText(text);
		}
		view.addView(labelView);
		view.addView(edit);
	}

	public void dispose() {
	}

	public View getView() {
		return view;
	}

	/** The text typed so far; before the Form is shown, the initial text (may be null). */
	public String getString() {
		// text keeps the constructor value; after init only edit holds what was typed.
		return edit == null ? text : edit.getText().toString();
	}
}
