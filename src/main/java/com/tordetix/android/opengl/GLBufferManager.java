/*
 * Pools GLFloatBuffer and GLShortBuffer objects in eleven size classes from 12 to 12288 elements,
 * each twice the last. An alloc call rounds the requested capacity up to the smallest class that
 * fits and reuses a pooled buffer of that class when one exists; larger requests get an unpooled
 * buffer with class index -1. release resets a buffer and returns it to its class list unless it
 * is marked non-recyclable or unpooled; the lists are plain ArrayLists with no locking.
 */
package com.tordetix.android.opengl;

import java.util.List;

public class GLBufferManager {

	/**
	 * Cache of GLBuffers, grouped by capacity.
	 */
	
	protected static int[] sizes = new int[]{
		12, 24, 48, 96, 192, 384, 768, 1536, 3072, 6144, 12288
	};
	
	protected static java.util.List<GLFloatBuffer>[] floatBufferCache = new java.util.List[sizes.length]; 
	protected static java.util.List<GLShortBuffer>[] shortBufferCache = new java.util.List[sizes.length];
	
	static {
		for(int c = 0; c < sizes.length; c++){
			floatBufferCache[c] = new java.util.ArrayList<GLFloatBuffer>();
			shortBufferCache[c] = new java.util.ArrayList<GLShortBuffer>();
		}
	}
	
	protected static int getCapIndex(int capacity){
		// Narrows the search to one group of three: for 100, bounds 3..6, sizes[3]=96 is too small
		// and sizes[4]=192 gives 4; above 12288 the loop finds nothing and returns -1.
		int lowerBound = 0, upperBound = sizes.length;
		
		if(capacity <= 384){
			if(capacity <= 48) upperBound = 3;
			else {
				lowerBound = 3;
				upperBound = 6;
			}
		}else{
			if(capacity <= 3072){
				lowerBound = 6;
				upperBound = 9;
			}else{
				lowerBound = 9;
			}
		}
		
		for(int c = lowerBound; c < upperBound; c++){
			if(sizes[c] >= capacity) return c;
		}
		return -1;
	}
	
	public static GLFloatBuffer allocFloatBuffer(int capacity){
		int ind = getCapIndex(capacity);		
		GLFloatBuffer buf;	
		
		if(ind == -1){
			// Sized exactly to the request and never pooled.
			buf = new GLFloatBuffer(capacity, -1);
		}else{	
			List<GLFloatBuffer> list = floatBufferCache[ind];
			if(list.size() > 0){ 
				// Takes from the end, the cheapest ArrayList removal; the buffer may be larger
				// than requested.
				buf = list.remove(list.size() - 1);
			}else{
				buf = new GLFloatBuffer(sizes[ind], ind);
			}
		}
		
		return buf;
	}
	
	public static GLShortBuffer allocShortBuffer(int capacity){
		int ind = getCapIndex(capacity);		
		GLShortBuffer buf;	
		
		if(ind == -1){
			buf = new GLShortBuffer(capacity, -1);
		}else{	
			List<GLShortBuffer> list = shortBufferCache[ind];
			if(list.size() > 0){ 
				buf = list.remove(list.size() - 1);
			}else{
				buf = new GLShortBuffer(sizes[ind], ind);
			}
		}
		
		return buf;
	}
	
	public static void release(GLFloatBuffer buf){
		if(!(buf.isRecyclable())) return;
		
		int capIndex = buf.capIndex;
		// Unpooled buffers are dropped, leaving them to the garbage collector.
		if(capIndex == -1) return;
		
		// Rewinds before pooling so the next user writes from the start.
		buf.reset();
		floatBufferCache[capIndex].add(buf);
	}
	
	public static void release(GLShortBuffer buf){
		if(!(buf.isRecyclable())) return;
		
		int capIndex = buf.capIndex;
		if(capIndex == -1) return;
		
		buf.reset();
		shortBufferCache[capIndex].add(buf);
	}
}
