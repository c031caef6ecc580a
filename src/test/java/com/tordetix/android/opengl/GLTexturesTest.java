package com.tordetix.android.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.tordetix.android.J2meTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The font atlas when it runs full mid-string, and the image atlas' packing. */
@RunWith(J2meTestRunner.class)
public class GLTexturesTest {

	@Test
	public void fontAtlasResetRedrawsTheStringFromItsPen() {
		Paint p = new Paint();
		p.setTextSize(20);
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		// Room for "W" and "A" on one line only.
		int w = (int) p.measureText("W") + (int) p.measureText("A");
		GLFontTexture font = new GLFontTexture(Typeface.DEFAULT, 20, w, fm.bottom - fm.top);
		GLGraphics g = new GLGraphics();
		font.drawString(g, "WA", 0, 0, 0xffffffff, 20);
		// "A" is in the atlas, "B" is not and finds it full: the atlas is reset mid-string.
		font.drawString(g, "AB", 10, 0, 0xffffffff, 20);
		GLPaint.AtomicPaint ab = font.bufferSearchTable.get("AB").paint;
		assertEquals(12, ab.vertexCount);
		assertEquals(10, ab.vertexPointer.getBuffer().get(0));
	}

	private static GLBitmap img(int w, int h) {
		return new GLBitmap(new int[w * h], w, h);
	}

	@Test
	public void atlasPacksImagesAndReusesReleasedAreas() {
		GLMutableTexture t = new GLMutableTexture(4, 2);
		int[][] a = new int[2][], b = new int[2][];
		assertTrue(t.addImage(new GLBitmap[] { img(2, 2), img(1, 2) }, a));
		assertArrayEquals(new int[] { 0, 0, 2, 2 }, a[0]);
		assertArrayEquals(new int[] { 2, 0, 1, 2 }, a[1]);
		// The 1x2 would fit, the 2x1 not: neither is kept.
		assertFalse(t.addImage(new GLBitmap[] { img(1, 2), img(2, 1) }, b));
		assertTrue(t.addImage(new GLBitmap[] { img(1, 2) }, b));
		assertArrayEquals(new int[] { 3, 0, 1, 2 }, b[0]);
		t.releaseAreas(new int[][] { a[0] });
		assertTrue(t.addImage(new GLBitmap[] { img(2, 1) }, b));
		assertArrayEquals(new int[] { 0, 0, 2, 1 }, b[0]);
	}
}
