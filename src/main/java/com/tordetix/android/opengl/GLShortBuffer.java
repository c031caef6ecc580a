/*
 * Holds shorts in a direct byte buffer in native byte order, viewed as a ShortBuffer that can be
 * passed to GL vertex pointer calls. capIndex and recyclable are stored for callers and not read
 * in this class.
 */
package com.tordetix.android.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class GLShortBuffer {
	protected ByteBuffer byteBuffer;
	protected ShortBuffer shortBuffer;
	protected int capacity, capIndex;
	protected boolean recyclable;

	public GLShortBuffer(int capacity, int capIndex) {
		this.capacity = capacity;
		this.capIndex = capIndex;
		byteBuffer = ByteBuffer.allocateDirect(capacity * 2).order(ByteOrder.nativeOrder());
		shortBuffer = byteBuffer.asShortBuffer();
		recyclable = true;
	}

	public int getCapacity() {
		return capacity;
	}

	public void reset() {
		((Buffer) shortBuffer).position(0);
	}

	public void put(short[] array, int offset, int length) {
		shortBuffer.put(array, offset, length);
	}

	public ShortBuffer getBuffer() {
		return shortBuffer;
	}

	public boolean isRecyclable() {
		return recyclable;
	}

	public void setRecyclable(boolean value) {
		recyclable = value;
	}
}
