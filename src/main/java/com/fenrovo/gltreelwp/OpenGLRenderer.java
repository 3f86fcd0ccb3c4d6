/*
 * Forwards each GLSurfaceView callback to a GameEngine built from the given context: init when the
 * surface is created, setSize when it changes, and draw on every frame.
 */
package com.fenrovo.gltreelwp;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {
	public GameEngine engine;

	public OpenGLRenderer(Context context) {
		engine = new GameEngine(context);
	}	

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		engine.init(gl);
	}
	
	public void onDrawFrame(GL10 gl) {
		engine.draw(gl);
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		engine.setSize(gl, width, height);
	}
}
