package javax.microedition.lcdui;

import android.graphics.Bitmap;

/**
 * MIDP Image on Android: wraps a Bitmap, drawn by the canvas-backed Graphics. GLGraphics draws no
 * Images; in GL mode pictures go through GLTextureManager and GLTextureWrapper.
 */
public class Image {
	final Bitmap bitmap;

	Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		// rgb holds width * height pixels, row after row.
		Bitmap b = Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888);
		// Without processAlpha MIDP takes every pixel as opaque.
		b.setHasAlpha(processAlpha);
		return new Image(b);
	}
}
