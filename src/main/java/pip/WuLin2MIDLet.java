package pip;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet, named by jad.properties: the first start shows the LoadingCanvas, which
 * loads the game and starts World.
 */
public class WuLin2MIDLet extends MIDlet {

	public static WuLin2MIDLet instance;

	public static Display display;

	private boolean started;

	/** Called again on every resume; only the first call starts the game. */
	protected void startApp() {
		if (started)
			return;
		started = true;
		instance = this;
		display = Display.getDisplay(this);
		new LoadingCanvas();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		StaticUtils.closeConnection();
	}
}
