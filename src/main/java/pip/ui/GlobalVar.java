package pip.ui;

import java.util.Hashtable;

/**
 * The global key/value store shared by the Java code and the UI scripts (login keys, "ui_parameter",
 * segments handed to the battle UI). A missing key reads as "" or 0.
 */
public class GlobalVar {

	private static Hashtable vars = new Hashtable();

	/**
	 * A null value removes the key, since Hashtable refuses null values.
	 */
	public static void setGlobalValue(String key, Object value) {
		if (value == null) {
			vars.remove(key);
		} else {
			vars.put(key, value);
		}
	}

	public static Object getGlobalValue(String key) {
		return vars.get(key);
	}

	public static String getGlobalString(String key) {
		Object v = vars.get(key);
		// Any stored object reads through its toString.
		return v == null ? "" : v.toString();
	}

	/** An int, or a String holding one; anything else reads as 0. */
	public static int getGlobalInt(String key) {
		Object v = vars.get(key);
		if (v instanceof Integer) {
			return ((Integer) v).intValue();
		}
		if (v instanceof String) {
			try {
				// Surrounding spaces are allowed. Text that does not parse reads as 0.
				return Integer.parseInt(((String) v).trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public static void deleteGlobalVar(String key) {
		vars.remove(key);
	}
}
