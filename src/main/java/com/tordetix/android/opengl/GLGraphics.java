/*
 * Records MIDP-style drawing calls as batched vertex and texture data and replays them through
 * OpenGL ES. Each call turns its shape into short vertex coordinates with y negated and appends
 * them to the current GLPaint. Each GLPaint carries its own translate, scale and clip, so when one
 * of these changes while the current batch holds draws, newBatch starts another and earlier
 * batches keep their state. apply then draws the non-empty batches in list order. Clip changes can
 * be deferred, and checkApplyClip forces them only when a shape is not wholly inside the new clip.
 */
package com.tordetix.android.opengl;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GLGraphics extends Graphics {
	/**
	 * OpenGL Screen width
	 */
	public static int screenWidth;

	/**
	 * OpenGL Screen height
	 */
	public static int screenHeight;

	/**
	 * tick count
	 */
	public static int tick;

	/**
	 * paint scale
	 */
	public static float paintScale = 0;

	/**
	 * paint translate x
	 */
	public static int paintTransX = 0;

	/**
	 * paint translate y
	 */
	public static int paintTransY = 0;

	/**
	 * paint texture
	 */
	public static GLTexture paintTexture = null;

	/**
	 * paint color
	 */
	public static int paintColor = 0;

	/**
	 * paint clip
	 */
	public static GLRectangle paintClip = null;

	/**
	 * triangle vertex buffer
	 */
	protected static short[] vertexBuffer = new short[24];

	/**
	 * this is a permanent GLGraphics, the textures and vertexes drawn into it
	 * are kept non-recyclable
	 */
	public boolean permanent = false;

	/**
	 * paint list
	 */
	protected List<GLPaint> paints;

	/**
	 * current paint
	 */
	protected GLPaint currentPaint;

	/**
	 * current color
	 */
	protected int currentColor;

	/**
	 * x translate
	 */
	protected float tx;

	/**
	 * y translate
	 */
	protected float ty;

	/**
	 * scale
	 */
	protected float scale;

	/**
	 * current clip
	 */
	protected GLRectangle clip;

	/**
	 * color filter
	 */
	protected int colorFilter;

	/**
	 * is clip applied to graphics
	 */
	protected boolean clipApplyed;

	/**
	 * Constructor of a new GLGraphics.
	 */
	public GLGraphics() {
		// The batch list must exist and the state fields must be set before newBatch at the end,
		// since the first batch captures translate, scale and clip at creation.
		this.paints = new ArrayList<GLPaint>();
		setFont(Font.getDefaultFont());
		// Opaque white; colorFilter below starts with the same value and becomes the default
		// colour transform for drawTexture.
		this.currentColor = 0xffffffff;
		this.tx = 0;
		this.ty = 0;
		this.scale = 1;
		// A null clip means the whole screen, as the getClip methods report.
		this.clip = null;
		this.colorFilter = 0xffffffff;
		newBatch();
		this.clipApplyed = true;
	}

	/**
	 * Copies the parent's font, colour, transform, clip and colour filter, but none of its batches
	 * or its permanent flag, so the first batch here starts empty.
	 */
	public GLGraphics(GLGraphics parent) {
		this.paints = new ArrayList<GLPaint>();
		setFont(parent.getFont());
		this.currentColor = parent.currentColor;
		this.tx = parent.tx;
		this.ty = parent.ty;
		this.scale = parent.scale;
		// The clip is copied into a new rectangle, so this graphics and the parent do not share
		// one rectangle object.
		if (parent.clip != null)
			this.clip = new GLRectangle(parent.clip.x, parent.clip.y,
					parent.clip.width, parent.clip.height);
		this.colorFilter = parent.colorFilter;
		newBatch();
		this.clipApplyed = true;
	}

	/**
	 * Each batch takes the translate, scale and clip current at creation, and draws go to it until
	 * the next state change; the owner marks batches created here, which destroy checks.
	 */
	protected void newBatch() {
		currentPaint = new GLPaint(tx, ty, scale, clip);
		currentPaint.setOwner(this);
		paints.add(currentPaint);
	}

	/**
	 * Counts all batches, empty ones included.
	 */
	public int getPaintCount() {
		return paints.size();
	}

	/**
	 * Sums the atomic entries over all batches, empty ones included.
	 */
	public int getAtomicCount() {
		int ret = 0;
		for (int i = 0; i < paints.size(); i++) {
			ret += paints.get(i).atomics.size();
		}
		return ret;
	}

	/**
	 * draws all non-empty paints of this graphics to gl
	 * 
	 * @param gl
	 */
	public void apply(GL10 gl) {
		// tick is static, so it counts apply calls across all instances; the static paint fields
		// are reset before any batch draws.
		tick++;
		paintTexture = null;
		paintColor = 0;
		paintClip = null;
		gl.glDisable(GL10.GL_TEXTURE_2D);
		// The viewport always spans the static screenWidth and screenHeight, which must be set
		// before apply.
		gl.glViewport(0, 0, screenWidth, screenHeight);
		for (int i = 0, size = paints.size(); i < size; i++) {
			GLPaint gp = paints.get(i);
			if (!gp.isEmpty())
				gp.draw(gl);
		}
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// Typeface and pixel size are cached so drawString can fetch the matching font texture;
		// the size is truncated to an int.
		fontFace = font.getTypefacePaint().getTypeface();
		fontSize = (int) font.getTypefacePaint().getTextSize();
	}

	protected Typeface fontFace;
	protected int fontSize;

	@Override
	public void translate(int x, int y) {
		translate((float) x, (float) y);
	}

	/**
	 * The offset is multiplied by the current scale before it accumulates, so at scale 2,
	 * translate(10, 5) adds 20 to tx and 10 to ty.
	 */
	public void translate(float x, float y) {
		tx += scale * x;
		ty += scale * y;
		// An empty batch simply takes the new translation; a batch that holds draws is left
		// unchanged and a new one starts, which carries the current clip, so a deferred clip
		// counts as applied.
		if (currentPaint.getTranslateX() != tx
				|| currentPaint.getTranslateY() != ty)
			if (currentPaint.isEmpty()) {
				currentPaint.setTranslateX(tx);
				currentPaint.setTranslateY(ty);
			} else {
				newBatch();
				clipApplyed = true;
			}
	}

	/**
	 * Returns the accumulated, already scaled translation truncated toward zero.
	 */
	public int getTranslateX() {
		return (int) tx;
	}

	public int getTranslateY() {
		return (int) ty;
	}

	/**
	 * this method is used to scale the graphics. if the scale changes and the
	 * current paint is not empty, a new paint is created, so the existing
	 * paint stays unmodified.
	 * 
	 * @param scale
	 */
	public void setScale(float scale) {
		// The scale is replaced, not multiplied, and the translation already accumulated is not
		// rescaled.
		this.scale = scale;
		if (currentPaint.getScale() != this.scale) {
			if (currentPaint.isEmpty())
				currentPaint.setScale(this.scale);
			else {
				newBatch();
				clipApplyed = true;
			}
		}
	}

	public float getScale() {
		return scale;
	}

	public int getClipX() {
		return clip == null ? 0 : clip.x;
	}

	public int getClipY() {
		return clip == null ? 0 : clip.y;
	}

	/**
	 * Without a clip the full screen size is reported.
	 */
	public int getClipWidth() {
		return clip == null ? screenWidth : clip.width;
	}

	public int getClipHeight() {
		return clip == null ? screenHeight : clip.height;
	}

	public void setColorFilter(int f) {
		colorFilter = f;
	}

	/**
	 * The alpha byte is dropped.
	 */
	public int getColor() {
		return currentColor & 0xffffff;
	}

	public void setColor(int red, int green, int blue) {
		// Always opaque; components are expected in 0..255, since they are shifted in without
		// masking.
		currentColor = 0xff000000 | red << 16 | green << 8 | blue;
	}

	public void setColor(int alpha, int red, int green, int blue) {
		currentColor = alpha << 24 | red << 16 | green << 8 | blue;
	}

	public void setColor(int color) {
		// A colour whose top byte is zero is made opaque, so 0x00ff0000 becomes 0xffff0000; any
		// other alpha is kept, and a fully transparent colour needs the four-argument setColor.
		currentColor = color >> 24 == 0 ? color | 0xff000000 : color;
	}

	public void setGrayScale(int value) {
		// value is expected in 0..255 and becomes red, green and blue alike; setColor then makes
		// it opaque.
		setColor(value << 16 | value << 8 | value);
	}

	public int getRedComponent() {
		return currentColor >>> 16 & 0xff;
	}

	public int getGreenComponent() {
		return currentColor >>> 8 & 0xff;
	}

	public int getBlueComponent() {
		return currentColor & 0xff;
	}

	public int getGrayScale() {
		// Plain average of the three components, so pure red 255, 0, 0 gives 255 / 3 = 85.
		return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
	}

	public void clipRect(int x, int y, int w, int h) {
		// With no clip, the new rectangle is set unchanged.
		if (clip == null) {
			setClip(x, y, w, h);
		} else {
			// intersect narrows newClip against the current clip, and its fields then go to
			// setClip.
			GLRectangle newClip = new GLRectangle(x, y, w, h);
			newClip.intersect(clip);
			setClip(newClip.x, newClip.y, newClip.width, newClip.height);
		}
	}

	public void setClip(int x, int y, int w, int h) {
		GLRectangle newClip;
		// A rectangle covering the whole screen, such as setClip(0, 0, screenWidth, screenHeight),
		// is stored as null, so the unclipped state has one form.
		if (x <= 0 && y <= 0 && x + w >= screenWidth && y + h >= screenHeight)
			newClip = null;
		else
			newClip = new GLRectangle(x, y, w, h);
		// Nothing happens when the clip is unchanged: both null or equal rectangles.
		if (clip != newClip && (clip == null || newClip == null || !clip.equals(newClip))) {
			clip = newClip;
			// If the batch's clip already contains the new one, a shape wholly inside the new clip
			// looks the same under the batch's clip, so applying waits for checkApplyClip;
			// otherwise it is applied now.
			if (isSubset(currentPaint.getClip(), newClip))
				clipApplyed = false;
			else
				applyClip();
		}
	}

	/**
	 * A null first rectangle stands for the whole screen and contains anything; a null second one
	 * is contained only by a null first.
	 */
	protected boolean isSubset(GLRectangle rect1, GLRectangle rect2) {
		return rect1 == null ? true : rect2 == null ? false : rect1.contains(rect2);
	}

	/**
	 * An empty batch takes the clip directly; a non-empty one is kept and a new batch starts with
	 * the current clip.
	 */
	protected void applyClip() {
		if (currentPaint.isEmpty())
			currentPaint.setClip(clip);
		else
			newBatch();
		clipApplyed = true;
	}

	/**
	 * Returns false when the shape's box misses the clip, telling the caller to skip the draw. A
	 * pending clip is applied only for a shape not wholly inside it; with no clip every shape
	 * passes.
	 */
	protected boolean checkApplyClip(int x, int y, int width, int height) {
		if (clip != null) {
			if (!clip.intersects(x, y, width, height)) {
				return false;
			} else if (!clipApplyed && !clip.contains(x, y, width, height))
				applyClip();
		}
		return true;
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		if (checkApplyClip(x, y, width, height)) {
			// Screen y grows downward while the vertex data has y upward, so y and height are
			// negated before the corners are built.
			y = -y;
			height = -height;
			vertexBuffer[0] = (short) x;
			vertexBuffer[1] = (short) y;
			vertexBuffer[2] = (short) x;
			vertexBuffer[3] = (short) (y + height);
			// The right edge is x + width, so a width of 1 covers one column. The two triangles
			// share the diagonal between (x, y + height) and the right top corner.
			vertexBuffer[4] = (short) (x + width);
			vertexBuffer[5] = (short) y;
			vertexBuffer[6] = (short) x;
			vertexBuffer[7] = (short) (y + height);
			vertexBuffer[8] = (short) (x + width);
			vertexBuffer[9] = (short) y;
			vertexBuffer[10] = (short) (x + width);
			vertexBuffer[11] = (short) (y + height);
			// Twelve shorts make six vertices, which form two triangles.
			currentPaint.addDraw(vertexBuffer, 0, 12, currentColor);
		}
	}

	/**
	 * Single-entry cache of the last quarter ellipse; the array is handed out shared, so callers
	 * only read it.
	 */
	private int[] roundPointsBuffer;
	private int roundPointsRx, roundPointsRy;

	/**
	 * Returns one quarter ellipse as non-negative x, y pairs from one axis end to the other. It
	 * steps one unit along the longer radius and solves the ellipse equation for the other
	 * coordinate, rounding. For rx 2 and ry 4 it gives (2,0), (2,1), (2,2), (1,3), (0,4).
	 */
	private int[] getRoundPoints(int rx, int ry) {
		if (roundPointsBuffer != null && roundPointsRx == rx && roundPointsRy == ry) {
			return roundPointsBuffer;
		}
		int[] ret;
		float rxx, ryy;
		rxx = rx * rx;
		ryy = ry * ry;
		if (rx < ry) {
			ret = new int[(ry + 1) * 2];
			ret[0] = rx;
			ret[1] = 0;
			for (int y = 1; y <= ry; y++) {
				ret[y * 2 + 1] = y;
				ret[y * 2] = (int) Math.round(Math.sqrt((rxx * ryy - y * y * rxx) / ryy));
			}
		} else {
			ret = new int[(rx + 1) * 2];
			ret[0] = 0;
			ret[1] = ry;
			for (int x = 1; x <= rx; x++) {
				ret[x * 2] = x;
				ret[x * 2 + 1] = (int) Math.round(Math.sqrt((rxx * ryy - x * x * ryy) / rxx));
			}
		}
		roundPointsBuffer = ret;
		roundPointsRx = rx;
		roundPointsRy = ry;
		return ret;
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int rx, int ry) {
		// The body is three rectangles, the top and bottom strips between the corners, each ry
		// high, and a full-width middle band; the four corners are filled after them.
		fillRect(x + rx, y, width - rx - rx, ry);
		fillRect(x + rx, y + height - ry, width - rx - rx, ry);
		fillRect(x, y + ry, width, height - ry - ry);
		// Each corner is a fan of triangles from its ellipse centre through consecutive
		// quarter-ellipse points, and the signs mirror the points into that corner's quadrant.
		int[] ptrs = getRoundPoints(rx, ry);
		int count = ptrs.length / 2, bx, by, i, bi;
		bx = x + rx;
		by = y + ry;
		for (i = 0; i < count - 1; i++) {
			bi = i * 2;
			fillTriangle(bx, by, bx - ptrs[bi], by - ptrs[bi + 1], bx - ptrs[bi + 2], by - ptrs[bi + 3]);
		}
		bx = x + width - rx;
		by = y + ry;
		for (i = 0; i < count - 1; i++) {
			bi = i * 2;
			fillTriangle(bx, by, bx + ptrs[bi], by - ptrs[bi + 1], bx + ptrs[bi + 2], by - ptrs[bi + 3]);
		}
		bx = x + rx;
		by = y + height - ry;
		for (i = 0; i < count - 1; i++) {
			bi = i * 2;
			fillTriangle(bx, by, bx - ptrs[bi], by + ptrs[bi + 1], bx - ptrs[bi + 2], by + ptrs[bi + 3]);
		}
		bx = x + width - rx;
		by = y + height - ry;
		for (i = 0; i < count - 1; i++) {
			bi = i * 2;
			fillTriangle(bx, by, bx + ptrs[bi], by + ptrs[bi + 1], bx + ptrs[bi + 2], by + ptrs[bi + 3]);
		}
	}

	@Override
	public void drawImage(Image image, int x, int y, int anchor) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public void drawImage(Image image, int x, int y, int anchor, float scale) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The box gets one extra pixel in each size, so a horizontal or vertical line still has an
		// area for the clip test.
		if (checkApplyClip(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1)) {
			vertexBuffer[0] = (short) x1;
			vertexBuffer[1] = (short) -y1;
			vertexBuffer[2] = (short) x2;
			vertexBuffer[3] = (short) -y2;
			// Four shorts give one segment from (x1, y1) to (x2, y2), with y negated.
			currentPaint.drawLines(vertexBuffer, 0, 4, currentColor);
		}
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		if (checkApplyClip(x, y, width, height)) {
			y = -y;
			height = -height;
			// Five points go round the outline and back to the top edge.
			vertexBuffer[0] = (short) x;
			vertexBuffer[1] = (short) y;
			vertexBuffer[2] = (short) x;
			vertexBuffer[3] = (short) (y + height - 1);
			vertexBuffer[4] = (short) (x + width - 1);
			vertexBuffer[5] = (short) (y + height - 1);
			vertexBuffer[6] = (short) (x + width - 1);
			vertexBuffer[7] = (short) y;
			vertexBuffer[8] = (short) (x - 1);
			vertexBuffer[9] = (short) y;
			currentPaint.drawLines(vertexBuffer, 0, 10, currentColor);
		}
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int rx, int ry) {
		if (checkApplyClip(x, y, width, height)) {
			// Straight edges first, then each corner as a polyline of quarter-ellipse points; the
			// right and bottom edges sit at x + width - 1 and y + height - 1.
			drawLine(x + rx, y, x + width - rx, y);
			drawLine(x + rx, y + height - 1, x + width - rx, y + height - 1);
			drawLine(x, y + ry, x, y + height - ry);
			drawLine(x + width - 1, y + ry, x + width - 1, y + height - ry);
			int[] ptrs = getRoundPoints(rx, ry);
			int len = ptrs.length, bx, by, i;
			bx = x + rx;
			by = y + ry;
			// The cached points are relative and shared, so each corner's shifted copy is written
			// into this separate array.
			short[] tmpArr = new short[len];
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (bx - ptrs[i]);
				tmpArr[i + 1] = (short) (-by + ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, currentColor);
			// The right-hand corner centres move one pixel in, so their arcs meet the edge drawn
			// at x + width - 1.
			bx = x + width - rx - 1;
			by = y + ry;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (ptrs[i] + bx);
				tmpArr[i + 1] = (short) (-by + ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, currentColor);
			bx = x + rx;
			by = y + height - ry - 1;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (bx - ptrs[i]);
				tmpArr[i + 1] = (short) (-by - ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, currentColor);
			bx = x + width - rx - 1;
			by = y + height - ry - 1;
			for (i = 0; i < len; i += 2) {
				tmpArr[i] = (short) (ptrs[i] + bx);
				tmpArr[i + 1] = (short) (-by - ptrs[i + 1]);
			}
			currentPaint.drawLines(tmpArr, 0, len, currentColor);
		}
	}

	@Override
	public void drawString(String str, int x, int y, int anchor) {
		// The font texture is fetched for every call from the cached typeface and size.
		GLFontTexture fontTexture = GLTextureManager.registerFont(fontFace, fontSize);

		// An anchor of 0 is treated as the top-left corner.
		if (anchor == 0) {
			anchor = Graphics.LEFT | Graphics.TOP;
		}

		// Only one horizontal bit should be set; a combination matches no case and leaves x
		// unchanged, as LEFT does.
		switch (anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER)) {
		case Graphics.LEFT:
			break;
		case Graphics.HCENTER:
			x -= fontTexture.stringWidth(str, fontSize) / 2;
			break;
		case Graphics.RIGHT:
			x -= fontTexture.stringWidth(str, fontSize);
			break;
		}

		// BASELINE is rejected; VCENTER and BOTTOM move y up by half or all of the font height.
		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) {
		case Graphics.TOP:
			break;
		case Graphics.VCENTER:
			y -= fontTexture.getFontHeight(fontSize) / 2;
			break;
		case Graphics.BOTTOM:
			y -= fontTexture.getFontHeight(fontSize);
			break;
		case Graphics.BASELINE:
			throw new IllegalArgumentException("this option is not allowed.");
		}

		// for clipper
		if (clip != null) {
			// The clip test uses the whole text box after the anchor shift.
			int width = fontTexture.stringWidth(str, fontSize);
			int height = fontTexture.getFontHeight(fontSize);
			if (!clip.intersects(x, y, width, height)) {
				return;
			} else if (!clipApplyed && !clip.contains(x, y, width, height))
				applyClip();
		}

		fontTexture.drawString(this, str, x, y, currentColor, fontSize);
	}

	/**
	 * Draws text with a background colour in a box two pixels wider and taller than the plain
	 * string, so the anchor shifts and the clip box include those 2 pixels, or 1 when centring.
	 */
	public void draw3DString(String str, int x, int y, int anchor, int bkColor) {
		GLFontTexture fontTexture = GLTextureManager.registerFont(fontFace, fontSize);

		if (anchor == 0) {
			anchor = Graphics.LEFT | Graphics.TOP;
		}

		switch (anchor & (Graphics.RIGHT | Graphics.LEFT | Graphics.HCENTER)) {
		case Graphics.LEFT:
			break;
		case Graphics.HCENTER:
			x -= fontTexture.stringWidth(str, fontSize) / 2 + 1;
			break;
		case Graphics.RIGHT:
			x -= fontTexture.stringWidth(str, fontSize) + 2;
			break;
		}

		switch (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE | Graphics.VCENTER)) {
		case Graphics.TOP:
			break;
		case Graphics.VCENTER:
			y -= fontTexture.getFontHeight(fontSize) / 2 + 1;
			break;
		case Graphics.BOTTOM:
			y -= fontTexture.getFontHeight(fontSize) + 2;
			break;
		case Graphics.BASELINE:
			throw new IllegalArgumentException("this option is not allowed.");
		}

		// for clipper
		if (clip != null) {
			int width = fontTexture.stringWidth(str, fontSize) + 2;
			int height = fontTexture.getFontHeight(fontSize) + 2;
			if (!clip.intersects(x, y, width, height)) {
				return;
			} else if (!clipApplyed && !clip.contains(x, y, width, height))
				applyClip();
		}

		// A background colour with zero alpha is made opaque before drawing.
		if ((bkColor & 0xff000000) == 0)
			bkColor |= 0xff000000;
		fontTexture.draw3DString(this, str, x, y, currentColor, bkColor, fontSize);
	}

	@Override
	public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
		// offset and len follow String.substring, so out-of-range values throw there.
		drawString(str.substring(offset, offset + len), x, y, anchor);
	}

	@Override
	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawString(new String(data, offset, length), x, y, anchor);
	}

	@Override
	public void drawChar(char character, int x, int y, int anchor) {
		drawString(new String(new char[] { character }), x, y, anchor);
	}

	/**
	 * Single-entry cache of the last arc, keyed on size and the normalised angles.
	 */
	private short[] arcPointsBuffer;
	private int arcPointsWidth, arcPointsHeight, arcPointsStartAngle, arcPointsArcAngle;

	/**
	 * Returns |arcAngle| + 1 points, one per degree, relative to the ellipse center with y upward.
	 * Only the last argument set is cached, and the returned array is shared.
	 */
	public short[] getArcPoints(int width, int height, int startAngle, int arcAngle) {
		// A negative arcAngle runs clockwise: the same points as the arc from startAngle + arcAngle
		// running back to startAngle.
		if (arcAngle < 0) {
			startAngle += arcAngle;
			arcAngle = -arcAngle;
		}
		if (arcPointsBuffer != null && arcPointsWidth == width && arcPointsHeight == height && arcPointsStartAngle == startAngle
				&& arcPointsArcAngle == arcAngle)
			return arcPointsBuffer;
		// Width 10, height 6, start 0 and arc 90 give 91 points from (5, 0) to (0, 3); the half
		// sizes are integer halves and the short casts truncate toward zero.
		short[] ret = new short[(arcAngle + 1) * 2];
		int w2 = width / 2, h2 = height / 2, angle;
		double radians;
		for (angle = 0; angle <= arcAngle; angle++) {
			// The modulo keeps the angle below 360 in size; a negative start stays negative, which
			// cos and sin accept.
			radians = ((startAngle + angle) % 360) * Math.PI / 180;
			ret[angle * 2] = (short) (w2 * Math.cos(radians));
			ret[angle * 2 + 1] = (short) (h2 * Math.sin(radians));
		}
		arcPointsBuffer = ret;
		arcPointsWidth = width;
		arcPointsHeight = height;
		arcPointsStartAngle = startAngle;
		arcPointsArcAngle = arcAngle;
		return ret;
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (checkApplyClip(x, y, width, height)) {
			// The arc is centred in its box.
			x += width / 2;
			y += height / 2;
			// The shared cached points are copied with the centre offset into a new array rather
			// than shifted in place.
			short[] pts = getArcPoints(width, height, startAngle, arcAngle), newArr = new short[pts.length];
			for (int i = 0; i < newArr.length; i += 2) {
				newArr[i] = (short) (pts[i] + x);
				newArr[i + 1] = (short) (-y + pts[i + 1]);
			}
			currentPaint.drawLines(newArr, 0, newArr.length, currentColor);
		}
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (checkApplyClip(x, y, width, height)) {
			x += width / 2;
			y += height / 2;
			short[] pts = getArcPoints(width, height, startAngle, arcAngle);
			int count = pts.length / 2;
			// Fans triangles from the centre to each pair of neighbouring points, subtracting the
			// upward arc y because fillTriangle takes screen y. Pairs that truncated to the same
			// point are skipped, since they would add an empty triangle.
			for (int i = 0, bi; i < count - 1; i++) {
				bi = i * 2;
				if (pts[bi] != pts[bi + 2] || pts[bi + 1] != pts[bi + 3])
					fillTriangle(x, y, x + pts[bi], y - pts[bi + 1], x + pts[bi + 2], y - pts[bi + 3]);
			}
		}
	}

	@Override
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// The clip box is the bounding box of the three corners, without the extra pixel drawLine
		// adds.
		int minx = Math.min(x1, Math.min(x2, x3)), miny = Math.min(y1, Math.min(y2, y3));
		if (checkApplyClip(minx, miny, Math.max(x1, Math.max(x2, x3)) - minx, Math.max(y1, Math.max(y2, y3)) - miny)) {
			vertexBuffer[0] = (short) x1;
			vertexBuffer[1] = (short) -y1;
			vertexBuffer[2] = (short) x2;
			vertexBuffer[3] = (short) -y2;
			vertexBuffer[4] = (short) x3;
			vertexBuffer[5] = (short) -y3;
			currentPaint.addDraw(vertexBuffer, 0, 6, currentColor);
		}
	}

	@Override
	public void setStrokeStyle(int style) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public int getStrokeStyle() {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	public void drawBatch(GLGraphics paint) {
		// Merges the other graphics' non-empty batches into this current batch rather than adding
		// batches, unlike drawBatch2; this is refused on a permanent graphics.
		if (permanent)
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		for (int i = 0, size = paint.paints.size(); i < size; i++) {
			GLPaint gp = paint.paints.get(i);
			if (!gp.isEmpty())
				currentPaint.addDraw(gp);
		}
	}

	public void drawBatch(GLGraphics paint, int color) {
		if (permanent)
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		for (int i = 0, size = paint.paints.size(); i < size; i++) {
			GLPaint gp = paint.paints.get(i);
			if (!gp.isEmpty())
				currentPaint.addDraw(gp, color);
		}
	}

	public void drawBatch(GLPaint.AtomicPaint paint, int color) {
		// On a permanent graphics, the batch's texture and vertex data are marked non-recyclable
		// before it is added.
		if (permanent) {
			paint.texturePointer.setRecyclable(false);
			paint.vertexPointer.setRecyclable(false);
		}
		currentPaint.addDraw(paint, color);
	}

	/**
	 * Unlike drawBatch, the other graphics' GLPaint objects are added whole, each as a copy sharing
	 * its batches, with an extra offset scaled by each paint's own scale; so the same graphics can
	 * be added at several offsets. The empty current batch is moved after them so drawing order is
	 * kept.
	 */
	public void drawBatch2(GLGraphics paint, int offsetx, int offsety) {
		if (permanent)
			throw new IllegalArgumentException(
					"this method can't be used in permanent context.");
		// An empty current batch is taken off the end so the copies go before it; a non-empty one
		// stays and the copies follow it.
		if (currentPaint.isEmpty())
			paints.remove(paints.size() - 1);
		for (int i = 0, size = paint.paints.size(); i < size; i++) {
			GLPaint gp = paint.paints.get(i);
			if (!gp.isEmpty()) {
				GLPaint copy = new GLPaint(gp.getTranslateX(), gp.getTranslateY(), gp.getScale(), gp.getClip(), 1);
				copy.addDraw(gp);
				// The offset is scaled by the source batch's own scale, so offsetx 10 at scale 2
				// gives 20.
				copy.setTranslateX2(offsetx * gp.getScale());
				copy.setTranslateY2(offsety * gp.getScale());
				paints.add(copy);
			}
		}
		// Later draws need a batch after the copies, so the empty one goes back on the list, or a
		// new one starts if the old one held draws.
		if (currentPaint.isEmpty())
			paints.add(currentPaint);
		else {
			newBatch();
		}
	}

	public void drawTexture(GLTextureWrapper texture, int index, int trans, int destx, int desty, int colorTrans) {
		if (clip != null) {
			int width, height;
			// For trans 4 and above, the area's width and height swap places in the box used for
			// the clip test.
			if (trans >= 4) {
				width = texture.getAreaHeight(index);
				height = texture.getAreaWidth(index);
			} else {
				width = texture.getAreaWidth(index);
				height = texture.getAreaHeight(index);
			}
			if (!clip.intersects(destx, desty, width, height)) {
				return;
			} else if (!clipApplyed && !clip.contains(destx, desty, width, height))
				applyClip();
		}
		currentPaint.addDraw(texture, index, trans, destx, desty, colorTrans);
	}

	public void drawTexture(GLTextureWrapper texture, int index, int trans, int destx, int desty) {
		// Uses the colour filter from setColorFilter as the colour transform.
		drawTexture(texture, index, trans, destx, desty, colorFilter);
	}

	public void destroy() {
		// The copies added by drawBatch2 have no owner: their batches belong to another graphics
		// and are released only by it.
		for (int i = 0, size = paints.size(); i < size; i++) {
			GLPaint gp = paints.get(i);
			if (gp.getOwner() == this)
				gp.destroy();
		}
	}
}
