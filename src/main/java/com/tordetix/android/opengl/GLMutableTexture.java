package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * An atlas texture shared by many images (GLTextureManager's dynamic pools). addImage places
 * images in free space, each area as {x, y, w, h}, and queues their upload; bind creates the
 * texture and uploads the queue on the GL thread. Loader threads add and release images while the
 * GL thread binds, so the queue has its own lock.
 */
public class GLMutableTexture extends GLTexture {
	/**
	 * Read by bind, so a change takes effect at the next bind.
	 */
	protected boolean smoothScale = true;
	/** The filter set on the GL texture, 0 before any. */
	protected int appliedFilter;
	/** Areas in use, {x, y, w, h}. */
	protected List<int[]> areas = new ArrayList<int[]>();
	/**
	 * Parallel to pendingPos: entry i is drawn at pendingPos entry i. Both are guarded by the
	 * pendingImages lock, not by this object.
	 */
	protected List<GLBitmap> pendingImages = new ArrayList<GLBitmap>();
	protected List<int[]> pendingPos = new ArrayList<int[]>();

	public GLMutableTexture(int width, int height) {
		this.width = width;
		this.height = height;
		this.loaded = false;
	}

	/** false: nearest filtering, for images drawn pixel for pixel. */
	public void setSmoothScale(boolean smooth) {
		smoothScale = smooth;
	}

	/**
	 * Places all images and writes their areas into pos; returns false, leaving the texture as it
	 * was, when they do not all fit.
	 */
	public synchronized boolean addImage(GLBitmap[] images, int[][] pos) {
		// Each image's area is added before the next is placed, so one batch never overlaps
		// itself; on failure all areas of this call are removed.
		int start = areas.size();
		for (int i = 0; i < images.length; i++) {
			int[] area = place(images[i].getWidth(), images[i].getHeight());
			if (area == null) {
				while (areas.size() > start)
					areas.remove(areas.size() - 1);
				return false;
			}
			areas.add(area);
		}
		for (int i = 0; i < images.length; i++)
			pos[i] = areas.get(start + i).clone();
		reloadImages(images, pos);
		return true;
	}

	/**
	 * The free spot for w x h nearest the top, then the left, among the origin and the right and
	 * lower neighbours of the areas in use; null when there is none.
	 */
	protected int[] place(int w, int h) {
		int[] best = better(null, 0, 0, w, h);
		for (int i = 0; i < areas.size(); i++) {
			int[] a = areas.get(i);
			// Candidates are right of a, below a, and at the left edge below a. Example: {0, 0,
			// 32, 16} offers (32, 0) and (0, 16) twice.
			best = better(best, a[0] + a[2], a[1], w, h);
			best = better(best, a[0], a[1] + a[3], w, h);
			best = better(best, 0, a[1] + a[3], w, h);
		}
		return best;
	}

	protected int[] better(int[] best, int x, int y, int w, int h) {
		// Kept only when inside the texture, strictly higher, or as high and further left, and not
		// overlapping; ties keep the first found.
		if (x + w > width || y + h > height || best != null && (y > best[1] || y == best[1] && x >= best[0])
				|| !isFree(x, y, w, h))
			return best;
		return new int[] { x, y, w, h };
	}

	protected boolean isFree(int x, int y, int w, int h) {
		for (int i = 0; i < areas.size(); i++) {
			int[] a = areas.get(i);
			// Touching edges do not overlap: x + w == a[0] leaves the spot free.
			if (x < a[0] + a[2] && a[0] < x + w && y < a[1] + a[3] && a[1] < y + h)
				return false;
		}
		return true;
	}

	public synchronized void releaseAreas(int[][] released) {
		for (int i = 0; i < released.length; i++) {
			for (int j = 0; j < areas.size(); j++) {
				int[] a = areas.get(j);
				// Matched by top-left corner only; at most one area goes per entry, and unknown
				// corners are ignored.
				if (a[0] == released[i][0] && a[1] == released[i][1]) {
					areas.remove(j);
					break;
				}
			}
		}
	}

	public synchronized boolean isEmpty() {
		return areas.isEmpty();
	}

	/** Empties the texture for reuse by any pool, which sets its own smoothing. */
	public synchronized void reinit() {
		areas.clear();
		synchronized (pendingImages) {
			pendingImages.clear();
			pendingPos.clear();
		}
		// appliedFilter is kept, so bind sets the filter again when the new pool's smoothing
		// differs.
		smoothScale = true;
	}

	/** After the GL context was lost: the next bind creates the texture again, areas stay. */
	public void reload() {
		// The new texture starts without pixels, so the images must be queued again with
		// reloadImages.
		loaded = false;
		appliedFilter = 0;
	}

	/** Queues bmps[i] for upload at pos[i]. */
	public void reloadImages(GLBitmap[] bmps, int[][] pos) {
		synchronized (pendingImages) {
			for (int i = 0; i < bmps.length; i++) {
				pendingImages.add(bmps[i]);
				pendingPos.add(pos[i]);
			}
		}
	}

	@Override
	public void bind(GL10 gl) {
		if (!loaded) {
			int[] tmp = new int[1];
			gl.glGenTextures(1, tmp, 0);
			textureID = tmp[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// null data allocates width x height RGBA without contents; only queued images fill
			// it.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
			loaded = true;
			appliedFilter = 0;
			GLTextureManager.textureCounter++;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		}
		int filter = smoothScale ? GL10.GL_LINEAR : GL10.GL_NEAREST;
		// appliedFilter 0 matches neither filter, so a newly made texture always gets its filter
		// set.
		if (appliedFilter != filter) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
			appliedFilter = filter;
		}
		synchronized (pendingImages) {
			for (int i = 0; i < pendingImages.size(); i++)
				pendingImages.get(i).loadToHardware(gl, pendingPos.get(i)[0], pendingPos.get(i)[1]);
			pendingImages.clear();
			pendingPos.clear();
		}
	}
}
