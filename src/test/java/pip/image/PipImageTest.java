/*
 * Tests PipImage decoding and drawing along four routes: the background creator thread under
 * OpenGL, bundled resource names, a cache kept in RMS, and the sprite cache with its own thread.
 * twoFrames builds a small .pip byte image that three of the tests decode. Its frame sizes (4x6
 * and 10x3) and its four per-frame shorts drive the numbers those tests assert. The test that
 * switches on OpenGL mode relies on noGL to switch it off again after each test.
 */
package pip.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.RuntimeEnvironment;

import com.tordetix.android.GameActivity;
import com.tordetix.android.J2meTestRunner;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;
import com.tordetix.android.opengl.GLTextureWrapper;

import pip.GameHost;
import pip.ImageCache;
import pip.PipImageCreator;
import pip.SpriteImageCache;

@RunWith(J2meTestRunner.class)
public class PipImageTest {

	/** Two solid frames, 4x6 and 10x3, one colour, in the .pip format. */
	static byte[] twoFrames() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// Header as written here: a short 1, the single colour, then the frame count 2.
		out.writeShort(1);
		out.writeInt(0xff00ff00);
		out.writeShort(2);
		int[][] sizes = { { 4, 6 }, { 10, 3 } };
		for (int[] s : sizes) {
			// Each frame holds its width and height, then four shorts 1 to 4; the cache test reads
			// the fourth back as getCollision(0)[3] == 4.
			out.writeShort(s[0]);
			out.writeShort(s[1]);
			out.writeShort(1);
			out.writeShort(2);
			out.writeShort(3);
			out.writeShort(4);
			// One run of w*h pixels (24, then 30) followed by 0; both counts are under 255, so one
			// count byte is enough, unlike BaseSpriteTest.frames, which splits long runs.
			out.writeByte(s[0] * s[1]);
			out.writeByte(0);
		}
		return b.toByteArray();
	}

	@After
	public void noGL() {
		// Canvas.openglMode is static, so leaving it true would put later tests on the GL path.
		Canvas.openglMode = false;
	}

	@Test
	public void creatorImageIsDrawnFromItsTextureThroughGLGraphics() throws Exception {
		// no World loop to take the decoded image
		GameHost.endGame();
		// GL mode and the texture manager are set up before the request, so drawing later reaches
		// GLGraphics.drawTexture, which the assertions capture.
		Canvas.openglMode = true;
		GLTextureManager.init(RuntimeEnvironment.getApplication());
		PipImageCreator.addRequest(twoFrames(), (byte) 8, (short) 3);
		ImageData done = null;
		// Polls for up to 100 x 50 ms, or 5 seconds; if nothing arrives, done stays null and
		// getImg throws NullPointerException, failing the test.
		for (int i = 0; i < 100 && done == null; i++) {
			Thread.sleep(50);
			if (PipImageCreator.writeData.size() > 0)
				done = (ImageData) PipImageCreator.writeData.elementAt(0);
		}
		PipImage img = done.getImg();
		final Object[] drawn = new Object[5];
		// Records the last drawTexture arguments and still draws, so each draw overwrites
		// drawn[0..4].
		GLGraphics g = new GLGraphics() {
			public void drawTexture(GLTextureWrapper t, int index, int trans, int x, int y) {
				drawn[0] = t;
				drawn[1] = index;
				drawn[2] = trans;
				drawn[3] = x;
				drawn[4] = y;
				super.drawTexture(t, index, trans, x, y);
			}
		};
		// GameState.drawLoading: bottom-right anchor, mirrored
		img.draw(g, 1, 100, 50, Graphics.BOTTOM | Graphics.RIGHT, 2);
		// Frame 1 is 10x3; a bottom-right anchor at (100, 50) puts the top-left at x = 100 - 10 =
		// 90 and y = 50 - 3 = 47, and trans 2 is passed through.
		GLTextureWrapper t = (GLTextureWrapper) drawn[0];
		assertEquals(1, drawn[1]);
		assertEquals(2, drawn[2]);
		assertEquals(90, drawn[3]);
		assertEquals(47, drawn[4]);
		assertEquals(10, t.getAreaWidth(1));
		assertEquals(3, t.getAreaHeight(1));
		// a quarter turn swaps width and height for the anchor
		img.draw(g, 1, 100, 50, Graphics.BOTTOM | Graphics.RIGHT, 5);
		// Under trans 5 the frame counts as 3x10, so x = 100 - 3 = 97 and y = 50 - 10 = 40; the
		// same texture object is used again.
		assertEquals(97, drawn[3]);
		assertEquals(40, drawn[4]);
		assertSame(t, drawn[0]);
	}

	@Test
	public void bundledNamesResolveAndMissingSpriteImageIsNullPointer() throws Exception {
		// GameState/LoadingCanvas use "zhu", SpriteImageCache "/n<id>.pip"
		assertEquals(64, new PipImage("zhu").getWidth(0));
		assertEquals(64, new PipImage("/zhu.pip").getHeight(0));
		// The two-argument constructor reports a missing sprite image with NullPointerException,
		// while the one-argument form below throws IOException for an unknown name.
		try {
			new PipImage("NpcImages/n32000", 2);
			fail();
		} catch (NullPointerException e) {
			// NpcSprite/PetSprite then ask the server
		}
		try {
			new PipImage("nothing");
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void imageKeptInRmsIsDecodedByTheNextCache() throws Exception {
		// The RMS store files are placed under the application's files directory, which must be
		// set before any ImageCache is built.
		GameActivity.baseDir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] data = twoFrames();
		new ImageCache("p_image_cache", "p_image_cache_index", 2, 4).addImageImpl(5, 9,
				data, new PipImage(new ByteArrayInputStream(data)));
		// a new cache reads the index (StaticUtils.getInt) and decodes the stored bytes
		PipImage img = new ImageCache("p_image_cache", "p_image_cache_index", 2, 4).getImage(5, 9);
		assertEquals(10, img.getWidth(1));
		// Frame 1's width and frame 0's fourth short show that the stored bytes were decoded, not
		// just the index read.
		assertEquals(4, img.getCollision(0)[3]);
	}

	@Test
	public void theDefaultCacheDecodesItsBytesAgainAfterClearReged() throws Exception {
		GameActivity.baseDir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] data = twoFrames();
		SpriteImageCache cache = new SpriteImageCache();
		cache.setDaemon(true);
		cache.start();
		cache.addImage(2, 9, data, new PipImage(new ByteArrayInputStream(data)));
		// addImage leaves the work to the cache thread, so this polls for up to 250 x 20 ms until
		// getImage sees the image.
		for (int i = 0; i < 250 && cache.getImage(2, 9) == null; i++)
			Thread.sleep(20); // written by the cache's own thread
		// clearReged drops the image held in memory, so the next getImage has to decode the kept
		// bytes again.
		cache.clearReged();
		// the image kept in memory is gone, its bytes are not
		assertEquals(10, cache.getImage(2, 9).getWidth(1));
	}
}
