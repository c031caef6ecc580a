/*
 * Batches 2D drawing into OpenGL ES 1.x draw calls and replays them under one scale, translation
 * and optional clip viewport. Textured quads and untextured triangles are staged in the vertex and
 * textureCoords arrays. endDraw turns the staged data into an AtomicPaint with its own buffers
 * whenever the texture or colour changes. Line strips and other paints' atoms are appended to the
 * same list. draw() sets the matrix and viewport, then issues one glDrawArrays per atom. It skips
 * texture and colour changes that already match the values cached in GLGraphics.
 */
package com.tordetix.android.opengl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLPaint {

	/**
	 * One finished draw call: triangles when isLines is false, otherwise a line strip, each with
	 * its own buffers. owner marks which paint allocated those buffers, so only that paint
	 * releases them.
	 */
	protected static class AtomicPaint {
		public GLPaint owner;
		public GLTexture texture;
		public boolean isLines;
		public int vertexCount;
		public GLFloatBuffer texturePointer;
		public GLShortBuffer vertexPointer;
	}

	protected GLGraphics owner;

	/**
	 * Atoms in draw order; atomicColors[i] holds the colour of atoms.get(i), and addAtom and the
	 * addDraw merges keep the two in step.
	 */
	protected List<AtomicPaint> atomics;
	protected int atomicColors[];
	/**
	 * ARGB colour of the triangles staged now; 0xFFFFFFFF is opaque white.
	 */
	protected int colorTrans;
	protected GLTexture currentTexture;

	/**
	 * Staging arrays, 12 entries per quad (two triangles of three x,y pairs), so initcount quads
	 * need initcount * 12 slots.
	 */
	protected int[] textureCoords;
	protected short[] vertex;
	/**
	 * Number of staged triangles; partCount * 6 is both the next write offset and the count of
	 * used entries.
	 */
	protected int partCount;

	protected float transX, transY;
	/**
	 * Second offset, added to transX/transY in draw().
	 */
	protected float transX2, transY2;
	protected float scale;
	/**
	 * null means the full screen; otherwise draw() limits the viewport to this rectangle.
	 */
	protected GLRectangle clip;

	public GLPaint(float transx, float transy, float scale, GLRectangle clip) {
		this(transx, transy, scale, clip, 10);
	}

	public GLPaint(float transx, float transy, float scale, GLRectangle clip, int initcount) {
		atomics = new ArrayList<AtomicPaint>();
		atomicColors = new int[10];
		colorTrans = 0xFFFFFFFF;
		textureCoords = new int[initcount * 6 * 2];
		vertex = new short[initcount * 6 * 2];
		partCount = 0;
		transX = transx;
		transY = transy;
		this.scale = scale;
		this.clip = clip;
	}

	public void setTranslateX(float value) {
		transX = value;
	}

	public void setTranslateY(float value) {
		transY = value;
	}

	public void setScale(float value) {
		scale = value;
	}

	public void setClip(GLRectangle value) {
		clip = value;
	}

	public void setTranslateX2(float value) {
		transX2 = value;
	}

	public void setTranslateY2(float value) {
		transY2 = value;
	}

	public float getTranslateX() {
		return transX;
	}

	public float getTranslateY() {
		return transY;
	}

	public float getScale() {
		return scale;
	}

	public GLRectangle getClip() {
		return clip;
	}

	public GLGraphics getOwner() {
		return owner;
	}

	public void setOwner(GLGraphics owner) {
		this.owner = owner;
	}
	
	/**
	 * Drops atoms without returning their buffers to GLBufferManager; destroy() does that.
	 */
	public void clear() {
		atomics.clear();
		currentTexture = null;
		colorTrans = 0xFFFFFFFF;
		partCount = 0;
	}
	
	/**
	 * True only when there are no finished atoms and no staged triangles.
	 */
	public boolean isEmpty() {
		return atomics.size() == 0 && partCount == 0;
	}

	public void addDraw(GLTextureWrapper texture, int id, int trans, int destx, int desty, int colorTrans) {
		// A new texture or colour closes the current batch, because one atom can carry only one of
		// each.
		if ((texture.texture != currentTexture) || (colorTrans != this.colorTrans)) {
			endDraw();
			currentTexture = texture.texture;
			this.colorTrans = colorTrans;
		}
		int vp = partCount * 6;
		if (vp + 12 > textureCoords.length) {
			// Grows by half, rounded up to whole quads: 120 -> 180, 12 -> 24. One step always
			// makes room for the 12 new slots.
			int newlen = (textureCoords.length / 12 * 3 + 1) / 2 * 12;
			int[] newarr = new int[newlen];
			System.arraycopy(textureCoords, 0, newarr, 0, textureCoords.length);
			textureCoords = newarr;
			short[] newarr2 = new short[newlen];
			System.arraycopy(vertex, 0, newarr2, 0, vertex.length);
			vertex = newarr2;
		}
		texture.getAreaParam(id, trans, textureCoords, vp);
		int srcw = texture.getAreaWidth(id);
		int srch = texture.getAreaHeight(id);
		// Transforms of 0x4 and above lay the quad out rotated, with width and height swapped.
		addRectVertex(srcw, srch, destx, desty, trans >= 0x4);
		partCount += 2;
	}

	public void addDraw(short[] vert, int offset, int vertnum, int colorTrans) {
		if ((currentTexture != null) || (colorTrans != this.colorTrans)) {
			endDraw();
			currentTexture = null;
			this.colorTrans = colorTrans;
		}
		int vp = partCount * 6;
		if (vp + vertnum > textureCoords.length) {
			int newlen = (textureCoords.length / 12 * 3 + 1) / 2 * 12;
			int[] newarr = new int[newlen];
			System.arraycopy(textureCoords, 0, newarr, 0, textureCoords.length);
			textureCoords = newarr;
			short[] newarr2 = new short[newlen];
			System.arraycopy(vertex, 0, newarr2, 0, vertex.length);
			vertex = newarr2;
		}
		// vertnum counts shorts (x,y pairs), copied as is to the staging offset vp.
		System.arraycopy(vert, offset, vertex, vp, vertnum);
		// Six shorts make one triangle, so 12 shorts add 2 parts.
		partCount += vertnum / 3 / 2;
	}

	public void drawLines(short[] vert, int offset, int vertnum, int color) {
		endDraw();
		AtomicPaint newAtom = new AtomicPaint();
		newAtom.owner = this;
		newAtom.texture = null;
		// Two shorts per point, so vertnum 8 draws a strip of 4 points.
		newAtom.vertexCount = vertnum / 2;
		newAtom.vertexPointer = wrap(vert, offset, vertnum);
		newAtom.isLines = true;
		addAtom(newAtom, color);
	}
	
	/**
	 * Doubles atomicColors when the list outgrows it, so index size - 1 always exists.
	 */
	protected void addAtom(AtomicPaint newAtom, int color) {
		atomics.add(newAtom);
		if (atomics.size() > atomicColors.length) {
			int[] newarr = new int[atomicColors.length * 2];
			System.arraycopy(atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		atomicColors[atomics.size() - 1] = color;

	}

	protected void endDraw() {
		// With nothing staged this does nothing, so calling it repeatedly is harmless.
		if (partCount > 0) {
			AtomicPaint newAtom = new AtomicPaint();
			newAtom.owner = this;
			newAtom.texture = currentTexture;
			// Two quads give partCount 4, so 12 vertices and 24 shorts are copied out.
			newAtom.vertexCount = partCount * 3;
			if (currentTexture != null)
				newAtom.texturePointer = wrap(textureCoords, 0, partCount * 6);
			newAtom.vertexPointer = wrap(vertex, 0, partCount * 6);
			newAtom.isLines = false;
			addAtom(newAtom, colorTrans);
			
			// Resets the batch state; the next addDraw starts a fresh atom with its own texture
			// and colour.
			currentTexture = null;
			colorTrans = 0xFFFFFFFF;
			partCount = 0;
		}
	}

	public void addDraw(GLPaint paint) {
		endDraw();
		// The other paint is flushed too, so its staged triangles are included in the atoms copied
		// here.
		paint.endDraw();
		if (atomics.size() + paint.atomics.size() > atomicColors.length) {
			int[] newarr = new int[Math.max(atomicColors.length * 2, atomics.size() + paint.atomics.size())];
			System.arraycopy(atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		System.arraycopy(paint.atomicColors, 0, atomicColors, atomics.size(), paint.atomics.size());
		// The atoms are shared, not copied, and keep their original owner, so destroy() here skips
		// their buffers.
		atomics.addAll(paint.atomics);
	}

	public void addDraw(GLPaint paint, int color) {
		endDraw();
		paint.endDraw();
		if (atomics.size() + paint.atomics.size() > atomicColors.length) {
			int[] newarr = new int[Math.max(atomicColors.length * 2, atomics.size() + paint.atomics.size())];
			System.arraycopy(atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		// Every merged atom takes the given colour, whatever colour it had in the other paint.
		Arrays.fill(atomicColors, atomics.size(), atomics.size() + paint.atomics.size(), color);
		atomics.addAll(paint.atomics);
	}
	
	public void addDraw(AtomicPaint paint, int color) {
		endDraw();
		if (atomics.size() + 1 > atomicColors.length) {
			int[] newarr = new int[atomicColors.length * 2];
			System.arraycopy(atomicColors, 0, newarr, 0, atomicColors.length);
			atomicColors = newarr;
		}
		atomicColors[atomics.size()] = color;
		atomics.add(paint);
	}

	protected void addRectVertex(int srcw, int srch, int destx, int desty, boolean rotate) {
		// y is negated to match draw(), which translates by +dy. For srcw 10, srch 20, destx 5,
		// desty 30, the first triangle is (5,-50), (15,-50), (5,-30).
		desty = -desty;
		int p = partCount * 6;
		if (rotate) {
			vertex[p++] = (short) (destx);
			vertex[p++] = (short) (desty);
			vertex[p++] = (short) (destx);
			vertex[p++] = (short) (desty - srcw);
			vertex[p++] = (short) (destx + srch);
			vertex[p++] = (short) (desty);

			vertex[p++] = (short) (destx);
			vertex[p++] = (short) (desty - srcw);
			vertex[p++] = (short) (destx + srch);
			vertex[p++] = (short) (desty);
			vertex[p++] = (short) (destx + srch);
			vertex[p++] = (short) (desty - srcw);
		} else {
			vertex[p++] = (short) (destx);
			vertex[p++] = (short) (desty - srch);
			vertex[p++] = (short) (destx + srcw);
			vertex[p++] = (short) (desty - srch);
			vertex[p++] = (short) (destx);
			vertex[p++] = (short) (desty);

			vertex[p++] = (short) (destx + srcw);
			vertex[p++] = (short) (desty - srch);
			vertex[p++] = (short) (destx);
			vertex[p++] = (short) (desty);
			vertex[p++] = (short) (destx + srcw);
			vertex[p++] = (short) (desty);
		}
	}

	private static GLFloatBuffer wrap(int[] buf, int offset, int len) {
		GLFloatBuffer ret = GLBufferManager.allocFloatBuffer(len);
		ret.put(buf, offset, len);
		// Moves the position back to 0 after put, so GL reads from the start.
		ret.reset();
		return ret;
	}

	private static GLShortBuffer wrap(short[] buf, int offset, int len) {
		GLShortBuffer ret = GLBufferManager.allocShortBuffer(len);
		ret.put(buf, offset, len);
		ret.reset();
		return ret;
	}

	public void draw(GL10 gl) {
		endDraw();
		gl.glLoadIdentity();

		// GLGraphics.paintScale and paintClip hold the current viewport and scale. The viewport is
		// set again only when they differ; the scale and translation are always applied, because
		// glLoadIdentity clears them.
		if ((scale != GLGraphics.paintScale) || (clip != GLGraphics.paintClip)) {
			if (clip == null) {
				gl.glViewport(0, 0, GLGraphics.screenWidth, GLGraphics.screenHeight);
				// Maps pixels to normalized device coordinates. With width 800, scale 1 and no
				// translation, dx is 400, so x 0 lands at -1 and x 800 at +1.
				gl.glScalef(2f * scale / GLGraphics.screenWidth, 2f * scale / GLGraphics.screenHeight, 1.0f);

				float dx = GLGraphics.screenWidth / 2f - transX - transX2;
				float dy = GLGraphics.screenHeight / 2f - transY - transY2;
				gl.glTranslatef(-dx / scale, dy / scale, 0);
			} else {
				// GL viewports count y from the bottom. Clip y 100 and height 50 on a 480 high
				// screen give a bottom edge of 330.
				gl.glViewport(clip.x, GLGraphics.screenHeight - clip.y - clip.height, clip.width, clip.height);
				gl.glScalef(2f * scale / clip.width, 2f * scale / clip.height, 1.0f);

				float dx = clip.x + clip.width / 2f - transX - transX2;
				float dy = clip.y + clip.height / 2f - transY - transY2;
				gl.glTranslatef(-dx / scale, dy / scale, 0);
			}
		} else {
			if (clip == null) {
				gl.glScalef(2f * scale / GLGraphics.screenWidth, 2f * scale / GLGraphics.screenHeight, 1.0f);
				float dx = GLGraphics.screenWidth / 2f - transX - transX2;
				float dy = GLGraphics.screenHeight / 2f - transY - transY2;
				gl.glTranslatef(-dx / scale, dy / scale, 0);
			} else {
				gl.glScalef(2f * scale / clip.width, 2f * scale / clip.height, 1.0f);
				float dx = clip.x + clip.width / 2f - transX - transX2;
				float dy = clip.y + clip.height / 2f - transY - transY2;
				gl.glTranslatef(-dx / scale, dy / scale, 0);
			}
		}

		// render paints
		int count = atomics.size();
		for (int i = 0; i < count; i++) {
			AtomicPaint ap = atomics.get(i);
			
			// The texture state is cached in GLGraphics across paints, so a run of atoms sharing a
			// texture binds it once.
			if (ap.texture != GLGraphics.paintTexture) {
				GLGraphics.paintTexture = ap.texture;
				if (GLGraphics.paintTexture != null) {
					gl.glEnable(GL10.GL_TEXTURE_2D);
					GLGraphics.paintTexture.bind(gl);
				} else {
					gl.glDisable(GL10.GL_TEXTURE_2D);
				}
			}
			if (atomicColors[i] != GLGraphics.paintColor) {
				GLGraphics.paintColor = atomicColors[i];
				setColorTrans(gl, GLGraphics.paintColor);
			}
			// Texture coordinates are supplied only while a texture is bound; untextured atoms
			// have no texturePointer.
			if (GLGraphics.paintTexture != null)
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, ap.texturePointer.getBuffer());
			gl.glVertexPointer(2, GL10.GL_SHORT, 0, ap.vertexPointer.getBuffer());

			// Lines use every point as a connected strip, and triangle atoms use every three
			// vertices as one triangle.
			if (ap.isLines) gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, ap.vertexCount);
			else gl.glDrawArrays(GL10.GL_TRIANGLES, 0, ap.vertexCount);
		}
		
	}

	/**
	 * Unpacks ARGB. For example, 0x80FF0000 gives red 1.0 with alpha about 0.5.
	 */
	private void setColorTrans(GL10 gl, int color) {
		int a = ((color >> 24) & 255);
		int r = ((color >> 16) & 255);
		int g = ((color >> 8) & 255);
		int b = (color & 255);
		gl.glColor4f(r / 255f, g / 255f, b / 255f, a / 255f);
	}

	public void destroy() {		
		int size = atomics.size();
		for (int i = 0; i < size; i++) {
			AtomicPaint ap = atomics.get(i);
			// Atoms merged from another paint are left to their owner, so no buffer is released
			// twice.
			if (ap.owner != this) continue;
			if (ap.texturePointer != null) GLBufferManager.release(ap.texturePointer);
			GLBufferManager.release(ap.vertexPointer);
		}
		atomics.clear();
	}
}
