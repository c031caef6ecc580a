/*
 * Drawing state (colour, font, translation, clip, stroke style) lives in fields, and each drawing
 * method applies it only for the duration of one canvas call. The call is wrapped in begin(),
 * which saves the canvas, clips it to the stored rectangle, translates it and sets up the shared
 * Paint, and end(), which restores the canvas. Draw coordinates are therefore in translated space,
 * while the clip is kept in canvas pixels. The anchorX and anchorY helpers turn a MIDP anchor
 * point into the top-left corner before drawing.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * MIDP Graphics on Android: keeps font, colour (ARGB; a zero top byte means opaque), translation
 * and clip, and draws on an android.graphics.Canvas (the non-GL Canvas view). GLGraphics and
 * BufferGraphics extend it through the no-argument constructor and override the drawing.
 */
public class Graphics {
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	private android.graphics.Canvas canvas;
	private Paint paint;
	private Font font;
	/**
	 * Starts as opaque black.
	 */
	private int color = 0xff000000;
	private int transX, transY;
	// The clip is kept in untranslated canvas pixels.
	private int clipX, clipY, clipW, clipH;
	private int strokeStyle;

	protected Graphics() {
	}

	/** A Graphics drawing on canvas, clipped to width x height. */
	Graphics(android.graphics.Canvas canvas, int width, int height) {
		this.canvas = canvas;
		this.paint = new Paint();
		this.font = Font.getDefaultFont();
		// clipX and clipY keep their default of 0, so the clip starts as the whole surface.
		this.clipW = width;
		this.clipH = height;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Font getFont() {
		return font;
	}

	public void translate(int x, int y) {
		// Translations accumulate: calling translate(5, 0) twice gives transX 10.
		transX += x;
		transY += y;
	}

	public int getTranslateX() {
		return transX;
	}

	public int getTranslateY() {
		return transY;
	}

	/**
	 * The clip is stored in canvas pixels, so clipX 10 with transX 4 reports 6.
	 */
	public int getClipX() {
		return clipX - transX;
	}

	public int getClipY() {
		return clipY - transY;
	}

	public int getClipWidth() {
		return clipW;
	}

	public int getClipHeight() {
		return clipH;
	}

	public int getColor() {
		return color & 0xffffff;
	}

	public void setColor(int red, int green, int blue) {
		// Alpha is forced to 0xff; the components are not masked, so each must already be in
		// 0..255.
		color = 0xff000000 | red << 16 | green << 8 | blue;
	}

	public void setColor(int alpha, int red, int green, int blue) {
		color = alpha << 24 | red << 16 | green << 8 | blue;
	}

	public void setColor(int rgb) {
		// rgb >> 24 is an arithmetic shift: 0x00FF0000 becomes 0xFFFF0000, while 0x80FF0000 gives
		// -128 and is kept as it is.
		color = rgb >> 24 == 0 ? rgb | 0xff000000 : rgb;
	}

	public void setGrayScale(int value) {
		setColor(value << 16 | value << 8 | value);
	}

	public int getRedComponent() {
		return color >>> 16 & 0xff;
	}

	public int getGreenComponent() {
		return color >>> 8 & 0xff;
	}

	public int getBlueComponent() {
		return color & 0xff;
	}

	public int getGrayScale() {
		// Integer division truncates, so pure red (255, 0, 0) reports 85.
		return (getRedComponent() + getGreenComponent() + getBlueComponent()) / 3;
	}

	public void clipRect(int x, int y, int w, int h) {
		// Intersects with the current clip in canvas pixels. For example, with clip (0,0,100,100),
		// translation (10,10) and clipRect(95,0,20,20), x1 is 105 and x2 is 100, so the width
		// becomes 0 and the clip is empty.
		int x1 = Math.max(clipX, x + transX), y1 = Math.max(clipY, y + transY);
		int x2 = Math.min(clipX + clipW, x + transX + w), y2 = Math.min(clipY + clipH, y + transY + h);
		clipX = x1;
		clipY = y1;
		clipW = Math.max(0, x2 - x1);
		clipH = Math.max(0, y2 - y1);
	}

	public void setClip(int x, int y, int w, int h) {
		// Replaces the clip rather than intersecting it; only the translation is applied.
		clipX = x + transX;
		clipY = y + transY;
		clipW = w;
		clipH = h;
	}

	public void setStrokeStyle(int style) {
		// MIDP: 0 SOLID, 1 DOTTED.
		strokeStyle = style;
	}

	public int getStrokeStyle() {
		return strokeStyle;
	}

	/** Applies clip and translation to the canvas for one draw; end() undoes them. */
	private Paint begin(Paint.Style style) {
		// Saving before clipping lets end() undo both the clip and the translation, so every
		// begin() must be paired with end().
		canvas.save();
		canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH);
		// The translation is applied after the clip, so the clip stays in canvas pixels while
		// shapes use translated coordinates.
		canvas.translate(transX, transY);
		paint.setColor(color);
		paint.setStyle(style);
		// Paint is shared between calls, so SOLID must clear the dash left by an earlier dotted
		// draw; dotted means 2 pixels on, 2 off.
		paint.setPathEffect(strokeStyle == 1 ? new DashPathEffect(new float[] { 2, 2 }, 0) : null);
		return paint;
	}

	private void end() {
		canvas.restore();
	}

