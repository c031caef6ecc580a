package javax.microedition.lcdui.game;

/**
 * MIDP Sprite: the transform constants the game uses, in MIDP's numbering, which
 * GLTextureWrapper.getAreaParam and GLPaint follow.
 */
public class Sprite {
	/**
	 * These are MIDP's numbers, which Graphics.drawRegion's tables index directly.
	 */
	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR = 2;
}
