/*
 * Holds a Bitmap and uploads it as a GL texture on the first bind. Later binds only select the
 * texture. destroy deletes the GL texture and lowers the count in GLTextureManager.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

public class GLTexture {
	protected int textureID, width, height;
	protected Bitmap bitmap;
	protected boolean loaded;

	/**
	 * For subclasses; leaves the bitmap null and the size at 0.
	 */
	protected GLTexture() {

	}

	public GLTexture(Bitmap bmp) {
		bitmap = bmp;
		width = bmp.getWidth();
		height = bmp.getHeight();
		loaded = false;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	public void destroy(GL10 gl) {
		// Textures that were never uploaded, or calls without a context, change nothing and leave
		// the counter alone.
		if (!loaded || gl == null) return;

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDeleteTextures(1, new int[] { textureID }, 0);
		loaded = false;
		GLTextureManager.textureCounter--;
	}

	public void bind(GL10 gl) {
		if (!loaded) {
			int[] textures = new int[1];
			gl.glGenTextures(1, textures, 0);
			textureID = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			// The bitmap is recycled right after upload, so from then on the pixels exist only in
			// GL.
			bitmap.recycle();
			bitmap = null;
			loaded = true;
			// Paired with the decrement in destroy, so the counter tracks live GL textures.
			GLTextureManager.textureCounter++;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		}
	}
	
}
