package com.fenrovo.gltreelwp;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The live wallpaper. Each engine draws the scene through a GLSurfaceView that renders on the
 * wallpaper's surface; its GameEngine reads the "twin_trees_lwp" settings and follows changes.
 */
public class GLLWPService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	class GLEngine extends Engine {
		GLEngineView glview;

		// A GLSurfaceView on the wallpaper's surface holder instead of a window of its own.
		class GLEngineView extends GLSurfaceView {
			GLEngineView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			// Detaching ends the GL thread.
			public void onDestroy() {
				super.onDetachedFromWindow();
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			glview = new GLEngineView(GLLWPService.this);
			// RGBA 8888 with true colour, else RGB 5-6-5, as OpenGLActivity.setEGLConfig chooses.
			// EGL gives the wallpaper's surface the buffer format of the config when it binds it.
			if (getSharedPreferences("twin_trees_lwp", MODE_PRIVATE).getBoolean("true_color", false))
				glview.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
			else
				glview.setEGLConfigChooser(5, 6, 5, 0, 0, 0);
			glview.setRenderer(new OpenGLRenderer(GLLWPService.this));
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (visible)
				glview.onResume();
			else
				glview.onPause();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			glview.onDestroy();
		}
	}
}
