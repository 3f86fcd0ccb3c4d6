package com.fenrovo.gltreelwp;

import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, the host's part (README: mvn -q test -Dtest=TwinTreesStart ...). Under Robolectric it
 * does what Android does: it opens the settings screen as the launcher would, creates the live
 * wallpaper and its engine, and where Android's GL thread would call the wallpaper's own
 * OpenGLRenderer it calls it with StandInGL, printing a line per frame. Then it changes the time
 * of day on the screen and draws again.
 */
@RunWith(RobolectricTestRunner.class)
public class TwinTreesStart {
	private final StandInGL gl = new StandInGL();
	private OpenGLActivity screen;

	@Test
	public void start() {
		screen = Robolectric.buildActivity(OpenGLActivity.class).setup().get();
		printLabels();

		GLLWPService service = Robolectric.buildService(GLLWPService.class).create().get();
		GLLWPService.GLEngine wallpaper = (GLLWPService.GLEngine) service.onCreateEngine();
		wallpaper.onCreate(wallpaper.getSurfaceHolder());
		wallpaper.onVisibilityChanged(true);
		OpenGLRenderer renderer = ReflectionHelpers.getField(wallpaper.glview, "mRenderer");

		renderer.onSurfaceCreated(gl.gl, null);
		System.out.println("portrait 480x800");
		renderer.onSurfaceChanged(gl.gl, 480, 800);
		draw(renderer, 3);
		System.out.println("landscape 800x480");
		renderer.onSurfaceChanged(gl.gl, 800, 480);
		draw(renderer, 3);

		CheckBox realTime = (CheckBox) screen.findViewById(R.id.cbRealTime);
		if (realTime.isChecked())
			realTime.performClick();
		SeekBar time = (SeekBar) screen.findViewById(R.id.sbTimeOfDay);
		time.setProgress(21 * 60 * 60 * 1000);
		shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
		printLabels();
		draw(renderer, 2);
		wallpaper.onDestroy();
	}

	private void printLabels() {
		for (int id : new int[] { R.id.txtParticleCount, R.id.txtSpeed, R.id.txtMoonSize, R.id.txtTimeOfDay })
			System.out.println("screen: " + ((TextView) screen.findViewById(id)).getText());
	}

	private void draw(OpenGLRenderer renderer, int frames) {
		for (int frame = 0; frame < frames; frame++) {
			gl.calls.clear();
			renderer.onDrawFrame(gl.gl);
			StringBuilder line = new StringBuilder(screen.getTimeString(renderer.engine.timer) + " sky");
			FloatBuffer sky = (FloatBuffer) gl.calls("glColorPointer").get(0)[4];
			for (int i = 0; i < 16; i++)
				line.append(String.format(i % 4 == 0 ? " %.2f" : ",%.2f", sky.get(i)));
			boolean moon = false;
			for (Object[] call : gl.calls("glBindTexture"))
				moon |= call[2].equals(renderer.engine.moon.texture.textureId);
			int leaves = 0;
			for (Object[] call : gl.calls("glDrawArrays"))
				if (call[1].equals(GL10.GL_TRIANGLES))
					leaves++;
			System.out.println(line + " moon " + (moon ? "drawn" : "hidden") + " leaves " + leaves);
		}
	}
}
