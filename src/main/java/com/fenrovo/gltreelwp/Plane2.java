/*
 * Builds the same centred grid mesh as Plane, but always flips the vertical UVs and keeps its own
 * direct texture-coordinate buffer. It uploads the bitmap itself through GLUtils into a texture
 * name it owns. setupVertices fills vertices, indices and textureCoordinates, and the constructor
 * then copies each into a direct native-order buffer that draw passes to GL. The texture upload
 * also turns on blending with premultiplied-alpha factors, and it can recycle the bitmap once it
 * is uploaded.
 */
package com.fenrovo.gltreelwp;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class Plane2 implements Comparable<Plane2> {
	private short[] indices;
	private float[] textureCoordinates;

	private FloatBuffer textureBuffer;
	private int mTextureId = -1;

	// Center
	public float x=0, y=0, z=0;
	// Rotation
	public float xRot, yRot, zRot;
	// Directions
	public float xDir, yDir, zDir;
	
	// Plane colorization
	public float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 0.0f;
	public boolean useColor = false;

	/**
	 * When true, loadGLTexture recycles the bitmap after the upload, so the caller must not use it
	 * afterwards.
	 */
	private boolean recycleBitmap;
	
	/**
	 * cols and rows are cell counts across and up; 2 and 1 give 6 vertices. The texture
	 * upload comes after all buffers are filled.
	 */
	public Plane2(GL10 gl, Bitmap bitmap, float width, float height, int cols,
			int rows, boolean recycleBitmap) {

		// Allocates all three arrays; the buffer sizes below are read from their lengths.
		setupVertices(width, height, cols, rows);

		// Setup vertex buffer
		ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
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

		ByteBuffer textureByteBuffer = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
		textureByteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = textureByteBuffer.asFloatBuffer();
		textureBuffer.put(textureCoordinates);
		textureBuffer.position(0);

		// Must be assigned before loadGLTexture runs, because that method reads it to decide
		// whether to recycle the bitmap.
		this.recycleBitmap = recycleBitmap;
		
		if(bitmap!=null)
			loadGLTexture(gl, bitmap);
		
	}

	// Set plane color
	public void setColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		this.useColor = true;
	}

	// Vertices
	public float[] vertices;
	private Random rand = new Random();
	/**
	 * width and height are used only here and are not stored; a later copyVerticesToBuffer only
	 * re-sends whatever is currently in vertices.
	 */
	public void setupVertices(float width, float height, int cols, int rows) {
		vertices = new float[(cols+1)*(rows+1)*3];
		indices = new short[cols * rows * 6];

		float currentX = -(width/2);
		float currentY = -(height/2);
		float xIncrement = width/cols;
		float yIncrement = height/rows;
		int vertexIdx, indexIdx;
		vertexIdx = indexIdx = 0;
		short isStep = (short)(cols+1);
		short crossStep = (short)(cols+2);
		for(int rowIdx=0; rowIdx<rows+1; ++rowIdx) {
			for(int colIdx=0; colIdx<cols+1; ++colIdx) {
				
				// 0,0  0,1  0,2
				// 1,0  1,1
				//
				// A  D  B  A
				// C     C  D
				//
				
				vertices[vertexIdx++] = currentX + colIdx*xIncrement;
				vertices[vertexIdx++] = currentY + rowIdx*yIncrement;
				vertices[vertexIdx++] = 0.0f;	// z
				
				int origIdx = (cols+1)*rowIdx+colIdx;
				
				// Same cell rule and winding as in Plane: two triangles per cell, for example
				// (0,1,3) and (1,4,3) when cols=2.
				if(rowIdx<rows && colIdx<cols) {
					indices[indexIdx++] = (short)origIdx;				// A
					indices[indexIdx++] = (short)(origIdx+1);			// B
					indices[indexIdx++] = (short)(origIdx+isStep);		// C
					indices[indexIdx++] = (short)(origIdx+1);				// B
					indices[indexIdx++] = (short)(origIdx+crossStep);	// D
					indices[indexIdx++] = (short)(origIdx+crossStep-1);	// C
				}
			}	
		}

		float[] tmpTextureCoordinates = new float[(cols+1)*(rows+1)*2];
		this.textureCoordinates = new float[(cols+1)*(rows+1)*2];
		// Each UV is the vertex position normalised to 0..1 across the plane.
		for(int vertexIdx2=0; vertexIdx2<vertices.length/3; ++vertexIdx2) {
			float tx = (vertices[(vertexIdx2 * 3) + 0] + width/2.0f) / width;
			float ty = (vertices[(vertexIdx2 * 3) + 1] + height/2.0f) / height;
			textureCoordinates[(vertexIdx2 * 2) + 0] = tx;
			textureCoordinates[(vertexIdx2 * 2) + 1] = ty;

			tmpTextureCoordinates[(vertexIdx2 * 2) + 0] = this.textureCoordinates[(vertexIdx2 * 2) + 0];
			tmpTextureCoordinates[(vertexIdx2 * 2) + 1] = this.textureCoordinates[(vertexIdx2 * 2) + 1];
		}

		// Flip the vertical texture coordinates
		for(int idx=1; idx<tmpTextureCoordinates.length; idx+=2) {
			// This flip always runs: vertex k takes the v of vertex N-1-k, so v becomes 1-v, and
			// the bottom row samples the top of the image.
			textureCoordinates[idx] = tmpTextureCoordinates[tmpTextureCoordinates.length-idx];
		}
		
	}

	private void loadGLTexture(GL10 gl, Bitmap bmp) {
        int[] textures = new int[1]; 
        gl.glGenTextures(1, textures, 0);
        // The generated name is kept so draw can bind it; it stays -1 when no bitmap was passed.
        mTextureId = textures[0]; 
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
        // setup some common OpenGL params
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
            GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR); 
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR); 
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        // Clamping S keeps horizontal edge texels from wrapping, while T repeats.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
        
	// setup alpha
	gl.glEnable(GL10.GL_BLEND);
	// Source colour is added unscaled and the destination is scaled by 1-alpha, which treats
	// incoming colour as already multiplied by alpha.
	gl.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);
	
        // Uploads level 0 in the bitmap's own format, with no border.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        // make sure we free up the memory
        if(recycleBitmap)
        	bmp.recycle(); 
    }
	
	/**
	 * Re-sends the public vertices array after outside edits; the array length must match the
	 * buffer size made in the constructor.
	 */
	public void copyVerticesToBuffer() {
		vertexBuffer.position(0);
		vertexBuffer.put(vertices);
		vertexBuffer.position(0);
	}
	
	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	
	
	
	// Draw the shape
	public void draw(GL10 gl) {
		// Set the color for the shape
		if(useColor) {
			// The colour goes to GL as set, without the alpha or z-fade multiply that Plane.draw
			// applies.
			gl.glColor4f(red, green, blue, alpha);
		}
		else
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glFrontFace(GL10.GL_CCW);
		
		// Enable vertex buffer
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		
		gl.glEnable(GL10.GL_ALPHA_TEST);
		

		// Depth test and blending are switched on here for every draw and are not switched off
		// afterwards.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		gl.glEnable(GL10.GL_BLEND);
	        
		// Draw the vertices as triangles, based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		// Disable the client state 
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glDisable(GL10.GL_TEXTURE_2D);
		
	}

	// Orders planes by their absolute x position, nearest to the center first
	@Override
	public int compareTo(Plane2 another) {
		if(Math.abs(this.x)<Math.abs(another.x)) {
			return -1;
		}
		else if(Math.abs(this.x)>Math.abs(another.x)) {
			return 1;
		}
		else
			return 0;
	}

}
