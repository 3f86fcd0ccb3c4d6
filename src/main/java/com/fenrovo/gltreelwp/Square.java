package com.fenrovo.gltreelwp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * An untextured quad of width by height in the z = 0 plane, centred on the origin, with a colour
 * per corner. Corners run top-left, bottom-left, bottom-right, top-right. x, y and z are its
 * place, where the caller translates to, as with Plane.
 */
public class Square {
	public float x = 0, y = 0, z = 0;
	public float width, height;

	private float[] colors = new float[4 * 4];
	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;

	public Square(float width, float height) {
		this.width = width;
		this.height = height;
		float[] vertices = {
			-width / 2, height / 2, 0,
			-width / 2, -height / 2, 0,
			width / 2, -height / 2, 0,
			width / 2, height / 2, 0 };
		vertexBuffer = floatBuffer(vertices.length);
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		colorBuffer = floatBuffer(colors.length);
	}

	private static FloatBuffer floatBuffer(int floats) {
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(floats * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		return byteBuf.asFloatBuffer();
	}

	// Sets one corner's colour; it reaches GL at the next copyColorsToBuffer.
	public void changeColor(int corner, float red, float green, float blue, float alpha) {
		colors[corner * 4 + 0] = red;
		colors[corner * 4 + 1] = green;
		colors[corner * 4 + 2] = blue;
		colors[corner * 4 + 3] = alpha;
	}

	public void copyColorsToBuffer() {
		colorBuffer.position(0);
		colorBuffer.put(colors);
		colorBuffer.position(0);
	}

	public void draw(GL10 gl) {
		gl.glFrontFace(GL10.GL_CCW);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		// The corners in their order make a counter-clockwise fan of two triangles.
		gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
}
