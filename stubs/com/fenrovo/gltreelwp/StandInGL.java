package com.fenrovo.gltreelwp;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for a device's OpenGL ES 1.0, for the start and the tests: Robolectric has no EGL, so
 * no GL thread ever reaches the renderer. It draws nothing. It records each call with its
 * arguments, in order, hands out texture names, answers GL_MAX_TEXTURE_SIZE, and keeps the
 * projection and modelview matrices, so glGetFloatv gives GameEngine.calculateFrustum the real
 * ones.
 */
public class StandInGL implements InvocationHandler {
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, this);
	// each call: its method name, then its arguments
	public final List<Object[]> calls = new ArrayList<Object[]>();

	private final Deque<float[]> projection = stack(), modelview = stack();
	private Deque<float[]> current = modelview;
	private int textures = 0;

	private static Deque<float[]> stack() {
		Deque<float[]> stack = new ArrayDeque<float[]>();
		float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		stack.push(m);
		return stack;
	}

	// The arguments of each call of the named method, in order.
	public List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Object[] call : calls)
			if (call[0].equals(name))
				found.add(call);
		return found;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (args == null)
			args = new Object[0];
		Object[] call = new Object[args.length + 1];
		call[0] = method.getName();
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
		float[] m = current.peek();
		switch (method.getName()) {
		case "glMatrixMode":
			current = (Integer) args[0] == GL10.GL_PROJECTION ? projection : modelview;
			break;
		case "glLoadIdentity":
			Matrix.setIdentityM(m, 0);
			break;
		case "glFrustumf":
			float[] f = new float[16];
			Matrix.frustumM(f, 0, (Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3],
					(Float) args[4], (Float) args[5]);
			Matrix.multiplyMM(m, 0, m.clone(), 0, f, 0);
			break;
		case "glTranslatef":
			Matrix.translateM(m, 0, (Float) args[0], (Float) args[1], (Float) args[2]);
			break;
		case "glRotatef":
			Matrix.rotateM(m, 0, (Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3]);
			break;
		case "glScalef":
			Matrix.scaleM(m, 0, (Float) args[0], (Float) args[1], (Float) args[2]);
			break;
		case "glPushMatrix":
			current.push(m.clone());
			break;
		case "glPopMatrix":
			current.pop();
			break;
		case "glGetFloatv":
			((FloatBuffer) args[1]).put((Integer) args[0] == GL11.GL_PROJECTION_MATRIX
					? projection.peek() : modelview.peek(), 0, 16);
			break;
		case "glGetIntegerv":
			if ((Integer) args[0] == GL10.GL_MAX_TEXTURE_SIZE)
				((IntBuffer) args[1]).put(0, 2048);
			break;
		case "glGenTextures":
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++)
				names[(Integer) args[2] + i] = ++textures;
			break;
		default:
		}
		return null;
	}
}
