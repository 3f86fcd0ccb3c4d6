/*
 * Holds a fixed-size XXPlane array; draw needs every slot filled beforehand.
 */
package com.fenrovo.gltreelwp;

import javax.microedition.khronos.opengles.GL10;

public class Planes {
	
	public XXPlane [] planes;

	public Planes(int count) {
		planes = new XXPlane [count];
	}
	
	public void draw(GL10 gl) {
		for(XXPlane plane : planes) {
			plane.draw(gl);
		}
	}

}
