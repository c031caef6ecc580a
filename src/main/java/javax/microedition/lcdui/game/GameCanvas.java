package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;

/**
 * MIDP GameCanvas: a Canvas (painted through repaint/serviceRepaints). The game passes
 * suppressKeyEvents false, so key events reach keyPressed/keyReleased as on any Canvas.
 */
public abstract class GameCanvas extends Canvas {
	/**
	 * Key events are delivered as on any Canvas, whatever suppressKeyEvents is.
	 */
	protected GameCanvas(boolean suppressKeyEvents) {
	}
}
