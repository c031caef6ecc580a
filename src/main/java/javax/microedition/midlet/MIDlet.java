package javax.microedition.midlet;

import android.app.Activity;
import android.view.Menu;

import com.tordetix.android.GameActivity;
import com.tordetix.android.lcdui.Toolkit;

import java.util.Properties;

/**
 * Base of the game's MIDlet. GameActivity sets the statics before loading the MIDlet class and
 * drives the life cycle through doStartApp, doPauseApp and doDestroyApp.
 */
public abstract class MIDlet {

	/**
	 * Shared by every MIDlet. These are set before the MIDlet class loads.
	 */
	public static GameActivity DEFAULT_ACTIVITY;
	public static Toolkit DEFAULT_TOOLKIT;
	/** The loaded jad.properties. */
	public static Properties DEFAULT_APPLICATION_PROPERTIES;

	/** The activity's options menu, handed over by GameActivity once it exists. */
	protected Menu menu;

	public MIDlet() {
	}

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/**
	 * These public wrappers let GameActivity run the protected life cycle methods.
	 */
	public void doStartApp() {
		startApp();
	}

	public void doPauseApp() {
		pauseApp();
	}

	public void doDestroyApp(boolean unconditional) {
		destroyApp(unconditional);
	}

	/** Reads the jad entry, or null when it is absent. */
	public String getAppProperty(String key) {
		// DEFAULT_APPLICATION_PROPERTIES must already be set.
		return DEFAULT_APPLICATION_PROPERTIES.getProperty(key);
	}

	public void setMenu(Menu menu) {
		// menu stays null until this is called, so subclasses check it before use.
		this.menu = menu;
	}

	public Activity getActivity() {
		return DEFAULT_ACTIVITY;
	}

	public Toolkit getToolkit() {
		return DEFAULT_TOOLKIT;
	}
}
