/*
 * Renders glyphs of one typeface and size on demand into a single OpenGL texture atlas and draws
 * strings from it. A missing character is drawn by addChar into a small bitmap and queued. bind
 * later uploads it with texSubImage2D. Its atlas region is registered in the wrapper, and that
 * area index is stored in charIndices. Each string is turned into batched GLPaint geometry once
 * and kept in a most-recently-used ring plus a lookup map, so repeated draws only translate and
 * scale. When the atlas fills, every glyph index, queued upload, wrapper area and cached string is
 * discarded, and filling starts again from the top-left.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLFontTexture extends GLTexture
{
	protected GLTextureWrapper wrapper;
	
	protected Typeface typeface;
	protected int fontSize;
	protected Paint fontPaint;
	protected int lineHeight;
	protected int baseline;
	
	/**
	 * Maps each UTF-16 char value to its wrapper area index, or to -1 when the glyph is not in the
	 * atlas; it is read back masked with 0xFFFF, as unsigned.
	 */
	protected short[] charIndices;
	/**
	 * Pen position for the next glyph in the atlas: glyphs fill a row left to right, and each row
	 * is lineHeight tall.
	 */
	protected int currentX, currentY;
	/**
	 * Three parallel lists sharing one index per glyph, filled by addChar and drained by bind;
	 * every access holds the pendingBitmap lock.
	 */
	protected List<Bitmap> pendingBitmap = new ArrayList<Bitmap>();
	protected List<Integer> pendingBitmapX = new ArrayList<Integer>();
	protected List<Integer> pendingBitmapY = new ArrayList<Integer>();
	
	/*
	 * 用于缓存重复绘制的文字
	 */
	protected static class DrawTextBufferNode
	{
		public GLPaint.AtomicPaint paint;
		public GLPaint.AtomicPaint backgroundPaint;
		public String str;
		/**
		 * Position the geometry was built at; each draw translates by the difference between this
		 * and the requested position.
		 */
		public int refx, refy;
		public DrawTextBufferNode prev, next;
		/**
		 * GLGraphics.tick of the last draw; a node idle for more than five ticks can be evicted.
		 */
		public int lastDrawTick;
	}
	
	protected transient Canvas canvas = new Canvas();
	/**
	 * Most recently used node of a circular doubly linked list, whose prev is the least recently
	 * used one; null when the cache is empty.
	 */
	protected DrawTextBufferNode bufferHead = null;
	protected HashMap<String, DrawTextBufferNode> bufferSearchTable = new HashMap<String, GLFontTexture.DrawTextBufferNode>();
	
	public GLFontTexture(Typeface tf, int _fontSize, int w, int h) 
	{
		width = w;
		height = h;
		loaded = false;
		
		typeface = tf;
		fontSize = _fontSize;
		fontPaint = new Paint();
		fontPaint.setTypeface(tf);
		fontPaint.setAntiAlias(true);
		fontPaint.setColor(0xFFFFFFFF);
		fontPaint.setTextSize(_fontSize);
		
		Paint.FontMetricsInt fontMetric = fontPaint.getFontMetricsInt();
		// Line height spans the font metrics from top to bottom; baseline is the distance down
		// from top, because top is negative.
		lineHeight = fontMetric.bottom - fontMetric.top;
		baseline = -fontMetric.top;
		currentX = 0;
		currentY = 0;
		
		charIndices = new short[65536];
		Arrays.fill(charIndices, (short) -1);
		
		wrapper = new GLTextureWrapper(this, 100);
	}
	
	public boolean isFont(Typeface tf, int _fontSize)
	{
		return typeface == tf && fontSize == _fontSize;
	}

	protected void clearBuffer()
	{
		if(bufferHead != null)
		{
			DrawTextBufferNode ptr = bufferHead;
			// Walks the ring once from the head, freeing both the text and the outline buffers of
			// each node.
			do
			{
				GLBufferManager.release(ptr.paint.texturePointer);
				GLBufferManager.release(ptr.paint.vertexPointer);
				if(ptr.backgroundPaint != null)
				{
					GLBufferManager.release(ptr.backgroundPaint.texturePointer);
					GLBufferManager.release(ptr.backgroundPaint.vertexPointer);
				}
				ptr = ptr.next;
			}
			while(ptr != bufferHead);
			
			bufferHead = null;
			
			bufferSearchTable.clear();
		}
	}
	
	@Override
	public void destroy(GL10 gl) 
	{
		// The texture is deleted only if it was created, but the string cache is released either
		// way.
		if(loaded && gl != null)
		{
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDeleteTextures(1, new int[] {textureID}, 0);
			loaded = false;
			GLTextureManager.textureCounter --;
		}
		
		clearBuffer();
	}

	@Override
	public void bind(GL10 gl) 
	{
		if(!loaded)
		{
			int[] tmp = new int[1];
			gl.glGenTextures(1, tmp, 0);
			textureID = tmp[0];
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// Allocates the full atlas with no pixel data; glyphs arrive later as sub-images.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA,
		                          GL10.GL_UNSIGNED_BYTE, null);
			
			loaded = true;
			GLTextureManager.textureCounter ++;
		}
		else
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
		}
		
		// Uploads queued glyphs into the texture just bound, at the positions addChar gave them,
		// then empties the queue so each glyph is uploaded once.
		synchronized (pendingBitmap) 
		{
			if(pendingBitmap.size() > 0)
			{
				for(int i = 0; i < pendingBitmap.size(); i ++)
				{
					Bitmap newImg = pendingBitmap.get(i);
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, pendingBitmapX.get(i), pendingBitmapY.get(i), newImg);
				}
				pendingBitmap.clear();
				pendingBitmapX.clear();
				pendingBitmapY.clear();
			}
		}
	}
	
	protected boolean addChar(char c)
	{
		String str = c + "";
		int strw = (int) fontPaint.measureText(str);
		// Wraps to the next row when the glyph would cross the right edge, then checks that the
		// row fits vertically.
		if(currentX + strw > width)
		{
			currentX = 0;
			currentY += lineHeight;
		}
		// Full atlas: every stored index, queued upload and wrapper area is dropped. Cached
		// strings go too, since their geometry points at the old areas. The glyph is not added,
		// and the caller retries.
		if(currentY + lineHeight > height)
		{
			//如果空间不足
			currentX = 0;
			currentY = 0;
			Arrays.fill(charIndices, (short) -1);
			
			synchronized (pendingBitmap) 
			{
				pendingBitmap.clear();
				pendingBitmapX.clear();
				pendingBitmapY.clear();
			}
			
			wrapper.clear();
			
			clearBuffer();
			
			return false;
		}
		else
		{
			// Renders the glyph alone into a bitmap strw wide and lineHeight tall, with its
			// baseline at y = baseline.
			Bitmap newImg = Bitmap.createBitmap(strw, lineHeight, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(newImg);
			canvas.drawText(str, 0, baseline, fontPaint);
			
			synchronized (pendingBitmap) 
			{
				pendingBitmap.add(newImg);
				pendingBitmapX.add(currentX);
				pendingBitmapY.add(currentY);
			}
			
			// Maps the char to a new wrapper area covering its place in the atlas.
			charIndices[c & 0xFFFF] = (short)wrapper.defineArea(currentX, currentY, strw, lineHeight);
			
			
			currentX += strw;
			
			return true;
		}
	}
	
	//要求把fontSize缩放到目标大小
	public int getFontHeight(int fontSize)
	{
		// Scales from the atlas size, dividing after the multiply; for example lineHeight 19, a
		// request of 32 and an atlas size of 16 give 38.
		return lineHeight * fontSize / this.fontSize;
	}
	
	public int stringWidth(String str, int fontSize) 
	{
		return ((int) fontPaint.measureText(str)) * fontSize / this.fontSize;
	}
	
	public void draw3DString(GLGraphics gl, String str, int x, int y, int color, int bkColor, int fontSize)
	{
		if(str == null || str.length() == 0)
		{
			return;
		}
		
		// Shifts the text by one pixel, so its outline, which reaches one pixel up and left,
		// starts at the given position.
		x ++;
		y ++;
		
		// The outline is drawn first in bkColor, then the text on top.
		DrawTextBufferNode node = getBufferedStringPaint(str, x, y, true);
		if(fontSize == this.fontSize)
		{
			gl.translate(x - node.refx, y - node.refy);
			gl.drawBatch(node.backgroundPaint, bkColor);
			gl.drawBatch(node.paint, color);
			gl.translate(node.refx - x, node.refy - y);
		}
		else
		{
			float oldScale = gl.getScale();
			float newScale = (float)fontSize / this.fontSize;
			// Offsets by refx*newScale so the scaled geometry built at refx lands on x: refx 100,
			// x 40 and scale 1.5 give a shift of -110, and 150 - 110 = 40.
			gl.translate(x - node.refx * newScale, y - node.refy * newScale);
			gl.setScale(newScale * oldScale);
			gl.drawBatch(node.backgroundPaint, bkColor);
			gl.drawBatch(node.paint, color);
			// Restores scale, then translation, leaving the caller's transform as it was.
			gl.setScale(oldScale);
			gl.translate(-x + node.refx * newScale, -y + node.refy * newScale);
		}
	}
	
	public void drawString(GLGraphics gl, String str, int x, int y, int color, int fontSize)
	{	
		if(str == null || str.length() == 0)
		{
			return;
		}
		
		DrawTextBufferNode node = getBufferedStringPaint(str, x, y, false);
		if(fontSize == this.fontSize)
		{
			gl.translate(x - node.refx, y - node.refy);
			gl.drawBatch(node.paint, color);
			gl.translate(node.refx - x, node.refy - y);
		}
		else
		{
			float oldScale = gl.getScale();
			float newScale = (float)fontSize / this.fontSize;
			gl.translate(x - node.refx * newScale, y - node.refy * newScale);
			gl.setScale(newScale * oldScale);
			gl.drawBatch(node.paint, color);
			gl.setScale(oldScale);
			gl.translate(-x + node.refx * newScale, -y + node.refy * newScale);
		}
	}
	
	protected DrawTextBufferNode getBufferedStringPaint(String str, int x, int y, boolean back)
	{
		DrawTextBufferNode ret;
		// The cache is keyed by the text only, so the same string at another position reuses the
		// node.
		if((ret = bufferSearchTable.get(str)) != null)
		{
			//把这个字符串从链表头端放到链表头
			ret.lastDrawTick = GLGraphics.tick;
			if(ret != bufferHead)
			{
				// Splices the node out and back in just before the old head, at the ring's end,
				// then makes it the head.
				ret.next.prev = ret.prev;
				ret.prev.next = ret.next;
				ret.prev = bufferHead.prev;
				ret.next = bufferHead;
				ret.prev.next = ret;
				bufferHead.prev = ret;
				
				bufferHead = ret;
			}
			
			if(back)
			{
				// A node first made by drawString gets its outline built here, on its first
				// outlined draw.
				if(ret.backgroundPaint == null)
				{
					createBackground(ret);
				}
			}
			
			return ret;
		}
		else
		{
			//得到字符串中所有的字符
			int len = str.length();
			// Sized for one quad per character.
			GLPaint p = new GLPaint(0, 0, 1, null, len);
			int xx = x;
			boolean restarted = false;
			for(int i = 0; i < len; i ++)
			{
				//检查字符索引
				int c = str.charAt(i) & 0xFFFF;
				if(charIndices[c] == -1)
				{
					if(!addChar((char) c))
					{
						// The atlas was just wiped, so every index read so far is gone; setting i
						// to -1 restarts the scan so each character is added again to the emptied
						// atlas, with the glyphs drawn so far and the pen reset. If it runs full
						// again, the string holds more glyphs than the atlas: the scan goes on from
						// this character at its pen, and the glyphs before it are not drawn.
						p.clear();
						if(!restarted)
						{
							restarted = true;
							xx = x;
							i = -1;
						}
						else
						{
							i --;
						}
						continue;
					}
				}
				
				//添加绘制
				int index = (charIndices[c] & 0x0000FFFF);
				p.addDraw(wrapper, index, 0, xx, y, 0xFFFFFFFF);
				// Advances the pen by the width registered for the glyph's area.
				xx += (wrapper.getAreaWidth(index));
			}
			p.endDraw();
			DrawTextBufferNode newNode = new DrawTextBufferNode();
			newNode.str = str;
			newNode.refx = x;
			newNode.refy = y;
			newNode.paint = p.atomics.get(0);
			newNode.lastDrawTick = GLGraphics.tick;
			bufferSearchTable.put(str, newNode);
			if(bufferHead == null)
			{
				newNode.next = newNode;
				newNode.prev = newNode;
				bufferHead = newNode;
			}
			else
			{
				newNode.prev = bufferHead.prev;
				newNode.next = bufferHead;
				newNode.prev.next = newNode;
				bufferHead.prev = newNode;
				
				bufferHead = newNode;
				
				// After insertion, head.prev is the least recently used node. At most one node is
				// evicted per miss, and only if it was not drawn in the last five ticks; its GL
				// buffers are then freed.
				if(bufferHead.prev.lastDrawTick < GLGraphics.tick - 5)
				{
					DrawTextBufferNode remove = bufferHead.prev;
					bufferSearchTable.remove(remove.str);
					remove.prev.next = bufferHead;
					bufferHead.prev = remove.prev;
					GLBufferManager.release(remove.paint.texturePointer);
					GLBufferManager.release(remove.paint.vertexPointer);
					if(remove.backgroundPaint != null)
					{
						GLBufferManager.release(remove.backgroundPaint.texturePointer);
						GLBufferManager.release(remove.backgroundPaint.vertexPointer);
					}
				}
			}
			
			if(back)
			{
				createBackground(newNode);
			}
			
			return newNode;
		}
	}
	
	protected void createBackground(DrawTextBufferNode node)
	{
		int len = node.str.length();
		// Eight quads per character, one at each one-pixel offset around the glyph, which together
		// form the outline.
		GLPaint p = new GLPaint(0, 0, 1, null, len * 8);
		// Starts from the same reference point as the text geometry, so both share one
		// translation.
		int x = node.refx;
		int y = node.refy;
		for(int i = 0; i < len; i ++)
		{
			//检查字符索引
			int c = node.str.charAt(i) & 0xFFFF;
			if(charIndices[c] == -1)
			{
				// Only a string with more glyphs than the atlas leaves some out of it (see
				// getBufferedStringPaint); they get no outline either.
				x += (int) fontPaint.measureText(node.str, i, i + 1);
				continue;
			}

			//添加绘制
			int index = (charIndices[c] & 0x0000FFFF);
			p.addDraw(wrapper, index, 0, x - 1, y - 1, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x, y - 1, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x + 1, y - 1, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x - 1, y, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x + 1, y, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x - 1, y + 1, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x, y + 1, 0xFFFFFFFF);
			p.addDraw(wrapper, index, 0, x + 1, y + 1, 0xFFFFFFFF);
			x += (wrapper.getAreaWidth(index));
		}
		p.endDraw();
		
		node.backgroundPaint = p.atomics.get(0);
	}
}
