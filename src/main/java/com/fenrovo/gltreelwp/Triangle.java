package com.fenrovo.gltreelwp;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One leaf of TriangleParticles: a textured equilateral triangle of side size, centred on x, y, z.
 * It moves by its Dir values each frame and turns once every xRot milliseconds.
 */
public class Triangle {
	// Center
	public float x, y, z;
	// Directions
	public float xDir, yDir, zDir;
	// Milliseconds of one full turn, like Point's mod
	public float xRot;
	public boolean reverseRotation;
	public Texture texture;

	private FloatBuffer vertexBuffer;

	public Triangle(float size, int index, TriangleParticles particles) {
		float h = size * (float) Math.sqrt(3) / 2;
		float[] vertices = {
			-size / 2, -h / 3, 0,
			size / 2, -h / 3, 0,
			0, h * 2 / 3, 0 };
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}

	public void draw(GL10 gl) {
		x += xDir;
		y += yDir;
		z += zDir;

		// With xRot 1000, an uptime remainder of 250 gives 90 degrees.
		long time = SystemClock.uptimeMillis();
		float angle = 360.0f * ((float) (time % (long) xRot) / xRot);
		if (reverseRotation)
			angle = -angle;

		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		gl.glRotatef(angle, 1.0f, 1.0f, 1.0f);

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.buffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);

		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 3);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}
}
