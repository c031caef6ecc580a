package javax.microedition.lcdui;

/** Kind of an Alert; only INFO is used. */
public class AlertType {

	public static final AlertType INFO = new AlertType();

	/**
	 * Protected, so instances come only from the constants and subclasses.
	 */
	protected AlertType() {
	}
}
