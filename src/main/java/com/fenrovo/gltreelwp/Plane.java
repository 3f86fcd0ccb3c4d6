/*
 * Builds a flat grid of cols by rows quads centred on the origin in the z=0 plane, indexes it as
 * two counter-clockwise triangles per cell, and, when a bitmap is given, wraps it in a Texture
 * with coordinates derived from the vertex positions. setupVertices has to run before
 * generateTextureCoordinates, because the UVs are computed from the vertices array. resize and
 * setSize rewrite the vertices and push them into the same direct vertexBuffer that draw hands to
 * GL. draw fades the plane by z between two thresholds and renders it with client arrays, and
 * compareTo orders planes by distance of x from zero.
 */
package com.fenrovo.gltreelwp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Plane implements Comparable<Plane> {
	private short[] indices;
	private FloatBuffer textureBuffer;
	public Texture texture;

	public int orientation;
	
	// Center
	public float x=0, y=0, z=0;
	// Rotation
	public float xRot, yRot, zRot;
	// Directions
	public float xDir, yDir, zDir;
	// Visibility
	public float zAlphaVisible = -Float.MAX_VALUE;	// Alpha of 1.0f
	public float zAlphaInvisible = -Float.MAX_VALUE;	// Alpha of 0.0f
	
	// Plane colorization
	public float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 0.0f;
	/**
	 * While this is false, draw ignores red, green, blue and alpha; alpha starts at 0, so any
	 * setColor call must supply a real alpha.
	 */
	public boolean useColor = false;

	public Plane(GL10 gl, Bitmap bitmap, float width, float height, int cols, int
			rows, boolean doubletextrow) {
		// Size and grid counts are stored first because setupVertices reads them from the fields.
		this.width = width;
		this.height = height;
		this.cols = cols;
		this.rows = rows;
		
		setupVertices();
		if(bitmap!=null) {
			// The UVs are normalised vertex positions, so this call must come after setupVertices
			// has filled vertices.
			float[] texCoords = generateTextureCoordinates(doubletextrow);
			texture = new Texture(gl, bitmap);
			texture.setTextureCoordinates(texCoords);
		}
		
		// Setup vertex buffer
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
		// Native byte order and a direct buffer are what the gl*Pointer calls read; the buffer
		// holds 4 bytes per float and is rewound so GL reads from the first vertex.
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexByteBuffer.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		// Setup index buffer
		ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
		indexByteBuffer.order(ByteOrder.nativeOrder());
		indexBuffer = indexByteBuffer.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}

	public Plane(GL10 gl, Bitmap bitmap, float width, float height, int cols,
			int rows) {
		// Defaults to true, so the vertical texture coordinates are flipped.
		this(gl, bitmap, width, height, cols, rows, true);
	}

	
	public void setColor(int color) {
		// Each 0-255 channel is scaled to 0-1; for example 0x80FF0000 gives red 1, green 0, blue 0
		// and alpha 128/255, about 0.502.
		setColor(Color.red(color)/255.0f, Color.green(color)/255.0f, Color.blue(color)/255.0f, Color.alpha(color)/255.0f);
	}

	// Set plane color
	public void setColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.useColor = true;
	}

	
	// Set vertices and indicies
	public float[] vertices;
	public float width;
	public float height;
	public int cols, rows;
	/**
	 * Lays out (cols+1)*(rows+1) vertices row by row from the bottom-left corner. For cols=2 and
	 * rows=1 that gives 6 vertices (18 floats) and 12 indices. Indices are cast to short and drawn
	 * as GL_UNSIGNED_SHORT, so the vertex count has to stay within 65536.
	 */
	public void setupVertices() {
		vertices = new float[(cols+1)*(rows+1)*3];
		indices = new short[cols * rows * 6];

		float currentX = -(width/2);
		float currentY = -(height/2);
		float xIncrement = width/cols;
		float yIncrement = height/rows;
		int vertexIdx, indexIdx;
		vertexIdx = indexIdx = 0;
		// isStep moves from a vertex to the one directly above it in the next row, and crossStep
		// to the one diagonally up and to the right.
		short isStep = (short)(cols+1);
		short crossStep = (short)(cols+2);
		for(int rowIdx=0; rowIdx<rows+1; ++rowIdx) {
			for(int colIdx=0; colIdx<cols+1; ++colIdx) {
				
				//  0,0  0,1  0,2
				//  1,0  1,1
				//
				// A  D  B  A
				// C     C  D
				//
				
				vertices[vertexIdx++] = currentX + colIdx*xIncrement;
				vertices[vertexIdx++] = currentY + rowIdx*yIncrement;
				vertices[vertexIdx++] = 0.0f;	// z
				
				int origIdx = (cols+1)*rowIdx+colIdx;
				
				// Only vertices that have a cell above and to their right start a cell, so the
				// last column and the last row add no indices.
				if(rowIdx<rows && colIdx<cols) {
					// For cell 0 with cols=2 this gives triangles (0,1,3) and (1,4,3). Going right
					// and then up-left is counter-clockwise, which matches glFrontFace(GL_CCW) in
					// draw.
					indices[indexIdx++] = (short)origIdx;				// A
					indices[indexIdx++] = (short)(origIdx+1);			// B
					indices[indexIdx++] = (short)(origIdx+isStep);		// C
					indices[indexIdx++] = (short)(origIdx+1);				// B
					indices[indexIdx++] = (short)(origIdx+crossStep);	// D
					indices[indexIdx++] = (short)(origIdx+crossStep-1);	// C
				}
			}	
		}
		
	}
	
	// UV
	public float[] generateTextureCoordinates(boolean doubletextrow) {
		float[] tmpTextureCoordinates = new float[(this.cols+1)*(this.rows+1)*2];				// Scratch array
		float[] textureCoordinates = new float[(this.cols+1)*(this.rows+1)*2];					// Final array
		
		// First pass puts vertices into scratch texture coords array
		for(int vertexIdx=0; vertexIdx<this.vertices.length/3; ++vertexIdx) {
			float tx = (this.vertices[(vertexIdx * 3) + 0] + this.width/2.0f) / this.width;
			float ty = (this.vertices[(vertexIdx * 3) + 1] + this.height/2.0f) / this.height;
			tmpTextureCoordinates[(vertexIdx * 2) + 0] = tx;
			tmpTextureCoordinates[(vertexIdx * 2) + 1] = ty;
			
			textureCoordinates[(vertexIdx * 2) + 0] = tmpTextureCoordinates[(vertexIdx * 2) + 0];
			textureCoordinates[(vertexIdx * 2) + 1] = tmpTextureCoordinates[(vertexIdx * 2) + 1];
		}

		// Flip the vertical texture coordinates
		if(doubletextrow) {
			// Vertex k takes the v of vertex N-1-k, which lies in row rows-r, so each v becomes
			// 1-v. With cols=2 and rows=1, vertex 0 gets 1 from vertex 5, and vertex 3 gets 0 from
			// vertex 2.
			for(int idx=1; idx<tmpTextureCoordinates.length; idx+=2) {
				textureCoordinates[idx] = tmpTextureCoordinates[tmpTextureCoordinates.length-idx];
			}
		}


		return textureCoordinates;
	}
	
	// Scale the current size
	public void resize(float widthMod, float heightMod) {
		// Scales the current coordinates in place, so repeated calls compound. UVs and indices
		// stay valid because the UVs are normalised and the indices depend only on cols and rows.
		this.width *= widthMod;
		this.height *= heightMod;
		for(int i=0; i<vertices.length; i+=3) {
			vertices[i + 0] *= widthMod;
			vertices[i + 1] *= heightMod;
		}
		copyVerticesToBuffer();
		
		Log.d("twintrees", "resize to: " + this.width + "x" + this.height);
	}

	// Set an absolute size
	public void setSize(float width, float height) {
		Log.d("twintrees", "setSize: " + width + "x" + height);
		
		this.width = width;
		this.height = height;
		
		// Set vertices
		setupVertices();
		
		// cols and rows are unchanged, so the rebuilt array fits the existing buffer. The
		// regenerated indices are identical, so indexBuffer needs no refill.
		copyVerticesToBuffer();
	}

	
	public void copyVerticesToBuffer() {
		vertexBuffer.position(0);
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}
	
	
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	
	// This is where the plane is actually drawn (to appear on the screen)
	public void draw(GL10 gl) {
		
		// Linear fade between the thresholds. For example, with invisible -10 and visible -5, a z
		// of -7.5 gives (2.5)/(5) = 0.5.
		float alphaModZ = 1.0f;
		
		// Handle visible/invisible Z as a pseudo-fade
		if(z<=zAlphaInvisible)
			alphaModZ = 0.0f;
		else if(z>=zAlphaVisible)
			alphaModZ = 1.0f;
		else
			alphaModZ = (z-zAlphaInvisible)/(zAlphaVisible-zAlphaInvisible);
		
		if(useColor) {
			// The colour channels are multiplied by alpha and by the fade, so the colour reaches
			// GL already premultiplied.
			gl.glColor4f(red*alpha*alphaModZ, green*alpha*alphaModZ, blue*alpha*alphaModZ, alpha*alphaModZ);
		}
		else
			gl.glColor4f(1.0f*alphaModZ, 1.0f*alphaModZ, 1.0f*alphaModZ, 1.0f*alphaModZ);

		
		gl.glFrontFace(GL10.GL_CCW);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// This reads texture, so a plane built without a bitmap needs texture assigned before it
		// is drawn.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.buffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		
		gl.glEnable(GL10.GL_ALPHA_TEST);
		
		
		// Draw the vertices as triangles, based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		// Disable the client state 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
	}

	@Override
	public int compareTo(Plane another) {
		// Equal |x| returns 0, so planes at x and -x count as equal.
		if(Math.abs(this.x)<Math.abs(another.x))
			return -1;
		else if(Math.abs(this.x)>Math.abs(another.x))
			return 1;
		else
			return 0;
	}
}
