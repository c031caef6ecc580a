/*
 * Holds image data for OpenGL ES texture uploads in one of three forms: a decoded Bitmap with its
 * compressed bytes, an int array of pixels, or a direct byte buffer of raw RGBA bytes. The
 * constructor used decides the form, and loadToHardware uploads whichever is set into the bound 2D
 * texture at an offset. load and save use one stream format: type byte 0 then the compressed
 * bytes, or 1 then width, height, byte count and raw bytes. addBorder works only on the int array
 * form.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLBitmap {

	/**
	 * High level bitmap abstract resource. Can be backed by Bitmap or by pixel buffer.
	 */
	
	protected int[] pixels;
	protected int width, height;
	protected Bitmap bitmap;
	protected byte[] rawData;
	protected ByteBuffer buffer;
	
	/**
	 * After the swap, each pixel stored low byte first, as save writes it, reads R, G, B, A.
	 */
	public GLBitmap(Bitmap bmp){
		int[] buf = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(buf, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		
		pixels = buf;
		width = bmp.getWidth();
		height = bmp.getHeight();
		
		convertARGB2ABGR();
	}
	
	/**
	 * Swaps red and blue, keeping alpha and green: 0xFF112233 becomes 0xFF332211; blue is masked
	 * before the shift, so the sign bit cannot spread.
	 */
	public void convertARGB2ABGR(){
		for (int i = pixels.length - 1; i >= 0; i--) {
			int val = pixels[i];
			int alpha = val & 0xFF000000;
			int red = val & 0xFF;
			int green = val & 0xFF00;
			int blue = (val & 0xFF0000) >> 16;
			
			val = alpha | (red << 16) | green | blue;
			pixels[i] = val;
		}
	}
	
	public GLBitmap(Bitmap bmp, byte[] rawData){
		this.bitmap = bmp;
		this.rawData = rawData;
		this.width = bmp.getWidth();
		this.height = bmp.getHeight();
	}
	
	public GLBitmap(int[] pixels, int width, int height){
		// Keeps the caller's array reference, so later changes to it show in this bitmap.
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}
	
	public GLBitmap(byte[] pixels, int width, int height) {
		buffer = ByteBuffer.allocateDirect(pixels.length);
		buffer.put(pixels);
		// Rewinds so GL and save read from the first byte.
		buffer.position(0);
		this.width = width;
		this.height = height;
	}

	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public Buffer getBuffer(){
		// The byte-buffer form takes precedence; otherwise the int array is wrapped at each call.
		if(buffer != null) return buffer;
		return IntBuffer.wrap(pixels);
	}
	
	public void loadToHardware(GL10 gl, int xOffs, int yOffs){
		if(bitmap != null){
			// The GL format follows the Bitmap config: ARGB_4444 uploads as 4_4_4_4 shorts,
			// RGB_565 as 5_6_5, other configs use GLUtils' own choice; a texture must already be
			// bound.
			if(bitmap.getConfig() == Bitmap.Config.ARGB_8888) GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffs, yOffs, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE);
			else if(bitmap.getConfig() == Bitmap.Config.ARGB_4444) GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffs, yOffs, bitmap, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4);
			else if(bitmap.getConfig() == Bitmap.Config.RGB_565) GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffs, yOffs, bitmap, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5);
			else GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffs, yOffs, bitmap);
		}else if(pixels != null)
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffs, yOffs, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		else gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, xOffs, yOffs, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
	}
	
	public void addBorder(){
		// pads the image by one pixel on every side, repeating the edge pixels
		
		if(pixels == null) throw new IllegalArgumentException();
		
		// Example: a 2x2 image becomes 4x4, and source row y lands in row y+1 starting at column
		// 1.
		int[] newBuf = new int[(width + 2) * (height + 2)];
		
		for(int y = 0; y < height; y++) System.arraycopy(pixels, y * width, newBuf, (y + 1) * (width + 2) + 1, width);
		for(int y = 1; y < height + 1; y++){
			// Copies the first and last pixel of each inner row outward into the new side columns.
			newBuf[(width + 2) * y] = newBuf[(width + 2) * y + 1];
			newBuf[(width + 2) * y + width + 1] = newBuf[(width + 2) * y + width];
		}
		// The top and bottom rows are copied after the side columns are filled, so the corners
		// repeat the corner pixels.
		System.arraycopy(newBuf, width + 2, newBuf, 0, width + 2);
		System.arraycopy(newBuf, height * (width + 2), newBuf, (height + 1) * (width + 2), width + 2);
		
		pixels = newBuf;
		width += 2;
		height += 2;
	}
	
	public static GLBitmap load(DataInputStream dis) throws IOException {
		int type = dis.read();
		
		if(type == 0){
			// compressed
			int dataSize = dis.readInt();
			byte[] data = new byte[dataSize];
			dis.readFully(data);
			
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Decodes as ARGB_8888 and keeps the compressed bytes so save can write them back
			// unchanged.
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, dataSize, op);
			return new GLBitmap(bmp, data);
		}else{
			// raw
			int width = dis.readInt();
			int height = dis.readInt();
			int dataSize = dis.readInt();

			byte[] data = new byte[dataSize];
			dis.readFully(data);
			return new GLBitmap(data, width, height);
		}
	}
	
	public void save(DataOutputStream dos) throws IOException {
		if(bitmap != null){
			dos.write(0);
			dos.writeInt(rawData.length);
			dos.write(rawData);
		}else{
			if(pixels == null && buffer == null) throw new IllegalArgumentException();
			
			dos.write(1);
			dos.writeInt(width);
			dos.writeInt(height);
			
			int dataSize = pixels != null ? pixels.length : buffer.capacity() / 4;
			// The size counts bytes, four per pixel, written low byte first, so load() can read
			// them back as a raw byte buffer; a raw image from load() writes its bytes in order.
			dos.writeInt(dataSize * 4);
			for(int p = 0; p < dataSize; p++){
				// The buffer reads big-endian by default: bytes 01 02 03 04 read as 0x01020304,
				// reversed to 0x04030201, then written low byte first as 01 02 03 04.
				int pixel = pixels != null ? pixels[p] : Integer.reverseBytes(buffer.getInt(p * 4));
				// write(int) keeps only the low 8 bits of its argument.
				dos.write(pixel);
				dos.write(pixel >> 8);
				dos.write(pixel >> 16);
				dos.write(pixel >> 24);
			}
		}
	}
}
