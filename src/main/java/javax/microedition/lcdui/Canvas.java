package javax.microedition.lcdui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.tordetix.android.GameActivity;
import com.tordetix.android.opengl.GLGraphics;
import com.tordetix.android.opengl.GLTextureManager;

/**
 * MIDP Canvas on Android. repaint() runs paint() at once on the calling thread, recording into a
 * new GLGraphics (openglMode) or a BufferGraphics; the Canvas' view shows the newest recorded
 * frame: in openglMode a GLSurfaceView whose renderer applies it, otherwise a View replaying it in
 * onDraw. Keys and touches on the view go to keyPressed/keyReleased and
 * pointerPressed/Dragged/Released; Back, Menu and the volume keys are left to the activity.
 */
public abstract class Canvas extends Displayable {
	/** Paint through GLGraphics on a GLSurfaceView (set by the activity). */
	public static boolean openglMode;
	/** Set by the activity with openglMode; nothing here turns GL off, so there is nothing to force. */
	public static boolean forceOpenGL;
	/**
	 * The GL view is the stock GLSurfaceView, whose context is lost when it leaves the screen, so
	 * GLTextureManager keeps the image cache files it restores textures from.
	 */
	public static boolean useSystemGLSurfaceView = true;

	/** Guards the GL layer's shared state (buffer pools, texture registry) between recording and rendering. */
	private static final Object GL_LOCK = new Object();
	/** Set once a renderer had a GL context: a later context has lost every texture. */
	private static boolean hadGLContext;

	/** Guards the frames and counters below. */
	private final Object frames = new Object();
	/** Newest recorded frame not yet taken for drawing, and the frame on screen. */
	private Graphics pending, current;
	/** Frames recorded and frames drawn, for serviceRepaints. */
	private int recorded, painted;
	/** The view is on screen and draws. */
	private boolean ready;
	/**
	 * Set on the UI thread and read by repaint on game threads.
	 */
	private volatile View view;
	/**
	 * One renderer per Canvas; Canvas-wide state lives in its fields.
	 */
	private final GLSurfaceView.Renderer renderer = new Renderer();

