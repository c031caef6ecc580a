package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * MIDP Font on Android: a typeface and a pixel size held in an android Paint. SIZE_* are pixel
 * sizes, which the activity sets. getHeight and stringWidth measure as GLFontTexture does (line
 * height bottom - top, width measureText cut to int), so layout and GL text agree.
 */
public class Font {
	/**
	 * Not final, so the activity can set pixel sizes for the screen.
	 */
	public static int SIZE_SMALL = 14;
	public static int SIZE_MEDIUM = 16;
	public static int SIZE_LARGE = 20;

	/**
	 * Two racing callers may both create a font; the later put replaces the earlier.
	 */
	private static Hashtable<Integer, Font> fonts = new Hashtable<Integer, Font>();

	private final Paint paint;
	private final int height;

	private Font(int face, int style, int size) {
		paint = new Paint();
		paint.setAntiAlias(true);
		// MIDP STYLE_BOLD (1) and STYLE_ITALIC (2) are android's Typeface style bits; FACE_MONOSPACE is 32.
		paint.setTypeface(Typeface.create(face == 32 ? Typeface.MONOSPACE : Typeface.DEFAULT, style & 3));
		paint.setTextSize(size);
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		height = fm.bottom - fm.top;
	}

	/** size is in pixels; fonts are cached, one per face, style and size. */
	public static Font getFont(int face, int style, int size) {
		// Key is face << 24 | style << 16 | size: face 32, style 1, size 16 gives 0x20010010.
		// Sizes of 65536 or more would collide.
		Integer key = Integer.valueOf(face << 24 | style << 16 | size);
		Font f = fonts.get(key);
		if (f == null) {
			f = new Font(face, style, size);
			fonts.put(key, f);
		}
		return f;
	}

	public static Font getDefaultFont() {
		// Reads SIZE_MEDIUM at each call, so a changed size gives a new cached font.
		return getFont(0, 0, SIZE_MEDIUM);
	}

	/** Android-specific: the Paint carrying this font's typeface and pixel size. */
	public Paint getTypefacePaint() {
		return paint;
	}

	public int getHeight() {
		return height;
	}

	public int stringWidth(String str) {
		// Cut, not rounded, as GLFontTexture measures.
		return (int) paint.measureText(str);
	}

	public int charWidth(char ch) {
		return (int) paint.measureText(String.valueOf(ch));
	}
}
