/*
 * Tests the J2ME Canvas on Android. In OpenGL mode, repaint records a frame that the Canvas's
 * renderer draws, and serviceRepaints blocks the game thread until then. Without OpenGL, the
 * Canvas's view replays the frame on an Android canvas. Key and touch events sent to the activity
 * or view become Canvas callbacks, and BufferGraphics replays recorded draws onto a target and
 * keeps its clip in translated coordinates. Canvas.openglMode is a static flag set before each
 * test and cleared after it, and GLTextureManager is initialised and cleared so atlas state does
 * not carry over.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordetix.android.J2meTestRunner;
import com.tordetix.android.opengl.GLBitmap;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import stubs.gl.RecordingGL10;

/** Canvas frames recorded by repaint and drawn by the GL renderer or the plain view, input from its view, BufferGraphics replay. */
@RunWith(J2meTestRunner.class)
public class CanvasTest {

	static class TestCanvas extends Canvas {
		/**
		 * Each callback appends a letter (P pressed, R released, D pointer down), then its key
		 * code or coordinates and a space.
		 */
		final StringBuilder events = new StringBuilder();

		/**
		 * One red 10x10 box and "ab" anchored top-left at (0, 20); the tests look for these in
		 * both drawing paths.
		 */
		protected void paint(Graphics g) {
			g.setColor(0xff0000);
			g.fillRect(0, 0, 10, 10);
			g.drawString("ab", 0, 20, Graphics.LEFT | Graphics.TOP);
		}

		protected void keyPressed(int k) {
			events.append("P").append(k).append(' ');
		}

		protected void keyReleased(int k) {
			events.append("R").append(k).append(' ');
		}

		protected void pointerPressed(int x, int y) {
			events.append("D").append(x).append(',').append(y).append(' ');
		}
	}

	public static class BackActivity extends ScreensTest.TestActivity {
		boolean back;

		/**
		 * Returning true marks the back key as handled by the activity.
		 */
		protected boolean onKeyBackDown() {
			back = true;
			return true;
		}
	}

	private RecordingGL10 gl = new RecordingGL10();

	@Before
	public void setUp() {
		Canvas.openglMode = true;
		GLTextureManager.init(RuntimeEnvironment.getApplication());
		GLTextureManager.clear();
	}

	@After
	public void tearDown() {
		Canvas.openglMode = false;
	}

	/**
	 * Matched by prefix because the recorded call strings carry more arguments than the tests
	 * check.
	 */
	private boolean called(String prefix) {
		for (String c : gl.calls)
			if (c.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void repaintedFrameIsDrawnByTheRenderer() throws Exception {
		int[][] pos = new int[1][];
		// A 2x2 dynamic image gives the frame's texture update something to upload, seen below as
		// glTexSubImage2D with size 2, 2.
		GLTextureManager.registerDynamicImage("map", "tile", new GLBitmap[] { new GLBitmap(new int[4], 2, 2) }, pos);
		final TestCanvas canvas = new TestCanvas();
		GLSurfaceView.Renderer renderer = canvas.getRenderer();
		renderer.onSurfaceCreated(gl, null);
		// Sizing the surface to 320x240 is what sets GLGraphics.screenWidth, asserted later.
		renderer.onSurfaceChanged(gl, 320, 240);
		canvas.repaint();
		// serviceRepaints runs on its own thread because it blocks until the renderer has drawn
		// the frame.
		Thread game = new Thread(new Runnable() {
			public void run() {
				canvas.serviceRepaints();
			}
		});
		game.start();
		game.join(300);
		assertTrue("serviceRepaints waits for the frame", game.isAlive());
		// Drawing the frame is what lets serviceRepaints return within the second join.
		renderer.onDrawFrame(gl);
		game.join(5000);
		assertFalse(game.isAlive());
		assertEquals(320, GLGraphics.screenWidth);
		assertTrue(called("glViewport(0, 0, 320, 240)"));
		// GLTextureManager.update uploaded the atlas image; the frame drew the red box and two glyphs.
		assertTrue(called("glTexSubImage2D(3553, 0, 0, 0, 2, 2,"));
		assertTrue(called("glColor4f(1.0, 0.0, 0.0, 1.0)"));
		assertTrue(called("glDrawArrays(4, 0, 6)"));
		// 6 vertices are the red box's quad, and 12 the two quads of the glyphs.
		assertTrue(called("glDrawArrays(4, 0, 12)"));
	}

	@Test
	public void keysAndTouchesReachTheCanvasButBackStaysWithTheActivity() {
		BackActivity activity = Robolectric.buildActivity(BackActivity.class).create().visible().get();
		MIDlet.DEFAULT_ACTIVITY = activity;
		// Display.getDisplay(null) works from these static defaults, so the activity is set as
		// both.
		MIDlet.DEFAULT_TOOLKIT = activity;
		TestCanvas canvas = new TestCanvas();
		Display.getDisplay(null).setCurrent(canvas);
		// Idled so the view switch from setCurrent is done before events are sent.
		shadowOf(Looper.getMainLooper()).idle();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		canvas.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 4, 0));
		// DPAD_UP is reported pressed as -1, KEYCODE_5 released as 53 (the code of '5'), the touch
		// as 3,4, and back does not reach the Canvas.
		assertEquals("P-1 R53 D3,4 ", canvas.events.toString());
		assertTrue(activity.back);
	}

