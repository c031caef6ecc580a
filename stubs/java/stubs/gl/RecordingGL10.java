/*
 * Implements every GL10 entry point as a call that changes no GL state, so renderer code can run
 * without a device and its call sequence can be checked afterwards.
 */
package stubs.gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the OpenGL ES 1.0 device (this machine has no EGL): a GL10 that takes every call
 * without drawing, so the Canvas renderer's frames run under Robolectric. glGenTextures hands out
 * increasing texture names; every other call is appended to {@link #calls} as "name(args)" (buffer
 * arguments by their type; the last 10000 calls are kept), glGetError answers GL_NO_ERROR.
 */
public class RecordingGL10 implements GL10 {
	public final Deque<String> calls = new ArrayDeque<String>();
	private int lastName;

	private void log(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			sb.append(i == 0 ? "" : ", ").append(a instanceof Buffer || a instanceof int[] || a instanceof float[] ? a.getClass().getSimpleName() : a);
		}
		synchronized (calls) {
			if (calls.size() == 10000)
				calls.removeFirst();
			calls.add(sb.append(')').toString());
		}
	}

	public void glActiveTexture(int texture) {
		log("glActiveTexture", texture);
	}

	public void glAlphaFunc(int func, float ref) {
		log("glAlphaFunc", func, ref);
	}

	public void glAlphaFuncx(int func, int ref) {
		log("glAlphaFuncx", func, ref);
	}

	public void glBindTexture(int target, int texture) {
		log("glBindTexture", target, texture);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		log("glBlendFunc", sfactor, dfactor);
	}

	public void glClear(int mask) {
		log("glClear", mask);
	}

	public void glClearColor(float red, float green, float blue, float alpha) {
		log("glClearColor", red, green, blue, alpha);
	}

	public void glClearColorx(int red, int green, int blue, int alpha) {
		log("glClearColorx", red, green, blue, alpha);
	}

	public void glClearDepthf(float depth) {
		log("glClearDepthf", depth);
	}

	public void glClearDepthx(int depth) {
		log("glClearDepthx", depth);
	}

	public void glClearStencil(int s) {
		log("glClearStencil", s);
	}

	public void glClientActiveTexture(int texture) {
		log("glClientActiveTexture", texture);
	}

	public void glColor4f(float red, float green, float blue, float alpha) {
		log("glColor4f", red, green, blue, alpha);
	}

	public void glColor4x(int red, int green, int blue, int alpha) {
		log("glColor4x", red, green, blue, alpha);
	}

	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
		log("glColorMask", red, green, blue, alpha);
	}

	public void glColorPointer(int size, int type, int stride, Buffer pointer) {
		log("glColorPointer", size, type, stride, pointer);
	}

	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {
		log("glCompressedTexImage2D", target, level, internalformat, width, height, border, imageSize, data);
	}

	public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) {
		log("glCompressedTexSubImage2D", target, level, xoffset, yoffset, width, height, format, imageSize, data);
	}

	public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) {
		log("glCopyTexImage2D", target, level, internalformat, x, y, width, height, border);
	}

	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {
		log("glCopyTexSubImage2D", target, level, xoffset, yoffset, x, y, width, height);
	}

	public void glCullFace(int mode) {
		log("glCullFace", mode);
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		log("glDeleteTextures", n, textures, offset);
	}

	public void glDeleteTextures(int n, IntBuffer textures) {
		log("glDeleteTextures", n, textures);
	}

	public void glDepthFunc(int func) {
		log("glDepthFunc", func);
	}

	public void glDepthMask(boolean flag) {
		log("glDepthMask", flag);
	}

	public void glDepthRangef(float zNear, float zFar) {
		log("glDepthRangef", zNear, zFar);
	}

	public void glDepthRangex(int zNear, int zFar) {
		log("glDepthRangex", zNear, zFar);
	}

	public void glDisable(int cap) {
		log("glDisable", cap);
	}

	public void glDisableClientState(int array) {
		log("glDisableClientState", array);
	}

	public void glDrawArrays(int mode, int first, int count) {
		log("glDrawArrays", mode, first, count);
	}

	public void glDrawElements(int mode, int count, int type, Buffer indices) {
		log("glDrawElements", mode, count, type, indices);
	}

	public void glEnable(int cap) {
		log("glEnable", cap);
	}

	public void glEnableClientState(int array) {
		log("glEnableClientState", array);
	}

	public void glFinish() {
		log("glFinish");
	}

	public void glFlush() {
		log("glFlush");
	}

	public void glFogf(int pname, float param) {
		log("glFogf", pname, param);
	}

	public void glFogfv(int pname, float[] params, int offset) {
		log("glFogfv", pname, params, offset);
	}

	public void glFogfv(int pname, FloatBuffer params) {
		log("glFogfv", pname, params);
	}

	public void glFogx(int pname, int param) {
		log("glFogx", pname, param);
	}

	public void glFogxv(int pname, int[] params, int offset) {
		log("glFogxv", pname, params, offset);
	}

	public void glFogxv(int pname, IntBuffer params) {
		log("glFogxv", pname, params);
	}

	public void glFrontFace(int mode) {
		log("glFrontFace", mode);
	}

	public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
		log("glFrustumf", left, right, bottom, top, zNear, zFar);
	}

	public void glFrustumx(int left, int right, int bottom, int top, int zNear, int zFar) {
		log("glFrustumx", left, right, bottom, top, zNear, zFar);
	}

	/**
	 * Names count up from 1 for each instance, and glDeleteTextures frees nothing, so a deleted
	 * name is never handed out again. A real context may reuse deleted names. The log records only
	 * n, not the names written.
	 */
	public void glGenTextures(int n, int[] textures, int offset) {
		for (int i = 0; i < n; i++)
			textures[offset + i] = ++lastName;
		log("glGenTextures", n);
	}

	public void glGenTextures(int n, IntBuffer textures) {
		for (int i = 0; i < n; i++)
			textures.put(textures.position() + i, ++lastName);
		log("glGenTextures", n);
	}

	/**
	 * Stays GL_NO_ERROR even after a call with a bad enum or value, where a real context would
	 * record GL_INVALID_ENUM or GL_INVALID_VALUE, so error checks in the renderer never trip here.
	 */
	public int glGetError() {
		return GL_NO_ERROR;
	}

	/**
	 * Leaves params untouched, unlike a real context, which writes the queried state into them. A
	 * freshly allocated int[] therefore still reads 0 for a query such as GL_MAX_TEXTURE_SIZE.
	 */
	public void glGetIntegerv(int pname, int[] params, int offset) {
		log("glGetIntegerv", pname, params, offset);
	}

	public void glGetIntegerv(int pname, IntBuffer params) {
		log("glGetIntegerv", pname, params);
	}

	/**
	 * Gives this same string for every name, where a real context returns distinct vendor,
	 * renderer, version and extension strings. Code that parses the version or searches the
	 * extension list finds neither.
	 */
	public String glGetString(int name) {
		return "RecordingGL10";
	}

	public void glHint(int target, int mode) {
		log("glHint", target, mode);
	}

	public void glLightModelf(int pname, float param) {
		log("glLightModelf", pname, param);
	}

	public void glLightModelfv(int pname, float[] params, int offset) {
		log("glLightModelfv", pname, params, offset);
	}

	public void glLightModelfv(int pname, FloatBuffer params) {
		log("glLightModelfv", pname, params);
	}

	public void glLightModelx(int pname, int param) {
		log("glLightModelx", pname, param);
	}

	public void glLightModelxv(int pname, int[] params, int offset) {
		log("glLightModelxv", pname, params, offset);
	}

	public void glLightModelxv(int pname, IntBuffer params) {
		log("glLightModelxv", pname, params);
	}

	public void glLightf(int light, int pname, float param) {
		log("glLightf", light, pname, param);
	}

	public void glLightfv(int light, int pname, float[] params, int offset) {
		log("glLightfv", light, pname, params, offset);
	}

	public void glLightfv(int light, int pname, FloatBuffer params) {
		log("glLightfv", light, pname, params);
	}

	public void glLightx(int light, int pname, int param) {
		log("glLightx", light, pname, param);
	}

	public void glLightxv(int light, int pname, int[] params, int offset) {
		log("glLightxv", light, pname, params, offset);
	}

	public void glLightxv(int light, int pname, IntBuffer params) {
		log("glLightxv", light, pname, params);
	}

	public void glLineWidth(float width) {
		log("glLineWidth", width);
	}

	public void glLineWidthx(int width) {
		log("glLineWidthx", width);
	}

	public void glLoadIdentity() {
		log("glLoadIdentity");
	}

	public void glLoadMatrixf(float[] m, int offset) {
		log("glLoadMatrixf", m, offset);
	}

	public void glLoadMatrixf(FloatBuffer m) {
		log("glLoadMatrixf", m);
	}

	public void glLoadMatrixx(int[] m, int offset) {
		log("glLoadMatrixx", m, offset);
	}

	public void glLoadMatrixx(IntBuffer m) {
		log("glLoadMatrixx", m);
	}

	public void glLogicOp(int opcode) {
		log("glLogicOp", opcode);
	}

	public void glMaterialf(int face, int pname, float param) {
		log("glMaterialf", face, pname, param);
	}

	public void glMaterialfv(int face, int pname, float[] params, int offset) {
		log("glMaterialfv", face, pname, params, offset);
	}

	public void glMaterialfv(int face, int pname, FloatBuffer params) {
		log("glMaterialfv", face, pname, params);
	}

	public void glMaterialx(int face, int pname, int param) {
		log("glMaterialx", face, pname, param);
	}

	public void glMaterialxv(int face, int pname, int[] params, int offset) {
		log("glMaterialxv", face, pname, params, offset);
	}

	public void glMaterialxv(int face, int pname, IntBuffer params) {
		log("glMaterialxv", face, pname, params);
	}

	public void glMatrixMode(int mode) {
		log("glMatrixMode", mode);
	}

	public void glMultMatrixf(float[] m, int offset) {
		log("glMultMatrixf", m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		log("glMultMatrixf", m);
	}

	public void glMultMatrixx(int[] m, int offset) {
		log("glMultMatrixx", m, offset);
	}

	public void glMultMatrixx(IntBuffer m) {
		log("glMultMatrixx", m);
	}

	public void glMultiTexCoord4f(int target, float s, float t, float r, float q) {
		log("glMultiTexCoord4f", target, s, t, r, q);
	}

	public void glMultiTexCoord4x(int target, int s, int t, int r, int q) {
		log("glMultiTexCoord4x", target, s, t, r, q);
	}

	public void glNormal3f(float nx, float ny, float nz) {
		log("glNormal3f", nx, ny, nz);
	}

	public void glNormal3x(int nx, int ny, int nz) {
		log("glNormal3x", nx, ny, nz);
	}

	public void glNormalPointer(int type, int stride, Buffer pointer) {
		log("glNormalPointer", type, stride, pointer);
	}

	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		log("glOrthof", left, right, bottom, top, zNear, zFar);
	}

	public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) {
		log("glOrthox", left, right, bottom, top, zNear, zFar);
	}

	public void glPixelStorei(int pname, int param) {
		log("glPixelStorei", pname, param);
	}

	public void glPointSize(float size) {
		log("glPointSize", size);
	}

	public void glPointSizex(int size) {
		log("glPointSizex", size);
	}

	public void glPolygonOffset(float factor, float units) {
		log("glPolygonOffset", factor, units);
	}

	public void glPolygonOffsetx(int factor, int units) {
		log("glPolygonOffsetx", factor, units);
	}

	public void glPopMatrix() {
		log("glPopMatrix");
	}

	public void glPushMatrix() {
		log("glPushMatrix");
	}

	/**
	 * pixels is left as it was, unlike real glReadPixels, which fills it with framebuffer
	 * contents.
	 */
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
		log("glReadPixels", x, y, width, height, format, type, pixels);
	}

	public void glRotatef(float angle, float x, float y, float z) {
		log("glRotatef", angle, x, y, z);
	}

	public void glRotatex(int angle, int x, int y, int z) {
		log("glRotatex", angle, x, y, z);
	}

	public void glSampleCoverage(float value, boolean invert) {
		log("glSampleCoverage", value, invert);
	}

	public void glSampleCoveragex(int value, boolean invert) {
		log("glSampleCoveragex", value, invert);
	}

	public void glScalef(float x, float y, float z) {
		log("glScalef", x, y, z);
	}

	public void glScalex(int x, int y, int z) {
		log("glScalex", x, y, z);
	}

	public void glScissor(int x, int y, int width, int height) {
		log("glScissor", x, y, width, height);
	}

	public void glShadeModel(int mode) {
		log("glShadeModel", mode);
	}

	public void glStencilFunc(int func, int ref, int mask) {
		log("glStencilFunc", func, ref, mask);
	}

	public void glStencilMask(int mask) {
		log("glStencilMask", mask);
	}

	public void glStencilOp(int fail, int zfail, int zpass) {
		log("glStencilOp", fail, zfail, zpass);
	}

	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {
		log("glTexCoordPointer", size, type, stride, pointer);
	}

	public void glTexEnvf(int target, int pname, float param) {
		log("glTexEnvf", target, pname, param);
	}

	public void glTexEnvfv(int target, int pname, float[] params, int offset) {
		log("glTexEnvfv", target, pname, params, offset);
	}

	public void glTexEnvfv(int target, int pname, FloatBuffer params) {
		log("glTexEnvfv", target, pname, params);
	}

	public void glTexEnvx(int target, int pname, int param) {
		log("glTexEnvx", target, pname, param);
	}

	public void glTexEnvxv(int target, int pname, int[] params, int offset) {
		log("glTexEnvxv", target, pname, params, offset);
	}

	public void glTexEnvxv(int target, int pname, IntBuffer params) {
		log("glTexEnvxv", target, pname, params);
	}

	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
		log("glTexImage2D", target, level, internalformat, width, height, border, format, type, pixels);
	}

	public void glTexParameterf(int target, int pname, float param) {
		log("glTexParameterf", target, pname, param);
	}

	public void glTexParameterx(int target, int pname, int param) {
		log("glTexParameterx", target, pname, param);
	}

	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {
		log("glTexSubImage2D", target, level, xoffset, yoffset, width, height, format, type, pixels);
	}

	public void glTranslatef(float x, float y, float z) {
		log("glTranslatef", x, y, z);
	}

	public void glTranslatex(int x, int y, int z) {
		log("glTranslatex", x, y, z);
	}

	public void glVertexPointer(int size, int type, int stride, Buffer pointer) {
		log("glVertexPointer", size, type, stride, pointer);
	}

	public void glViewport(int x, int y, int width, int height) {
		log("glViewport", x, y, width, height);
	}
}
