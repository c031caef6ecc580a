package javax.microedition.lcdui;

/**
 * A command shown as a button on an Alert or Form. Listeners and GameActivity's Back handling tell
 * commands apart by label, so type and priority only follow the MIDP constructor.
 */
public class Command {

	private String label;

	/**
	 * commandType and priority are dropped; Commands with the same label act alike.
	 */
	public Command(String label, int commandType, int priority) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
