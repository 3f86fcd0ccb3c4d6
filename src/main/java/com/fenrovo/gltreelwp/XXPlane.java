/*
 * Builds a flat grid mesh of cols by rows cells, centred on the origin in the z = 0 plane, and
 * draws it as indexed textured triangles with an optional premultiplied tint. The constructor
 * fills the vertex and index arrays, derives texture coordinates from the vertex positions when a
 * bitmap is given, and copies everything into native-order direct buffers that draw hands to GL.
 * setSize and resize change the vertices and re-copy them into the existing buffer, whose capacity
 * is fixed at construction, so cols and rows must not grow afterwards. compareTo orders planes by
 * the absolute value of x.
 */
package com.fenrovo.gltreelwp;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class XXPlane implements Comparable<XXPlane>{
	private FloatBuffer vertexBuffer;
	public float[] vertices;
	
	private ShortBuffer indexBuffer;
	private short[] indices;
	
	private FloatBuffer textureBuffer;
	public Texture texture;
	
	public float x = 0, y = 0, z = 0;
	
	public float xRot, yRot, zRot;
	public float xDir, yDir, zDir;
	
	public float red = 1, green = 1, blue = 1, alpha = 0;
	public boolean useColor = false;
	
	public float width, height;
	public int cols, rows;
	
	public XXPlane(GL10 gl, Bitmap texbmp, float width, float height, int cols, int rows) {
		this.width = width;
		this.height = height;
		this.cols = cols;
		this.rows = rows;
		
		//generate vertices and indexes
		setupVertices();
		
		//generate textureCoordinates and create Texture
		if(texbmp != null) {
			float[] texcoords = generateTextureCoordinates();
			texture = new Texture(gl, texbmp);
			texture.setTextureCoordinates(texcoords);
		}
		
		//vertices in vertexBuffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4); 
		// GL reads the raw bytes, so the buffer must use the platform's byte order.
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);

		//indices in indexBuffer
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}
	
	public void setColor(float r, float g, float b, float a) {
		// Colour is premultiplied by alpha, e.g. r = 1 and a = 0.5 store red = 0.5.
		red = r * a;
		green = g * a;
		blue = b * a;
		alpha = a;
		useColor = true;
	}
	

	public void setupVertices() {
		// vertices
		vertices = new float[3 * ((cols + 1) * (rows + 1))];
		// indices
		indices = new short[6 * (cols * rows)];
		
		// Despite the name, this holds the negative half width, the left edge where x starts.
		float halfWidth = width / -2.0f;
		float halfHeight = height / -2.0f;
		float deltaWidth = width / (float)cols;
	    float deltaHeight = height / (float)rows;
	    
	    int vi = 0;
	    int ir = 0;
	    
	    short scols = (short)(cols + 1);
	    
	    for ( int y = 0; y < rows + 1; y++ ) {
	        for ( int x = 0; x < cols + 1; x++ ) {
	            vertices[vi++] = halfWidth + deltaWidth * x;
	            vertices[vi++] = halfHeight + deltaHeight * y;
	            vertices[vi++] = 0;
	            
	            // Row-major vertex index; with cols = 2, the vertex at x = 1, y = 1 is 4.
	            int vno = (y * (cols + 1)) + x;
	            if(y < rows && x < cols) {
	                // Each cell is split into two triangles; for cols = 2, cell (0,0) gives A =
	                // (0,1,3) and B = (1,4,3). The short casts limit the mesh to 32767 vertices.
	                short vno_left_top = (short) vno;
	                short vno_right_top = (short) (vno + 1);
	                short vno_left_bottom = (short) (vno + scols);
	                short vno_right_bottom = (short) (vno + scols + 1);

	                // A triangle
	                indices[ir++] = vno_left_top;
	                indices[ir++] = vno_right_top;
	                indices[ir++] = vno_left_bottom;

	                // B triangle
	                indices[ir++] = vno_right_top;
	                indices[ir++] = vno_right_bottom;
	                indices[ir++] = vno_left_bottom;
	            }
	        }
	    }
	}
	
	
	
	public float[] generateTextureCoordinates() {
		//get length of texture coordinates
		int vno = (cols + 1) * (rows + 1) * 2;
		//create reverse texture coordinates array for halfcoords
		float[] v = new float[vno];
		//create array for halfcoords
		float[] i = new float[v.length];
		
	    for(int j=0; j < vertices.length / 3; j++) {
	    	// Shifting by half the size and dividing maps positions from [-w/2, w/2] onto [0, 1].
	    	float dx = vertices[j * 3 + 0] + width / 2;
	        float dy = vertices[j * 3 + 1] + height / 2;
	        float u = dx / width;
	        float t = dy / height;
	        
	        i[j * 2 + 0] = u;
	        i[j * 2 + 1] = t;
	        v[j * 2 + 0] = u;
	        v[j * 2 + 1] = t;
	    }
	    // For each vertex k, t is replaced by the t of vertex n-1-k, which lies in row rows-y, so
	    // t becomes 1-t and the texture flips vertically; vertex 0 gets t = 1.
	    for(int j=1; j<v.length; j+=2) v[j] = i[v.length - j];
	    return v;
	}

	
	//resize to dimensions while keeping orientation
	public void setSize(float w, float h) {
		// Rebuilds positions from scratch, discarding earlier resize scaling; texture coordinates
		// are left as they were.
		width = w;
		height = h;
		setupVertices();
		copyVerticesToBuffer();
	}
	
	//resizing mesh by factor
	public void resize(float xz, float yz) {
		// Scaling compounds, so resize(2, 1) called twice makes the mesh four times as wide.
		for(int i=0; i < vertices.length; i += 3) {
			vertices[i + 0] = vertices[i + 0] * xz;
			vertices[i + 1] = vertices[i + 1] * yz;
		}
		copyVerticesToBuffer();
	}

	public void copyVerticesToBuffer() {
		// Rewinds before writing and again afterwards, so GL reads from the first vertex.
		vertexBuffer.position(0);
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}
	

	public void draw(GL10 gl) {
		//color
		if(useColor)
			gl.glColor4f(red, green, blue, alpha);
		else
			gl.glColor4f(1f, 1f, 1f, 1f);
		
		//Front face in counter-clockwise orientation
		gl.glFrontFace(GL10.GL_CCW);

		//Enable vertex buffer
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Requires texture to be non-null, set either from the constructor bitmap or by assigning
		// the field.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture.buffer);
		
		//bind texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		
		//alpha test
		gl.glEnable(GL10.GL_ALPHA_TEST);
		
		// Render
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		// Disable buffers
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		
		// Only the client arrays and 2D texturing are turned off; alpha testing stays enabled
		// after this call.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}


	@Override
	public int compareTo(XXPlane another) {
		//compares X values (for simple sorting sake)
		if(Math.abs(x) < Math.abs(another.x)) return -1;
		// Orders planes closest to x = 0 first, e.g. x = -1 sorts before x = 2.
		if(Math.abs(x) > Math.abs(another.x)) return 1;
		return 0;
	}
	

	
}
