package com.fenrovo.gltreelwp;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Digits drawn from a number strip. GameEngine only builds it, from numbers2, and recycles the
 * bitmap right after, so the constructor uploads the bitmap while it is still there.
 */
public class Digits {

	public Digits(GL10 gl, int columns, int rows, Bitmap bitmap, float size) {
		new Texture(gl, bitmap);
	}
}
