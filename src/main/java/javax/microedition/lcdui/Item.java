package javax.microedition.lcdui;

import android.view.View;
import android.view.ViewGroup;

import javax.microedition.midlet.MIDlet;

/**
 * A part of a Form. Form calls init and then adds getView to its container, on the UI thread.
 */
public abstract class Item {

	String label;

	protected Item() {
	}

	protected Item(String label) {
		this.label = label;
	}

	/**
	 * Builds the item's views. TextField builds them only on the first call.
	 */
	public abstract void init(MIDlet midlet, ViewGroup container);

	public abstract void dispose();

	public abstract View getView();
}