	protected Canvas() {
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerDragged(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/** Records paint() into a new frame on this thread and asks the view to show it. */
	public final void repaint() {
		// Recording holds GL_LOCK, so onDrawFrame cannot run GLTextureManager.update or release
		// frames while paint fills the shared pools.
		if (openglMode) {
			synchronized (GL_LOCK) {
				GLGraphics g = new GLGraphics();
				paint(g);
				// A frame replaced before the renderer took it was never shown.
				Graphics dropped = swapIn(g);
				// Only the pending frame is released here; onDrawFrame releases the frame it takes
				// off the screen.
				if (dropped instanceof GLGraphics)
					((GLGraphics) dropped).destroy();
			}
		} else {
			// Records at the size read now; replay in onDraw gets the view's size then.
			BufferGraphics g = new BufferGraphics(new Graphics(null, getWidth(), getHeight()));
			paint(g);
			// A dropped buffer frame holds no GL resources and is left to the collector.
			swapIn(g);
		}
		// Read once, so the view checked is the one asked to draw.
		View v = view;
		// With RENDERMODE_WHEN_DIRTY a frame is drawn only on request; postInvalidate may be
		// called off the UI thread.
		if (v instanceof GLSurfaceView)
			((GLSurfaceView) v).requestRender();
		else if (v != null)
			v.postInvalidate();
	}

	private Graphics swapIn(Graphics g) {
		synchronized (frames) {
			Graphics dropped = pending;
			pending = g;
			// Dropped frames count too, so painted reaching recorded means the newest frame was
			// drawn.
			recorded++;
			return dropped;
		}
	}

	/** Takes the newest frame for drawing; returns the frame it replaces on screen, or null. */
	private Graphics takeFrame() {
		synchronized (frames) {
			if (pending == null)
				return null;
			Graphics old = current;
			current = pending;
			pending = null;
			return old;
		}
	}

	private void setPainted(int seq) {
		synchronized (frames) {
			painted = seq;
			frames.notifyAll();
		}
	}

	private void setReady(boolean r) {
		synchronized (frames) {
			ready = r;
			// Waking on false as well lets serviceRepaints return when the view leaves the screen.
			frames.notifyAll();
		}
	}

	/** Waits until the view has drawn the last repaint; returns at once while the view is not on screen, or on the UI thread. */
	public final void serviceRepaints() {
		// Waiting on the UI thread would block the onDraw that ends the wait.
		if (Looper.myLooper() == Looper.getMainLooper())
			return;
		synchronized (frames) {
			// Rechecked after every wake, since notifyAll also fires for other frames and for
			// ready changes.
			while (ready && painted < recorded) {
				try {
					frames.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void setFullScreenMode(final boolean mode) {
		final GameActivity a = GameActivity.DEFAULT_ACTIVITY;
		// Window flags are changed on the UI thread.
		a.invoke(new Runnable() {
			public void run() {
				if (mode)
					a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				else
					a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	/** The view's size once laid out, before that the display's. */
	public int getWidth() {
		View v = view;
		// Width is 0 until layout.
		return v != null && v.getWidth() > 0 ? v.getWidth() : GameActivity.displayWidth;
	}

	public int getHeight() {
		View v = view;
		return v != null && v.getHeight() > 0 ? v.getHeight() : GameActivity.displayHeight;
	}

	/** The GL renderer of this Canvas' view (run by its GLSurfaceView, or driven directly where there is no EGL). */
	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}

	@Override
	protected View getView() {
		if (view == null) {
			Context c = GameActivity.DEFAULT_ACTIVITY;
			View v;
			if (openglMode) {
				// Marks the view not ready before the surface goes, so serviceRepaints stops
				// waiting for frames that will not be drawn.
				GLSurfaceView gv = new GLSurfaceView(c) {
					@Override
					public void surfaceDestroyed(SurfaceHolder holder) {
						setReady(false);
						super.surfaceDestroyed(holder);
					}
				};
				gv.setRenderer(renderer);
				// Draws only on requestRender, so each repaint gives at most one draw.
				gv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
				v = gv;
			} else {
				v = new View(c) {
					@Override
					protected void onDraw(android.graphics.Canvas canvas) {
						int seq;
						// Taking the frame and reading recorded under one lock makes seq count
						// exactly the frames up to the one taken.
						synchronized (frames) {
							// The replaced buffer frame needs no release.
							takeFrame();
							seq = recorded;
						}
						if (current instanceof BufferGraphics)
							((BufferGraphics) current).apply(new Graphics(canvas, getWidth(), getHeight()), 0, 0);
						setPainted(seq);
					}

					@Override
					protected void onAttachedToWindow() {
						super.onAttachedToWindow();
						setReady(true);
					}

					@Override
					protected void onDetachedFromWindow() {
						setReady(false);
						super.onDetachedFromWindow();
					}
				};
			}
			Input input = new Input();
			v.setOnKeyListener(input);
			v.setOnTouchListener(input);
			// Focusable in touch mode, so the view keeps receiving keys after a touch and
			// Display's requestFocus works.
			v.setFocusable(true);
			v.setFocusableInTouchMode(true);
			view = v;
		}
		return view;
	}

	private class Renderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			synchronized (GL_LOCK) {
				// The first context has nothing to restore; every later one has lost the textures.
				if (hadGLContext)
					GLTextureManager.onContextChanged(gl);
				hadGLContext = true;
			}
			// GLPaint sets only pointers, colours and its modelview matrix.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// Projection stays identity; GLPaint's modelview matrix places everything.
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLGraphics.screenWidth = width;
			GLGraphics.screenHeight = height;
			// Ready only once the surface has a size, so serviceRepaints does not wait before the
			// first draw can happen.
			setReady(true);
		}

		public void onDrawFrame(GL10 gl) {
			synchronized (GL_LOCK) {
				// Runs under GL_LOCK before the frame is applied, while no frame is recording.
				GLTextureManager.update(gl);
				int seq;
				Graphics old;
				synchronized (frames) {
					old = takeFrame();
					seq = recorded;
				}
				// The frame taken off the screen is released here; frames dropped before being
				// taken are released by repaint.
				if (old instanceof GLGraphics)
					((GLGraphics) old).destroy();
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				// current is applied on every draw, also when no new frame came.
				if (current instanceof GLGraphics)
					((GLGraphics) current).apply(gl);
				setPainted(seq);
			}
		}
	}

	/**
	 * MIDP key code of an android key: the character of digit, '*', '#' and letter keys, -1 to -5
	 * for D-pad up, down, left, right and centre; 0 for keys left to the activity (Back, Menu,
	 * volume) and keys without a character.
	 */
	private static int midpKeyCode(int keyCode, KeyEvent e) {
		switch (keyCode) {
		// 0 makes onKey return false, leaving these keys to the activity.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return 0;
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return -5;
		default:
			// 0 for keys without a character, which are then also left to the activity.
			return e.getUnicodeChar();
		}
	}

	private class Input implements View.OnKeyListener, View.OnTouchListener {
		public boolean onKey(View v, int keyCode, KeyEvent e) {
			int code = midpKeyCode(keyCode, e);
			if (code == 0)
				return false;
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				// Auto-repeat is dropped: one keyPressed per press.
				if (e.getRepeatCount() == 0)
					keyPressed(code);
			} else if (e.getAction() == KeyEvent.ACTION_UP) {
				keyReleased(code);
			}
			return true;
		}

		public boolean onTouch(View v, MotionEvent e) {
			// Coordinates are cut to int pixels.
			int x = (int) e.getX(), y = (int) e.getY();
			switch (e.getActionMasked()) {
			// Consuming ACTION_DOWN makes the view receive the following moves and the release.
			case MotionEvent.ACTION_DOWN:
				pointerPressed(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				pointerDragged(x, y);
				return true;
			case MotionEvent.ACTION_UP:
				pointerReleased(x, y);
				return true;
			// Other actions, such as further pointers, are not passed on.
			default:
				return false;
			}
		}
	}
}
