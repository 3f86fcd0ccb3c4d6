/*
 * Drives the settings activity under Robolectric and checks three results of each action: the
 * label text, the values saved in the "twin_trees_lwp" preferences, and fields of the preview
 * renderer's engine. Each test builds the activity with open() and then works its controls. slide
 * only moves a SeekBar, which updates its label. release then calls the listener's
 * onStopTrackingTouch, and the tests expect values to be saved only at that point.
 */
package com.fenrovo.gltreelwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OpenGLActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same preference file that GLLWPService reads. Values committed here before
	 * open() are what the activity starts with.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("twin_trees_lwp", Context.MODE_PRIVATE);
	private ActivityController<OpenGLActivity> controller;
	private OpenGLActivity activity;

	private void open() {
		// setup() takes the activity through create, start and resume, so its views are filled in
		// and its listeners are set before any test step runs.
		controller = Robolectric.buildActivity(OpenGLActivity.class).setup();
		activity = controller.get();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setProgress only reaches onProgressChanged. That is enough to change the label, but none of
	 * the tests below count on it to save anything.
	 */
	private void slide(int id, int progress) {
		((SeekBar) activity.findViewById(id)).setProgress(progress);
	}

	/**
	 * A program call to setProgress never ends a touch, so the listener kept by the shadow is
	 * called directly, as if a finger were lifted.
	 */
	private void release(int id) {
		SeekBar seekBar = (SeekBar) activity.findViewById(id);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	private OpenGLRenderer previewRenderer() {
		// The activity has a private field named renderer, read here by reflection.
		return ReflectionHelpers.getField(activity, "renderer");
	}

	@Test
	public void opensWithTheStoredValuesAndSavesThem() {
		// commit() writes synchronously, so the activity sees these values when it opens.
		prefs.edit().putInt("speed", 7).putInt("moon_size", 0).commit();
		open();
		assertEquals("Cloud Speed: 7 (1 = fastest)", text(R.id.txtSpeed));
		assertEquals("Moon Is Hidden", text(R.id.txtMoonSize));
		// moon_horizontal was never stored before open(), yet it reads 40 here, so opening saves
		// its settings too.
		assertEquals(40, prefs.getInt("moon_horizontal", 0));
	}

	@Test
	public void leafCountSliderMapsProgressToLeavesAndSavesOnRelease() {
		open();
		slide(R.id.sbParticleCount, 75);
		assertEquals("Leaf Count: 350", text(R.id.txtParticleCount));
		release(R.id.sbParticleCount);
		assertEquals(350, prefs.getInt("particle_count", 0));
		// particleCountProgress maps 350 leaves back to progress 75, the reverse of what the
		// slider showed.
		assertEquals(75, activity.particleCountProgress(350));
	}

	@Test
	public void cloudSpeedSliderShowsAtLeastOneAndSetsThePreviewEngine() {
		open();
		slide(R.id.sbSpeed, 0);
		// Progress 0 is shown as speed 1.
		assertEquals("Cloud Speed: 1 (1 = fastest)", text(R.id.txtSpeed));
		slide(R.id.sbSpeed, 3);
		release(R.id.sbSpeed);
		assertEquals(3, prefs.getInt("speed", 0));
		assertEquals(3, previewRenderer().engine.speed);
	}

	@Test
	public void moonSizeSliderHidesTheMoonAtZeroAndSaves() {
		open();
		slide(R.id.sbMoonSize, 0);
		assertEquals("Moon Is Hidden", text(R.id.txtMoonSize));
		slide(R.id.sbMoonSize, 45);
		assertEquals("Moon Size: 45 (0 = hide)", text(R.id.txtMoonSize));
		release(R.id.sbMoonSize);
		assertEquals(45, prefs.getInt("moon_size", 0));
	}

	@Test
	public void moonSettingsButtonTogglesThePlacementSliders() {
		open();
		View panel = activity.findViewById(R.id.llMoonPlacement);
		activity.findViewById(R.id.btnToggleMoonSettings).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Hide Moon Settings", text(R.id.btnToggleMoonSettings));
		slide(R.id.sbMoonHorizontal, 120);
		slide(R.id.sbMoonVertical, 60);
		// Only the vertical slider is released here, yet both placement values are expected in the
		// preferences.
		release(R.id.sbMoonVertical);
		assertEquals(120, prefs.getInt("moon_horizontal", 0));
		assertEquals(60, prefs.getInt("moon_vertical", 0));
		activity.findViewById(R.id.btnToggleMoonSettings).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals("Show Moon Settings", text(R.id.btnToggleMoonSettings));
	}

	@Test
	public void timeOfDaySliderSetsThePreviewClockAndRealTimeOverridesIt() {
		// 45000000 ms is 12.5 hours, which gives the label 12:30.
		prefs.edit().putInt("time_of_day", 45000000).commit();
		open();
		assertEquals("Static Time: 12:30", text(R.id.txtTimeOfDay));
		// No GL thread reaches the renderer here, so the surface is created by hand with StandInGL
		// to give the preview an engine.
		previewRenderer().onSurfaceCreated(new StandInGL().gl, null);
		// released at the stored time, so no preference change reloads the engine
		release(R.id.sbTimeOfDay);
		assertEquals(45000000, previewRenderer().engine.timer);

		activity.findViewById(R.id.cbRealTime).performClick();
		// Real time is stored as -1. Unchecking the box stores 45000000 again, taken from the
		// slider, which kept its value.
		assertEquals(-1, prefs.getInt("time_of_day", 0));
		assertFalse(activity.findViewById(R.id.sbTimeOfDay).isEnabled());
		assertEquals("Time: Using Real Time", text(R.id.txtTimeOfDay));
		activity.findViewById(R.id.cbRealTime).performClick();
		assertEquals(45000000, prefs.getInt("time_of_day", 0));
		assertEquals("Static Time: 12:30", text(R.id.txtTimeOfDay));
	}

	@Test
	public void checkBoxesSaveAndTrueColourRebuildsThePreview() {
		open();
		activity.findViewById(R.id.cbLowClouds).performClick();
		activity.findViewById(R.id.cbHighClouds).performClick();
		activity.findViewById(R.id.cbSilhouette).performClick();
		// Both the saved flag and the preview engine's flag have to be false for this to pass.
		assertFalse(prefs.getBoolean("low_clouds", true) || previewRenderer().engine.lowClouds);
		assertFalse(prefs.getBoolean("high_clouds", true) || previewRenderer().engine.highClouds);
		assertTrue(prefs.getBoolean("silhouette", false));

		FrameLayout frame = (FrameLayout) activity.findViewById(R.id.frameLayout);
		View oldView = frame.getChildAt(0);
		// Turning on true colour swaps the frame's GLSurfaceView for a new one with its own
		// OpenGLRenderer. The old view is removed, so its index becomes -1.
		activity.findViewById(R.id.cbTrueColor).performClick();
		assertTrue(prefs.getBoolean("true_color", false));
		GLSurfaceView newView = (GLSurfaceView) frame.getChildAt(0);
		assertNotSame(oldView, newView);
		assertEquals(-1, frame.indexOfChild(oldView));
		assertTrue(ReflectionHelpers.getField(newView, "mRenderer") instanceof OpenGLRenderer);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("True color"));
	}

	@Test
	public void setWallpaperAsksForThisServiceAndHidesOnceItIsSet() {
		open();
		activity.findViewById(R.id.btnSetWallpaper).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(activity, GLLWPService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertEquals("Now just tap the button to set this wallpaper", ShadowToast.getTextOfLatestToast());

		// setWallpaperComponent needs this permission. After it runs, pause and resume make the
		// activity check again and hide the button.
		shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, GLLWPService.class));
		controller.pause().resume();
		assertEquals(View.GONE, activity.findViewById(R.id.btnSetWallpaper).getVisibility());
	}

	@Test
	public void promoButtonOpensTheStorePage() {
		open();
		View setWallpaper = activity.findViewById(R.id.btnSetWallpaper);
		ViewGroup controls = (ViewGroup) setWallpaper.getParent();
		// The promo button is found as the sibling right after btnSetWallpaper in the same parent.
		controls.getChildAt(controls.indexOfChild(setWallpaper) + 1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", intent.getDataString());
	}
}
