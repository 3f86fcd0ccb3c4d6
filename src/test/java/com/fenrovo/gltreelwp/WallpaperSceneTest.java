/*
 * Renders the wallpaper scene through OpenGLRenderer with StandInGL and checks the GL calls that
 * StandInGL records. start builds the renderer and runs the surface callbacks. frameAt stores a
 * time of day and draws one frame. colorOf and skyCorner read colours back out of the recorded
 * calls. Further tests cover the service engine's GL thread and Plane2's bitmap recycling.
 */
package com.fenrovo.gltreelwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.nio.FloatBuffer;
import java.time.LocalTime;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSceneTest {
	/**
	 * DayFader takes times in milliseconds since midnight.
	 */
	private static final int HOUR = 60 * 60 * 1000;
	private final StandInGL gl = new StandInGL();
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("twin_trees_lwp", Context.MODE_PRIVATE);
	private OpenGLRenderer renderer;
	private GameEngine engine;

	private void start(int width, int height) {
		renderer = new OpenGLRenderer(RuntimeEnvironment.getApplication());
		engine = renderer.engine;
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, width, height);
	}

	private void frameAt(int timeOfDay) {
		prefs.edit().putInt("time_of_day", timeOfDay).commit();
		frame();
	}

	private void frame() {
		// Clearing the log first means that each check sees the calls of one frame only.
		gl.calls.clear();
		renderer.onDrawFrame(gl.gl);
	}

	// the glColor4f arguments the texture was last drawn with this frame, or null if it wasn't drawn
	private float[] colorOf(Texture texture) {
		// Each glColor4f sets the current colour, and a glBindTexture of this texture's name takes
		// that colour. A later draw of the same texture overwrites the earlier one, so the result
		// is the colour of its last draw.
		float[] color = null, drawn = null;
		for (Object[] call : gl.calls) {
			if (call[0].equals("glColor4f"))
				color = new float[] { (Float) call[1], (Float) call[2], (Float) call[3], (Float) call[4] };
			// Index 2 holds the texture name, because call[0] is the method name and call[1] is
			// the target.
			if (call[0].equals("glBindTexture") && call[2].equals(texture.textureId))
				drawn = color;
		}
		return drawn;
	}

	private float[] skyCorner(int corner) {
		// This takes the first colour pointer of the frame as the sky's. Index 4 is the buffer,
		// after size, type and stride. Corner 1 reads floats 4 to 7.
		FloatBuffer colors = (FloatBuffer) gl.calls("glColorPointer").get(0)[4];
		float[] color = new float[4];
		for (int i = 0; i < 4; i++)
			color[i] = colors.get(corner * 4 + i);
		return color;
	}

	@Test
	public void wallpaperEngineRendersThroughItsGLViewAndEndsItsThread() throws Exception {
		GLLWPService service = Robolectric.buildService(GLLWPService.class).create().get();
		GLLWPService.GLEngine wallpaper = (GLLWPService.GLEngine) service.onCreateEngine();
		wallpaper.onCreate(wallpaper.getSurfaceHolder());
		wallpaper.onVisibilityChanged(true);
		assertTrue(ReflectionHelpers.getField(wallpaper.glview, "mRenderer") instanceof OpenGLRenderer);
		// The GLSurfaceView's GL thread is held in its private field mGLThread.
		Thread glThread = ReflectionHelpers.getField(wallpaper.glview, "mGLThread");
		assertTrue(glThread.isAlive());

		wallpaper.onDestroy();
		// The join is capped at 5 s, so a thread that keeps running fails the assertion instead of
		// hanging the test.
		glThread.join(5000);
		assertFalse(glThread.isAlive());
	}

	@Test
	public void skyCornersTakeTheFadersColoursAtTheTimeOfDay() {
		start(480, 800);
		frameAt(12 * HOUR);
		assertArrayEquals(new float[] { 0.2f, 0.4f, 0.9f, 1 }, skyCorner(0), 1e-4f);
		assertArrayEquals(new float[] { 0.8f, 0.8f, 0.93f, 1 }, skyCorner(1), 1e-4f);
		assertArrayEquals(new float[] { 0.2f, 0.4f, 0.9f, 1 }, skyCorner(3), 1e-4f);

		// halfway between dayFader1's 12:00 and 18:00 keyframes
		frameAt(15 * HOUR);
		assertArrayEquals(new float[] { 0.2f, 0.35f, 0.8f, 1 }, skyCorner(0), 1e-4f);

		// 02:00 lies between the 24:00 keyframe, taken as 00:00, and the 05:00 one
		frameAt(2 * HOUR);
		// Here f = (2 - 0) / (5 - 0) = 0.4.
		assertArrayEquals(new float[] { 0, 0, 0.14f, 1 }, skyCorner(0), 1e-4f);
	}

	@Test
	public void moonHidesAtSizeZeroFadesTowardNoonAndResizes() {
		prefs.edit().putInt("moon_size", 0).commit();
		start(480, 800);
		frameAt(0);
		// With size 0 the moon's texture is never bound, so colorOf returns null.
		assertNull(colorOf(engine.moon.texture));

		prefs.edit().putInt("moon_size", 30).commit();
		// The width changes once the preference is committed, before any frame is drawn.
		assertEquals(50f, engine.moon.width, 0);
		frameAt(0);
		assertEquals(1f, colorOf(engine.moon.texture)[3], 1e-4f);
		frameAt(12 * HOUR);
		assertEquals(0f, colorOf(engine.moon.texture)[3], 1e-4f);
	}

	@Test
	public void cloudLayersFollowTheirFadersAndSettings() {
		start(480, 800);
		// at 20:00 dayCloudFader's alpha is 0: the night texture, tinted by highCloudFader
		frameAt(20 * HOUR);
		float alpha = 0.5f - 0.2f / 3;
		// The expected red, green and blue are each multiplied by alpha.
		assertArrayEquals(new float[] { 0.2f * alpha, 0.2f * alpha, (0.3f - 0.1f / 3) * alpha, alpha },
				colorOf(engine.cloudsA.texture), 1e-4f);
		assertNull(colorOf(engine.cloudsDay.texture));

		frameAt(13 * HOUR);
		assertEquals(0.7f, colorOf(engine.cloudsDay.texture)[3], 1e-4f);
		assertNull(colorOf(engine.cloudsA.texture));
		assertNotNull(colorOf(engine.lowCloudsA.texture));

		prefs.edit().putBoolean("high_clouds", false).putBoolean("low_clouds", false)
				.putBoolean("silhouette", true).commit();
		frame();
		assertNull(colorOf(engine.cloudsDay.texture));
		assertNull(colorOf(engine.lowCloudsA.texture));
		// With silhouette on, the landscape is drawn opaque black.
		assertArrayEquals(new float[] { 0, 0, 0, 1 }, colorOf(engine.landscape.texture), 0);
	}

	@Test
	public void landscapeSurfaceLoadsTheWideLandscapeOnce() {
		start(480, 800);
		frame();
		// In portrait no wide landscape exists. It is built at the first landscape-shaped surface
		// and then kept, and the same object is used again on the next change.
		assertNull(engine.landscapeWide);
		assertNotNull(colorOf(engine.landscape.texture));

		renderer.onSurfaceChanged(gl.gl, 800, 480);
		Plane wide = engine.landscapeWide;
		frame();
		assertNotNull(colorOf(wide.texture));
		assertNull(colorOf(engine.landscape.texture));
		renderer.onSurfaceChanged(gl.gl, 800, 480);
		assertSame(wide, engine.landscapeWide);
	}

	@Test
	public void plane2RecyclesItsBitmapWhenAsked() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// The last argument, true, asks Plane2 to recycle the bitmap.
		new Plane2(gl.gl, bitmap, 4, 2, 2, 1, true);
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void realTimeFollowsTheClock() {
		start(480, 800);
		frameAt(-1);
		// -1 selects real time. The timer has to fall within 5 s of the local clock's milliseconds
		// since midnight.
		assertEquals(LocalTime.now().toSecondOfDay() * 1000, engine.timer, 5000);
	}

	@Test
	public void leafCountChangeReachesTheRunningEngine() {
		start(480, 800);
		prefs.edit().putInt("particle_count", 80).commit();
		frame();
		assertEquals(80, engine.tps.triangles.length);
		// One glDrawArrays draws the sky and each of the 80 leaves adds one.
		assertEquals(81, gl.calls("glDrawArrays").size()); // the sky and 80 leaves
	}

	@Test
	public void leavesMoveAndOneOutsideTheViewIsReEmitted() {
		start(480, 800);
		Triangle inside = engine.tps.triangles[0], outside = engine.tps.triangles[1];
		inside.x = inside.y = 0;
		inside.z = -10;
		// At z 5 this leaf is outside the view, so it is expected to start again at startZ and
		// move one step.
		outside.z = 5;
		frame();
		// One frame moves a leaf by exactly one Dir step.
		assertEquals(-10 + inside.zDir, inside.z, 1e-4f);
		assertEquals(inside.xDir, inside.x, 1e-4f);
		assertEquals(engine.tps.startZ + outside.zDir, outside.z, 1e-4f);
	}
}
