/*
 * Direct, native-order buffer of 32-bit elements exposed as both an int view and a float view over
 * the same memory, so callers write int values while GL reads floats. The two views keep separate
 * positions that put and reset move together. capIndex is the GLBufferManager size class, or -1
 * for an unpooled buffer.
 */
package com.tordetix.android.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GLFloatBuffer {

	/**
	 * Buffer for GL float primitives
	 */
	
	protected int capacity;
	protected int capIndex;
	protected ByteBuffer byteBuffer;
	protected IntBuffer intBuffer;
	protected FloatBuffer floatBuffer;
	
	protected boolean recyclable;
	
	public GLFloatBuffer(int capacity, int capIndex){
		this.capacity = capacity;
		this.capIndex = capIndex;
		
		// Four bytes per element: capacity 12 allocates 48 bytes.
		byteBuffer = ByteBuffer.allocateDirect(capacity * 4).order(ByteOrder.nativeOrder());
		intBuffer = byteBuffer.asIntBuffer();
		floatBuffer = byteBuffer.asFloatBuffer();
		recyclable = true;
	}
	
	public int getCapacity(){
		return capacity;
	}
	
	public void reset(){
		intBuffer.position(0);
		floatBuffer.position(0);
	}
	
	public void put(int[] buf, int offset, int size){
		intBuffer.put(buf, offset, size);
		// Advances the float view by the same count so its position marks the end of the written
		// data.
		floatBuffer.position(floatBuffer.position() + size);
	}
	
	public FloatBuffer getBuffer(){
		return floatBuffer;
	}
	
	public boolean isRecyclable(){
		return recyclable;
	}
	
	public void setRecyclable(boolean value){
		// false stops GLBufferManager.release from pooling this buffer.
		recyclable = value;
	}
}