	private static int anchorX(int x, int w, int anchor) {
		// HCENTER wins over RIGHT; LEFT or no horizontal flag leaves x unchanged. For example, x
		// 50 and w 20 with HCENTER give 40.
		return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int anchorY(int y, int h, int anchor) {
		// TOP, no vertical flag and BASELINE all leave y unchanged.
		return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
	}

	public void fillRect(int x, int y, int width, int height) {
		// begin() runs as an argument, before drawRect, so the canvas is already clipped and
		// translated when the rectangle is drawn.
		canvas.drawRect(x, y, x + width, y + height, begin(Paint.Style.FILL));
		end();
	}

	public void drawRect(int x, int y, int width, int height) {
		canvas.drawRect(x, y, x + width, y + height, begin(Paint.Style.STROKE));
		end();
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// MIDP arc sizes are full diameters, while Android takes corner radii, hence the halving.
		canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f, begin(Paint.Style.FILL));
		end();
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f, begin(Paint.Style.STROKE));
		end();
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.drawLine(x1, y1, x2, y2, begin(Paint.Style.STROKE));
		end();
	}

	// MIDP angles run counter-clockwise, android's clockwise.
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// For example, start 0 and arc 90 become -0 and -90, which Android sweeps
		// counter-clockwise from 3 o'clock, as MIDP does; useCenter false draws only the outline.
		canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, false, begin(Paint.Style.STROKE));
		end();
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// useCenter true fills the pie wedge back to the centre.
		canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, begin(Paint.Style.FILL));
		end();
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, begin(Paint.Style.FILL));
		end();
	}

	/** Text is measured as Font measures it: line height bottom - top, baseline at -top. */
	public void drawString(String str, int x, int y, int anchor) {
		Paint p = begin(Paint.Style.FILL);
		// The typeface and size are copied on every call because the same Paint serves all
		// drawing.
		p.setTypeface(font.getTypefacePaint().getTypeface());
		p.setTextSize(font.getTypefacePaint().getTextSize());
		Paint.FontMetricsInt fm = p.getFontMetricsInt();
		// fm.top is negative. With top -12 and bottom 4 the line height is 16, so a BOTTOM anchor
		// at y 100 gives a top of 84 and a baseline of 96.
		int baseline = (anchor & BASELINE) != 0 ? y : anchorY(y, fm.bottom - fm.top, anchor) - fm.top;
		// The width comes from Font.stringWidth, so horizontal anchoring matches what the game
		// measures.
		canvas.drawText(str, anchorX(x, font.stringWidth(str), anchor), baseline, p);
		end();
	}

	public void drawSubstring(String str, int offset, int len, int x, int y, int anchor) {
		drawString(str.substring(offset, offset + len), x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawString(new String(data, offset, length), x, y, anchor);
	}

	public void drawChar(char character, int x, int y, int anchor) {
		drawString(String.valueOf(character), x, y, anchor);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		Bitmap b = img.bitmap;
		begin(Paint.Style.FILL);
		// A null paint draws the bitmap without the current colour; begin() is still needed for
		// the clip and translation.
		canvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor), anchorY(y, b.getHeight(), anchor), null);
		end();
	}

	/** Android-specific: draws img scaled by scale, anchored by its scaled size. */
	public void drawImage(Image img, int x, int y, int anchor, float scale) {
		Bitmap b = img.bitmap;
		// The scaled size is truncated: scale 1.5 on 10 pixels gives 15.
		int w = (int) (b.getWidth() * scale), h = (int) (b.getHeight() * scale);
		x = anchorX(x, w, anchor);
		y = anchorY(y, h, anchor);
		begin(Paint.Style.FILL);
		// A null source rectangle stretches the whole bitmap into the destination.
		canvas.drawBitmap(b, null, new Rect(x, y, x + w, y + h), null);
		end();
	}

	@SuppressWarnings("deprecation")
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		begin(Paint.Style.FILL);
		canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, processAlpha, null);
		end();
	}

	/** transform is one of MIDP Sprite's TRANS_* (0 NONE ... 7 MIRROR_ROT90). */
	public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform, int x_dst, int y_dst, int anchor) {
		Matrix m = new Matrix();
		// The mirror is applied before the rotation, so the rotation acts on the mirrored region.
		if (transform == 1 || transform == 2 || transform == 4 || transform == 7)
			m.postScale(-1, 1);
		// The table is indexed by transform, so a value outside 0..7 throws
		// ArrayIndexOutOfBoundsException.
		m.postRotate(new int[] { 0, 180, 0, 180, 270, 90, 270, 90 }[transform]);
		RectF r = new RectF(0, 0, width, height);
		// mapRect yields the transformed bounds: a 20x10 region rotated by 90 becomes 10 wide and
		// 20 high, possibly with a negative left or top.
		m.mapRect(r);
		// Subtracting r.left and r.top moves the rotated box's corner onto the anchored point.
		m.postTranslate(anchorX(x_dst, (int) r.width(), anchor) - r.left, anchorY(y_dst, (int) r.height(), anchor) - r.top);
		begin(Paint.Style.FILL);
		canvas.concat(m);
		// The source region is drawn at (0,0, width, height), and the concatenated matrix then
		// places it.
		canvas.drawBitmap(src.bitmap, new Rect(x_src, y_src, x_src + width, y_src + height), new Rect(0, 0, width, height), null);
		end();
	}
}
