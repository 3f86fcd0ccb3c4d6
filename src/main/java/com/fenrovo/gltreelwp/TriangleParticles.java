/*
 * Keeps a fixed pool of textured triangle particles that spawn at random points on one of two
 * rectangular emitters, all at depth startZ, and respawn whenever they leave the view frustum. An
 * emitter's emit() writes a spawn position and velocity into the shared emitX..emitZDir fields,
 * and emit(p) then copies them into particle p, so the emitter call must come first.
 * setParticleCount and draw both lock on this object, so the array is not replaced during a draw
 * pass.
 */
package com.fenrovo.gltreelwp;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class TriangleParticles {
	
	Texture texture;
	GameEngine engine;
	
	Triangle[] triangles;
	
	ArrayList<Emitter> emitters;
	float emitX, emitY, emitZ;
	float emitXDir, emitYDir, emitZDir;
	
	/**
	 * Depth of both emitter planes; initial particles are scattered between this depth and 0.
	 */
	float startZ = -23f;
	
	Random rand = new Random();
	
	
	
	public TriangleParticles(int count, Texture texture, GameEngine engine) {
		this.texture = texture;
		this.engine = engine;
		
		emitters = new ArrayList<Emitter>();
		emitters.add( new EmitterSquare(-4.6f, 1.6f, -1.8f, -3.5f, startZ, 0.05f, 0.005f) );
		emitters.add( new EmitterSquare(1.6f, 0.8f, 4.8f, -4.0f, startZ, 0.05f, 0.005f) );
		
		//setup triangles
		setParticleCount(count);
	}
	
	public void setParticleCount(int count) {
		// The array is rebuilt only when the count changes; with a null texture it stays null and
		// draw returns at once.
		if(triangles == null || triangles.length != count) {
			synchronized(this) {
				if(texture != null) {
					triangles = new Triangle[count];
					for(int i = 0; i < triangles.length; i++) {
						triangles[i] = new Triangle(0.3f, i, this);
						emit(i);
						// Runs after emit(p) has set zDir, so only the first batch moves three
						// times faster in z.
						triangles[i].zDir *= 3;
						triangles[i].z = rand.nextFloat() * startZ;
						triangles[i].texture = texture;
					}
					
				}
			}
		}
	}
	

	public void emit(int p) {
		int rnd = rand.nextInt(emitters.size());
		emitters.get(rnd).emit();
		if(triangles != null && p < triangles.length && triangles[p] != null) {
			
			// Only downward y velocity is cut to 1 percent, so particles mostly drift level or
			// upward.
			if(emitYDir < 0) emitYDir *= .01f;
			triangles[p].x = emitX;
			triangles[p].y = emitY;
			triangles[p].z = emitZ;
			triangles[p].xDir = emitXDir;
			triangles[p].yDir = emitYDir;
			triangles[p].zDir = emitZDir;
			
			triangles[p].xRot = rand.nextInt(1500) + 500;
			triangles[p].reverseRotation = rand.nextBoolean();
			
			// Overrides the copy above: z speed is always positive and at least 0.04, e.g.
			// emitZDir = -0.03 gives 0.10.
			triangles[p].zDir = Math.abs(emitZDir) * 2 + 0.04f;
		}
	}
	
	public void draw(GL10 gl) {
		if(triangles == null) return;
		synchronized(this) {
			for(int p = 0; p < triangles.length; p++) {
				Triangle t = triangles[p];
				if(triangles == null || t == null) break;
				
				//re-emit particles outside the view frustum
				for(int i = 0; i < 6; i++)
					if(	engine.frustum[i][0] * t.x + engine.frustum[i][1] * t.y + 
						engine.frustum[i][2] * t.z + engine.frustum[i][3] <= 0
					) {
						// A non-positive plane-equation value for any of the six planes means the
						// point lies outside, so the particle is respawned before it is drawn this
						// frame.
						emit(p);
						break;
					}
				
				t.draw(gl);
			}
		}
	}
	
	
	interface Emitter {
		
		void emit();
		void visualize(GL10 gl);
		
	}
	
	//XYSquareEmitter
	class EmitterSquare implements Emitter {
		
		float x1, y1, x2, y2;	//corner points
		float z;
		float maxSpeed, minSpeed;
		
		float radius;
		
		Square s;
		
		EmitterSquare(float x1, float y1, float x2, float y2, float z, float maxSpeed, float minSpeed) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.z = z;
			
			this.maxSpeed = maxSpeed;
			this.minSpeed = minSpeed;
			
			s = new Square(Math.abs(this.x2 - this.x1), Math.abs(this.y2 - this.y1));
			// Centres the square from x1 and y1 as the left and top corner; for the first emitter
			// width 2.8 and height 5.1 give s.x = -3.2 and s.y = -0.95.
			s.x = this.x1 + s.width / 2;
			s.y = this.y1 - s.height / 2;
			s.z = this.z;
		}

		public void emit() {
			emitX = x1 + (x2 - x1) * rand.nextFloat();		//rand between x1 and x2
			emitY = y1 + (y2 - y1) * rand.nextFloat();		//rand between y1 and y2
			emitZ = z;
			
			// Rejection sampling: each component is uniform in (-maxSpeed, maxSpeed), and the draw
			// repeats until the speed magnitude lies in [minSpeed, maxSpeed].
			do {
				emitXDir = rand.nextFloat() * maxSpeed;
				if(rand.nextBoolean()) emitXDir = -emitXDir;
				emitYDir = rand.nextFloat() * maxSpeed;
				if(rand.nextBoolean()) emitYDir = -emitYDir;
				emitZDir = rand.nextFloat() * maxSpeed;
				if(rand.nextBoolean()) emitZDir = -emitZDir;
			}
			while (emitXDir * emitXDir + emitYDir * emitYDir + emitZDir * emitZDir > maxSpeed * maxSpeed ||
					emitXDir * emitXDir + emitYDir * emitYDir + emitZDir * emitZDir < minSpeed * minSpeed);
		}

		public void visualize(GL10 gl) {
			gl.glLoadIdentity();
			gl.glTranslatef(s.x, s.y, s.z);
			s.draw(gl);
		}
		
	}
	
}
