package javax.microedition.lcdui;

/** Receives the Command chosen on a Displayable. */
public interface CommandListener {

	/**
	 * Called from a button's click, so on the UI thread.
	 */
	void commandAction(Command c, Displayable d);
}
