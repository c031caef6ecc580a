/*
 * Tests the OpenGL drawing layer without a GPU. It covers GLFontTexture's glyph atlas and
 * per-string cached buffers, GLPaint's vertex batches and scaling, GLGraphics shapes and clip
 * tracking, and GLMutableTexture's rectangle packing. Results are read from the vertex buffers of
 * AtomicPaint batches or from the call log of RecordingGL10. GLGraphics screen size and paintScale
 * are static, so the test saves them when built and restores them after each test.
 */
package com.tordetix.android.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.tordetix.android.J2meTestRunner;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.gl.RecordingGL10;

/** The font atlas when it runs full mid-string, the image atlas' packing, paints and shapes. */
@RunWith(J2meTestRunner.class)
public class GLTexturesTest {
	/**
	 * JUnit builds a new instance for each test, so these hold the values from before that test.
	 */
	private final int screenWidth = GLGraphics.screenWidth, screenHeight = GLGraphics.screenHeight;

	@After
	public void restoreScreen() {
		GLGraphics.screenWidth = screenWidth;
		GLGraphics.screenHeight = screenHeight;
		// paintScale is reset to 0 rather than to a saved value.
		GLGraphics.paintScale = 0;
	}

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
		// bufferSearchTable caches each drawn string's paint under the string itself.
		GLPaint.AtomicPaint ab = font.bufferSearchTable.get("AB").paint;
		// 12 vertices are two quads of six; the first x of 10 is the string's own x, so the string
		// is redrawn from its start after the reset.
		assertEquals(12, ab.vertexCount);
		assertEquals(10, ab.vertexPointer.getBuffer().get(0));
	}

	@Test
	public void stringWithMoreGlyphsThanTheAtlasDrawsWhatFitsLast() throws Exception {
		Paint p = new Paint();
		p.setTextSize(20);
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		int w = (int) p.measureText("W") + (int) p.measureText("A");
		final GLFontTexture font = new GLFontTexture(Typeface.DEFAULT, 20, w, fm.bottom - fm.top);
		final GLGraphics g = new GLGraphics();
		// The atlas holds two glyphs and runs full again after its reset: "B" is drawn at its pen.
		Thread draw = new Thread(new Runnable() {
			public void run() {
				font.drawString(g, "WAB", 10, 0, 0xffffffff, 20);
			}
		});
		// Run on a daemon thread with a 30 s join, so a drawString that never ends fails the
		// assertion instead of hanging the run.
		draw.setDaemon(true);
		draw.start();
		draw.join(30000);
		assertFalse("drawString does not end", draw.isAlive());
		font.draw3DString(g, "WAB", 10, 0, 0xffffffff, 0xff000000, 20);
		GLFontTexture.DrawTextBufferNode node = font.bufferSearchTable.get("WAB");
		assertEquals(6, node.paint.vertexCount);
		// Only "B" is left: one quad of 6 vertices starting at 10 + w, the pen after "W" and "A".
		assertEquals(10 + w, node.paint.vertexPointer.getBuffer().get(0));
		// The 3D string's background batch holds 48 vertices, eight quads of six.
		assertEquals(8 * 6, node.backgroundPaint.vertexCount);
	}

	private static short[] vertices(GLPaint.AtomicPaint ap) {
		// Two shorts per vertex, x then y.
		short[] v = new short[ap.vertexCount * 2];
		ap.vertexPointer.getBuffer().get(v);
		return v;
	}

	@Test
	public void paintGrowsPastOneQuadAndKeepsItsScaleOnACachedViewport() {
		GLTextureWrapper t = new GLTextureWrapper(new GLMutableTexture(4, 4), 1);
		t.defineArea(0, 0, 2, 2);
		GLPaint p = new GLPaint(0, 0, 1, null, 1);
		p.addDraw(t, 0, 0, 0, 0, 0xffffffff);
		p.addDraw(t, 0, 0, 2, 0, 0xffffffff);
		p.endDraw();
		// Two draws of the 2x2 area land in one batch of 12 vertices, so the batch grows past one
		// quad.
		assertEquals(12, p.atomics.get(0).vertexCount);

		GLGraphics.screenWidth = 200;
		GLGraphics.screenHeight = 100;
		GLGraphics.paintScale = 1;
		RecordingGL10 gl = new RecordingGL10();
		p.draw(gl);
		// With a 200x100 screen the scale is 2/width and 2/height: 2/200 = 0.01 and 2/100 = 0.02.
		assertTrue(gl.calls.contains("glScalef(0.01, 0.02, 1.0)"));
	}

	@Test
	public void shapesCoverTheirBoxes() {
		GLGraphics g = new GLGraphics();
		g.fillRect(10, 20, 1, 5);
		g.drawArc(10, 20, 40, 40, 0, 90);
		// A negative angle runs clockwise, from 3 o'clock down to 6 o'clock.
		g.drawArc(10, 20, 40, 40, 0, -90);
		g.fillArc(10, 20, 40, 40, 0, 90);
		g.currentPaint.endDraw();
		List<GLPaint.AtomicPaint> a = g.currentPaint.atomics;
		// fillRect(10, 20, 1, 5) gives two triangles, with y stored negated: screen y 20 to 25
		// becomes -20 to -25.
		assertArrayEquals(new short[] { 10, -20, 10, -25, 11, -20, 10, -25, 11, -20, 11, -25 }, vertices(a.get(0)));
		short[] arc = vertices(a.get(1)), back = vertices(a.get(2));
		// The box (10, 20, 40, 40) has centre (30, 40) and radius 20; angle 0 is (50, 40), stored
		// as (50, -40).
		assertArrayEquals(new short[] { 50, -40 }, new short[] { arc[0], arc[1] });
		// Indices 180 and 181 are vertex 90; one vertex per degree puts 90 degrees at the top,
		// (30, 20).
		assertArrayEquals(new short[] { 30, -20 }, new short[] { arc[180], arc[181] });
		assertEquals(91, a.get(2).vertexCount);
		// The clockwise arc also has 91 vertices (0 to 90 degrees inclusive), but its first one is
		// 6 o'clock, (30, 60) on screen.
		assertArrayEquals(new short[] { 30, -60 }, new short[] { back[0], back[1] });
		// fillArc starts at the centre, (30, -40), then the angle 0 point, (50, -40).
		assertArrayEquals(new short[] { 30, -40, 50, -40 }, Arrays.copyOf(vertices(a.get(3)), 4));
	}

	@Test
	public void drawsCrossingALazilyNarrowedClipApplyIt() {
		GLGraphics.screenWidth = 200;
		GLGraphics.screenHeight = 100;
		GLGraphics g = new GLGraphics();
		g.setClip(0, 0, 100, 100);
		g.drawLine(50, 10, 150, 10);
		// The line crosses x = 100, so the clip set before it is now on the paint.
		assertEquals(new GLRectangle(0, 0, 100, 100), g.currentPaint.getClip());
		g.setClip(0, 0, 50, 50);
		// The narrowed clip reaches the paint only when a draw crosses it; this triangle spans x =
		// 40 to 60 across the edge at 50.
		g.fillTriangle(40, 10, 60, 10, 40, 30);
		assertEquals(new GLRectangle(0, 0, 50, 50), g.currentPaint.getClip());
		// The paint still holds the recorded draws.
		assertFalse(g.currentPaint.isEmpty());
	}

	private static GLBitmap img(int w, int h) {
		return new GLBitmap(new int[w * h], w, h);
	}

	@Test
	public void atlasPacksImagesAndReusesReleasedAreas() {
		GLMutableTexture t = new GLMutableTexture(4, 2);
		int[][] a = new int[2][], b = new int[2][];
		assertTrue(t.addImage(new GLBitmap[] { img(2, 2), img(1, 2) }, a));
		// Areas are {x, y, width, height}; in the 4x2 texture the 2x2 takes columns 0-1 and the
		// 1x2 column 2.
		assertArrayEquals(new int[] { 0, 0, 2, 2 }, a[0]);
		assertArrayEquals(new int[] { 2, 0, 1, 2 }, a[1]);
		// The 1x2 would fit, the 2x1 not: neither is kept.
		assertFalse(t.addImage(new GLBitmap[] { img(1, 2), img(2, 1) }, b));
		assertTrue(t.addImage(new GLBitmap[] { img(1, 2) }, b));
		// Only column 3 was free, so the 1x2 goes there.
		assertArrayEquals(new int[] { 3, 0, 1, 2 }, b[0]);
		t.releaseAreas(new int[][] { a[0] });
		// Releasing a[0] frees columns 0-1, so the 2x1 goes to (0, 0).
		assertTrue(t.addImage(new GLBitmap[] { img(2, 1) }, b));
		assertArrayEquals(new int[] { 0, 0, 2, 1 }, b[0]);
	}
}