	@Test
	public void withoutOpenGLTheViewReplaysTheFrameOnItsCanvas() {
		// Overrides the flag set in setUp for this test only.
		Canvas.openglMode = false;
		Robolectric.buildActivity(BackActivity.class).create();
		TestCanvas canvas = new TestCanvas();
		canvas.repaint();
		android.graphics.Canvas screen = new android.graphics.Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		canvas.getView().draw(screen);
		// The Robolectric canvas shadow records each draw call, so rectangles and text can be read
		// back.
		ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) Shadow.extract(screen);
		assertEquals(new RectF(0, 0, 10, 10), shadow.getDrawnRect(0).rect);
		// The RGB 0xff0000 from setColor is drawn as opaque 0xffff0000.
		assertEquals(0xffff0000, shadow.getDrawnRect(0).paint.getColor());
		// "ab" anchored at its top: the baseline lies -top below y.
		assertEquals("ab", shadow.getDrawnTextEvent(0).text);
		assertEquals(20 - Font.getDefaultFont().getTypefacePaint().getFontMetricsInt().top, shadow.getDrawnTextEvent(0).y, 0);
	}

	@Test
	public void bufferGraphicsReplaysOntoAnotherGraphics() {
		GLGraphics target = new GLGraphics();
		// Draws on the buffer are recorded and then replayed onto target by apply, shifted by 5,
		// 5.
		BufferGraphics buffer = new BufferGraphics(target);
		Font font = Font.getFont(0, 0, 14);
		buffer.setFont(font);
		assertSame(font, buffer.getFont());
		buffer.setColor(0x0000ff);
		buffer.fillRect(1, 2, 3, 4);
		buffer.apply(target, 5, 5);
		// The replay also carries the font over to the target.
		assertSame(font, target.getFont());
		target.apply(gl);
		// target.apply(gl) issues the GL calls: blue 0x0000ff becomes glColor4f(0, 0, 1, 1), and
		// the filled box is one quad of 6 vertices.
		assertTrue(called("glColor4f(0.0, 0.0, 1.0, 1.0)"));
		assertTrue(called("glDrawArrays(4, 0, 6)"));
	}

	@Test
	public void bufferGraphicsClipFollowsTheTranslation() {
		BufferGraphics buffer = new BufferGraphics(new Graphics(null, 100, 100));
		buffer.translate(10, 20);
		// After translate(10, 20) the full 100x100 clip is given in translated coordinates,
		// starting at (-10, -20).
		assertEquals(-10, buffer.getClipX());
		buffer.clipRect(0, 0, 95, 95);
		assertEquals(0, buffer.getClipY());
		assertEquals(90, buffer.getClipWidth());
		// clipRect(0, 0, 95, 95) meets the clip x -10..90, y -20..80, leaving x 0..90 and y 0..80,
		// so width 90 and height 80.
		assertEquals(80, buffer.getClipHeight());
	}
}
