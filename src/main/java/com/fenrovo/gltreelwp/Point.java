package com.fenrovo.gltreelwp;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

// A point consisting of four 3D points
public class Point {
	  
	// Point center
	public float x=0.0f, y=0.0f, z=1.0f;
	// Directions
	public float xDir=0.1f, yDir=0.13f, zDir=0.0f;
	
	// Point colorization
	public float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 0.0f;
	public FloatBuffer colorBuffer;
	public float colors[];
	public long mod = 4000;
	
	/**
	 * The vertices and indices field initializers run before this body, though declared below it.
	 */
	public Point() {
		
		// Buffers to be passed to gl*Pointer() functions
		// must be direct, i.e., they must be placed on the
		// native heap where the garbage collector cannot
		// move them.
		//
		// Buffers with multi-byte datatypes (e.g., short, int, float)
		// must have their byte order set to native order

		ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		vertexBuffer = byteBuf.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
		
		byteBuf = ByteBuffer.allocateDirect(indices.length * 2);
		byteBuf.order(ByteOrder.nativeOrder());
		indexBuffer = byteBuf.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}
	
	// Set point color; the first vertex is always yellow
	public void setColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		// Vertex alpha is fixed at 1.0; the alpha argument is only stored. Each call allocates a
		// new direct buffer, and draw needs at least one call, as colorBuffer starts null.
		colors = new float[]{
			1.0f, 1.0f, 0.0f, 1.0f,
			red, green, blue, 1.0f,
			red, green, blue, 1.0f,
			red, green, blue, 1.0f};

		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);
	}

	// Point triangles
	private float [] vertices = {
		-0.0f, 1.0f, 0.0f,
		-1.0f, -1.0f, 1.0f,
		1.0f, -1.0f, 1.0f,
		0.0f, -1.0f, -1.0f
	};
	
	// Triangle bounds
	private short [] indices = {
		0, 1, 2,
		0, 1, 3,
		0, 2, 3,
		1, 2, 3
	};
	
	// Vertex buffer
	private FloatBuffer   vertexBuffer;
	
	// Index buffer
	private ShortBuffer indexBuffer;
    
	// This is where the point is actually drawn (to appear on the screen)
	public void draw(GL10 gl) {
		
		// Moves along z by zDir per frame and jumps back to -300 once z is above -4. The initial z
		// of 1.0 is above -4, so the first draw puts it at -300.
		z += zDir;
		if(z>-4.0f)
			z = -300.0f;
		
		gl.glFrontFace(GL10.GL_CCW);

		// Back-face culling applies to this draw only and is disabled again at the end.
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);

		
		// Enabled the vertices buffer for writing and to be used during rendering
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Points to the vertices buffer
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

		// Reset the matrix
		gl.glLoadIdentity();
		
		// Translate the shape (x, y, z)
		gl.glTranslatef(x, y, z);
		
		// One full turn every mod milliseconds: with mod 4000, an uptime remainder of 1000 gives
		// 90 degrees.
		long time = SystemClock.uptimeMillis();
		float angle = (360.0f)*((float)(time%mod) / (float)mod);	// 0 to 359.99
		
		// Rotate the face (around its axis).
	    gl.glRotatef(angle, 1.0f, 1.0f, 1.0f);


		// Draw the vertices as triangles, based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		// Disable the client state
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	public void old_draw(GL10 gl) {
		gl.glColor4f(red, green, blue, alpha);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		float angle = (360.0f/4000.0f)*((int)(SystemClock.uptimeMillis()%4000L));	// 0 to 359.99
				
		// Translate (move) the center
		gl.glTranslatef(x, y, z);

		// Rotate the face (around its axis).
	    gl.glRotatef(angle, 1.0f, 1.0f, 1.0f);

		// Draw the vertices as triangles, based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	}
}
