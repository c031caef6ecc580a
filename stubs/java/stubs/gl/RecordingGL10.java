package stubs.gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the OpenGL ES 1.0 device (this machine has no EGL): a GL10 that takes every call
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

	public void glActiveTexture(int a0) {
		log("glActiveTexture", a0);
	}

	public void glAlphaFunc(int a0, float a1) {
		log("glAlphaFunc", a0, a1);
	}

	public void glAlphaFuncx(int a0, int a1) {
		log("glAlphaFuncx", a0, a1);
	}

	public void glBindTexture(int a0, int a1) {
		log("glBindTexture", a0, a1);
	}

	public void glBlendFunc(int a0, int a1) {
		log("glBlendFunc", a0, a1);
	}

	public void glClear(int a0) {
		log("glClear", a0);
	}

	public void glClearColor(float a0, float a1, float a2, float a3) {
		log("glClearColor", a0, a1, a2, a3);
	}

	public void glClearColorx(int a0, int a1, int a2, int a3) {
		log("glClearColorx", a0, a1, a2, a3);
	}

	public void glClearDepthf(float a0) {
		log("glClearDepthf", a0);
	}

	public void glClearDepthx(int a0) {
		log("glClearDepthx", a0);
	}

	public void glClearStencil(int a0) {
		log("glClearStencil", a0);
	}

	public void glClientActiveTexture(int a0) {
		log("glClientActiveTexture", a0);
	}

	public void glColor4f(float a0, float a1, float a2, float a3) {
		log("glColor4f", a0, a1, a2, a3);
	}

	public void glColor4x(int a0, int a1, int a2, int a3) {
		log("glColor4x", a0, a1, a2, a3);
	}

	public void glColorMask(boolean a0, boolean a1, boolean a2, boolean a3) {
		log("glColorMask", a0, a1, a2, a3);
	}

	public void glColorPointer(int a0, int a1, int a2, Buffer a3) {
		log("glColorPointer", a0, a1, a2, a3);
	}

	public void glCompressedTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, Buffer a7) {
		log("glCompressedTexImage2D", a0, a1, a2, a3, a4, a5, a6, a7);
	}

	public void glCompressedTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) {
		log("glCompressedTexSubImage2D", a0, a1, a2, a3, a4, a5, a6, a7, a8);
	}

	public void glCopyTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {
		log("glCopyTexImage2D", a0, a1, a2, a3, a4, a5, a6, a7);
	}

	public void glCopyTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {
		log("glCopyTexSubImage2D", a0, a1, a2, a3, a4, a5, a6, a7);
	}

	public void glCullFace(int a0) {
		log("glCullFace", a0);
	}

	public void glDeleteTextures(int a0, int[] a1, int a2) {
		log("glDeleteTextures", a0, a1, a2);
	}

	public void glDeleteTextures(int a0, IntBuffer a1) {
		log("glDeleteTextures", a0, a1);
	}

	public void glDepthFunc(int a0) {
		log("glDepthFunc", a0);
	}

	public void glDepthMask(boolean a0) {
		log("glDepthMask", a0);
	}

	public void glDepthRangef(float a0, float a1) {
		log("glDepthRangef", a0, a1);
	}

	public void glDepthRangex(int a0, int a1) {
		log("glDepthRangex", a0, a1);
	}

	public void glDisable(int a0) {
		log("glDisable", a0);
	}

	public void glDisableClientState(int a0) {
		log("glDisableClientState", a0);
	}

	public void glDrawArrays(int a0, int a1, int a2) {
		log("glDrawArrays", a0, a1, a2);
	}

	public void glDrawElements(int a0, int a1, int a2, Buffer a3) {
		log("glDrawElements", a0, a1, a2, a3);
	}

	public void glEnable(int a0) {
		log("glEnable", a0);
	}

	public void glEnableClientState(int a0) {
		log("glEnableClientState", a0);
	}

	public void glFinish() {
		log("glFinish");
	}

	public void glFlush() {
		log("glFlush");
	}

	public void glFogf(int a0, float a1) {
		log("glFogf", a0, a1);
	}

	public void glFogfv(int a0, float[] a1, int a2) {
		log("glFogfv", a0, a1, a2);
	}

	public void glFogfv(int a0, FloatBuffer a1) {
		log("glFogfv", a0, a1);
	}

	public void glFogx(int a0, int a1) {
		log("glFogx", a0, a1);
	}

	public void glFogxv(int a0, int[] a1, int a2) {
		log("glFogxv", a0, a1, a2);
	}

	public void glFogxv(int a0, IntBuffer a1) {
		log("glFogxv", a0, a1);
	}

	public void glFrontFace(int a0) {
		log("glFrontFace", a0);
	}

	public void glFrustumf(float a0, float a1, float a2, float a3, float a4, float a5) {
		log("glFrustumf", a0, a1, a2, a3, a4, a5);
	}

	public void glFrustumx(int a0, int a1, int a2, int a3, int a4, int a5) {
		log("glFrustumx", a0, a1, a2, a3, a4, a5);
	}

	public void glGenTextures(int a0, int[] a1, int a2) {
		for (int i = 0; i < a0; i++)
			a1[a2 + i] = ++lastName;
		log("glGenTextures", a0);
	}

	public void glGenTextures(int a0, IntBuffer a1) {
		for (int i = 0; i < a0; i++)
			a1.put(a1.position() + i, ++lastName);
		log("glGenTextures", a0);
	}

	public int glGetError() {
		return GL_NO_ERROR;
	}

	public void glGetIntegerv(int a0, int[] a1, int a2) {
		log("glGetIntegerv", a0, a1, a2);
	}

	public void glGetIntegerv(int a0, IntBuffer a1) {
		log("glGetIntegerv", a0, a1);
	}

	public String glGetString(int a0) {
		return "RecordingGL10";
	}

	public void glHint(int a0, int a1) {
		log("glHint", a0, a1);
	}

	public void glLightModelf(int a0, float a1) {
		log("glLightModelf", a0, a1);
	}

	public void glLightModelfv(int a0, float[] a1, int a2) {
		log("glLightModelfv", a0, a1, a2);
	}

	public void glLightModelfv(int a0, FloatBuffer a1) {
		log("glLightModelfv", a0, a1);
	}

	public void glLightModelx(int a0, int a1) {
		log("glLightModelx", a0, a1);
	}

	public void glLightModelxv(int a0, int[] a1, int a2) {
		log("glLightModelxv", a0, a1, a2);
	}

	public void glLightModelxv(int a0, IntBuffer a1) {
		log("glLightModelxv", a0, a1);
	}

	public void glLightf(int a0, int a1, float a2) {
		log("glLightf", a0, a1, a2);
	}

	public void glLightfv(int a0, int a1, float[] a2, int a3) {
		log("glLightfv", a0, a1, a2, a3);
	}

	public void glLightfv(int a0, int a1, FloatBuffer a2) {
		log("glLightfv", a0, a1, a2);
	}

	public void glLightx(int a0, int a1, int a2) {
		log("glLightx", a0, a1, a2);
	}

	public void glLightxv(int a0, int a1, int[] a2, int a3) {
		log("glLightxv", a0, a1, a2, a3);
	}

	public void glLightxv(int a0, int a1, IntBuffer a2) {
		log("glLightxv", a0, a1, a2);
	}

	public void glLineWidth(float a0) {
		log("glLineWidth", a0);
	}

	public void glLineWidthx(int a0) {
		log("glLineWidthx", a0);
	}

	public void glLoadIdentity() {
		log("glLoadIdentity");
	}

	public void glLoadMatrixf(float[] a0, int a1) {
		log("glLoadMatrixf", a0, a1);
	}

	public void glLoadMatrixf(FloatBuffer a0) {
		log("glLoadMatrixf", a0);
	}

	public void glLoadMatrixx(int[] a0, int a1) {
		log("glLoadMatrixx", a0, a1);
	}

	public void glLoadMatrixx(IntBuffer a0) {
		log("glLoadMatrixx", a0);
	}

	public void glLogicOp(int a0) {
		log("glLogicOp", a0);
	}

	public void glMaterialf(int a0, int a1, float a2) {
		log("glMaterialf", a0, a1, a2);
	}

	public void glMaterialfv(int a0, int a1, float[] a2, int a3) {
		log("glMaterialfv", a0, a1, a2, a3);
	}

	public void glMaterialfv(int a0, int a1, FloatBuffer a2) {
		log("glMaterialfv", a0, a1, a2);
	}

	public void glMaterialx(int a0, int a1, int a2) {
		log("glMaterialx", a0, a1, a2);
	}

	public void glMaterialxv(int a0, int a1, int[] a2, int a3) {
		log("glMaterialxv", a0, a1, a2, a3);
	}

	public void glMaterialxv(int a0, int a1, IntBuffer a2) {
		log("glMaterialxv", a0, a1, a2);
	}

	public void glMatrixMode(int a0) {
		log("glMatrixMode", a0);
	}

	public void glMultMatrixf(float[] a0, int a1) {
		log("glMultMatrixf", a0, a1);
	}

	public void glMultMatrixf(FloatBuffer a0) {
		log("glMultMatrixf", a0);
	}

	public void glMultMatrixx(int[] a0, int a1) {
		log("glMultMatrixx", a0, a1);
	}

	public void glMultMatrixx(IntBuffer a0) {
		log("glMultMatrixx", a0);
	}

	public void glMultiTexCoord4f(int a0, float a1, float a2, float a3, float a4) {
		log("glMultiTexCoord4f", a0, a1, a2, a3, a4);
	}

	public void glMultiTexCoord4x(int a0, int a1, int a2, int a3, int a4) {
		log("glMultiTexCoord4x", a0, a1, a2, a3, a4);
	}

	public void glNormal3f(float a0, float a1, float a2) {
		log("glNormal3f", a0, a1, a2);
	}

	public void glNormal3x(int a0, int a1, int a2) {
		log("glNormal3x", a0, a1, a2);
	}

	public void glNormalPointer(int a0, int a1, Buffer a2) {
		log("glNormalPointer", a0, a1, a2);
	}

	public void glOrthof(float a0, float a1, float a2, float a3, float a4, float a5) {
		log("glOrthof", a0, a1, a2, a3, a4, a5);
	}

	public void glOrthox(int a0, int a1, int a2, int a3, int a4, int a5) {
		log("glOrthox", a0, a1, a2, a3, a4, a5);
	}

	public void glPixelStorei(int a0, int a1) {
		log("glPixelStorei", a0, a1);
	}

	public void glPointSize(float a0) {
		log("glPointSize", a0);
	}

	public void glPointSizex(int a0) {
		log("glPointSizex", a0);
	}

	public void glPolygonOffset(float a0, float a1) {
		log("glPolygonOffset", a0, a1);
	}

	public void glPolygonOffsetx(int a0, int a1) {
		log("glPolygonOffsetx", a0, a1);
	}

	public void glPopMatrix() {
		log("glPopMatrix");
	}

	public void glPushMatrix() {
		log("glPushMatrix");
	}

	public void glReadPixels(int a0, int a1, int a2, int a3, int a4, int a5, Buffer a6) {
		log("glReadPixels", a0, a1, a2, a3, a4, a5, a6);
	}

	public void glRotatef(float a0, float a1, float a2, float a3) {
		log("glRotatef", a0, a1, a2, a3);
	}

	public void glRotatex(int a0, int a1, int a2, int a3) {
		log("glRotatex", a0, a1, a2, a3);
	}

	public void glSampleCoverage(float a0, boolean a1) {
		log("glSampleCoverage", a0, a1);
	}

	public void glSampleCoveragex(int a0, boolean a1) {
		log("glSampleCoveragex", a0, a1);
	}

	public void glScalef(float a0, float a1, float a2) {
		log("glScalef", a0, a1, a2);
	}

	public void glScalex(int a0, int a1, int a2) {
		log("glScalex", a0, a1, a2);
	}

	public void glScissor(int a0, int a1, int a2, int a3) {
		log("glScissor", a0, a1, a2, a3);
	}

	public void glShadeModel(int a0) {
		log("glShadeModel", a0);
	}

	public void glStencilFunc(int a0, int a1, int a2) {
		log("glStencilFunc", a0, a1, a2);
	}

	public void glStencilMask(int a0) {
		log("glStencilMask", a0);
	}

	public void glStencilOp(int a0, int a1, int a2) {
		log("glStencilOp", a0, a1, a2);
	}

	public void glTexCoordPointer(int a0, int a1, int a2, Buffer a3) {
		log("glTexCoordPointer", a0, a1, a2, a3);
	}

	public void glTexEnvf(int a0, int a1, float a2) {
		log("glTexEnvf", a0, a1, a2);
	}

	public void glTexEnvfv(int a0, int a1, float[] a2, int a3) {
		log("glTexEnvfv", a0, a1, a2, a3);
	}

	public void glTexEnvfv(int a0, int a1, FloatBuffer a2) {
		log("glTexEnvfv", a0, a1, a2);
	}

	public void glTexEnvx(int a0, int a1, int a2) {
		log("glTexEnvx", a0, a1, a2);
	}

	public void glTexEnvxv(int a0, int a1, int[] a2, int a3) {
		log("glTexEnvxv", a0, a1, a2, a3);
	}

	public void glTexEnvxv(int a0, int a1, IntBuffer a2) {
		log("glTexEnvxv", a0, a1, a2);
	}

	public void glTexImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) {
		log("glTexImage2D", a0, a1, a2, a3, a4, a5, a6, a7, a8);
	}

	public void glTexParameterf(int a0, int a1, float a2) {
		log("glTexParameterf", a0, a1, a2);
	}

	public void glTexParameterx(int a0, int a1, int a2) {
		log("glTexParameterx", a0, a1, a2);
	}

	public void glTexSubImage2D(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, Buffer a8) {
		log("glTexSubImage2D", a0, a1, a2, a3, a4, a5, a6, a7, a8);
	}

	public void glTranslatef(float a0, float a1, float a2) {
		log("glTranslatef", a0, a1, a2);
	}

	public void glTranslatex(int a0, int a1, int a2) {
		log("glTranslatex", a0, a1, a2);
	}

	public void glVertexPointer(int a0, int a1, int a2, Buffer a3) {
		log("glVertexPointer", a0, a1, a2, a3);
	}

	public void glViewport(int a0, int a1, int a2, int a3) {
		log("glViewport", a0, a1, a2, a3);
	}
}
