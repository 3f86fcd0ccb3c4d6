/*
 * Settings screen for a live wallpaper, with a live OpenGL preview behind seek bars and check
 * boxes. loadValues reads preferences into fields and setValues copies them onto the widgets.
 * Every change updates a field and saveValues then writes all of them back, so the fields are the
 * copy the UI edits. Speed, time of day and the cloud layers are also pushed into the renderer's
 * engine so the preview reacts at once; the other settings are only stored. Changing true color
 * rebuilds the GLSurfaceView, because its EGL config cannot change once a renderer is set.
 */
package com.fenrovo.gltreelwp;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class OpenGLActivity extends Activity {
	public String serviceName;
	private GLSurfaceView glview;
	private OpenGLRenderer renderer;
	private float density;
	/**
	 * particleCount is a leaf count, not slider progress. timeOfDay is milliseconds since
	 * midnight, or -1 to follow real time.
	 */
	private int particleCount, moonSize, moonVertical, moonHorizontal, timeOfDay, speed;
	private TextView txtParticleCount, txtSpeed, txtMoonSize, txtTimeOfDay, txtTreeModel;
	private Spinner spnTreeModel;
	private SeekBar sbParticleCount, sbSpeed, sbMoonSize, sbMoonHorizontal, sbMoonVertical, sbTimeOfDay;
	private CheckBox cbSilhouette;
	private Button btnPromo;
	public Bitmap promoBmpLeft = null, promoBmpRight = null;
	private String promoUrl, promoText;
	private boolean silhouette, trueColor, highClouds, lowClouds;
	/**
	 * Uptime in milliseconds, recorded each time setValues runs.
	 */
	public long activityStartTime;
	private Button btnToggleMoonSettings;
	private LinearLayout llMoonPlacement;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("twintrees", "onCreate");
		serviceName = "com.fenrovo.gltreelwp.GLLWPService";
		// Preferences are loaded before the layout exists, so setValues has values to copy onto
		// the widgets later.
		loadValues();

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.main);

		txtParticleCount = (TextView) findViewById(R.id.txtParticleCount);
		txtSpeed = (TextView) findViewById(R.id.txtSpeed);
		txtMoonSize = (TextView) findViewById(R.id.txtMoonSize);
		txtTimeOfDay = (TextView) findViewById(R.id.txtTimeOfDay);
		txtTreeModel = (TextView) findViewById(R.id.txtTreeModel);
		spnTreeModel = (Spinner) findViewById(R.id.spnTreeModel);
		cbSilhouette = (CheckBox) findViewById(R.id.cbSilhouette);
		btnToggleMoonSettings = (Button) findViewById(R.id.btnToggleMoonSettings);
		llMoonPlacement = (LinearLayout) findViewById(R.id.llMoonPlacement);

		txtTreeModel.setVisibility(View.GONE);
		spnTreeModel.setVisibility(View.GONE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density; // converts dips to screen pixels

		glview = (GLSurfaceView) findViewById(R.id.glview);
		// The config must be chosen before setRenderer, because GLSurfaceView rejects
		// setEGLConfigChooser once a renderer is set. setEGLConfig reads trueColor, which
		// loadValues has already filled.
		setEGLConfig();

		renderer = new OpenGLRenderer(this);
		glview.setRenderer(renderer);

		// populateSpinners must run first, because setValues calls setProgress on seek bar fields
		// that only populateSpinners assigns. Those calls also fire the listeners that write the
		// labels.
		populateSpinners();
		setValues();
		// Writing back at once stores the defaults used for missing keys and the speed clamp
		// applied in loadValues.
		saveValues();

		// 20dip top margin and a bottom margin of one screen height
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int) (density * 20.0F), 0, getWindowManager().getDefaultDisplay().getHeight());
		TextView txtScrollDown = (TextView) findViewById(R.id.txtScrollDown);
		txtScrollDown.setLayoutParams(params);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check runs on every resume, so the set-wallpaper button hides after the user returns
		// from the system picker.
		checkWallpaper();
	}

	/**
	 * Each bar is looked up and given a listener only once, guarded by its null check. Labels
	 * update on every step, but values are committed only in onStopTrackingTouch, so one drag
	 * writes preferences once.
	 */
	public void populateSpinners() {
		if (sbParticleCount == null) {
			sbParticleCount = (SeekBar) findViewById(R.id.sbParticleCount);
			sbParticleCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The label shows leaves, not raw progress: progress 60 shows 200.
					progress = particleCountValue(progress);
					txtParticleCount.setText("Leaf Count: " + progress);
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = particleCountValue(seekBar.getProgress());
					setParticleCount(progress);
				}
			});
		}
		
		if (sbSpeed == null) {
			sbSpeed = (SeekBar) findViewById(R.id.sbSpeed);
			sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress < 1)
						progress = 1;
					txtSpeed.setText("Cloud Speed: " + progress + " (1 = fastest)"  );
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					setSpeed(seekBar.getProgress());
				}
			});
		}
		
		if (sbMoonHorizontal == null) {
			sbMoonHorizontal = (SeekBar) findViewById(R.id.sbMoonHorizontal);
			sbMoonHorizontal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Both moon bars share setMoonPosition, which reads both bars, so each save
					// holds the current pair.
					setMoonPosition();
				}
			});
		}
		
		if (sbMoonVertical == null) {
			sbMoonVertical = (SeekBar) findViewById(R.id.sbMoonVertical);
			sbMoonVertical.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					setMoonPosition();
				}
			});
		}
		
		if (sbMoonSize == null) {
			sbMoonSize = (SeekBar) findViewById(R.id.sbMoonSize);
			sbMoonSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress 0 means hidden, and it is still stored as moon size 0.
					if (progress < 1)
						txtMoonSize.setText("Moon Is Hidden");
					else
						txtMoonSize.setText("Moon Size: " + progress + " (0 = hide)");
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					setMoonSize(progress);
				}
			});
		}
	
		if (sbTimeOfDay == null) {
			sbTimeOfDay = (SeekBar) findViewById(R.id.sbTimeOfDay);
			sbTimeOfDay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (progress < 1)
						progress = 1;
					// Progress is milliseconds since midnight, formatted by getTimeString.
					txtTimeOfDay.setText("Static Time: " + getTimeString(progress));
				}
				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					setTimeOfDay(progress);
				}
			});
		}
	}
	
	/**
	 * Tries to open the system preview for this service directly. If starting that intent throws,
	 * it falls back to the general live wallpaper chooser and shows a hint toast.
	 */
	public void btnSetWallpaperClick(View v) {
		try {
	        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
	        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, GLLWPService.class));
	        startActivity(intent);
	        
	        Toast.makeText(this, "Now just tap the button to set this wallpaper", Toast.LENGTH_LONG).show();
		}
		catch (Exception ex) {
			Log.e("wallpaper", "Failed: " + ex.getMessage());
			Toast.makeText(this, "Please select 'Twin Trees' from the list to start the Live Wallpaper.", Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
	        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
	        startActivity(intent);
		}
	}
	
	public void btnPromoButtonClick(View v) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
		startActivity(myIntent);
	}

	/**
	 * A true color change cannot be applied to the existing view, so the old GLSurfaceView is
	 * removed and a new one is built with a new renderer.
	 */
	public void cbTrueColorClick(View v) {
		CheckBox cbTemp = (CheckBox) findViewById(R.id.cbTrueColor);
		boolean temp = cbTemp.isChecked();
		if (temp && !trueColor)
			Toast.makeText(
				this,
				"True color may not be visible before the wallpaper is restarted (change wallpaper and then change back to windmill)",
				Toast.LENGTH_LONG).show();

		// save values and recreate surface view if the value changed
		if ((temp && !trueColor) || (!temp && trueColor)) {
			// trueColor must be updated before setEGLConfig, which picks the pixel format from it.
			trueColor = temp;
			FrameLayout fl = (FrameLayout) findViewById(R.id.frameLayout);
			fl.removeView(glview);
			glview = new GLSurfaceView(this);
			saveValues();
			setEGLConfig();
			renderer = new OpenGLRenderer(this);
			glview.setRenderer(renderer);
			// Index 0 makes the new view the first child of the frame layout, so it is drawn
			// beneath the other children.
			fl.addView(glview, 0);
		}
	}

	public void btnToggleMoonSettingsClick(View v) {
		if (llMoonPlacement.getVisibility() == View.GONE) {
			llMoonPlacement.setVisibility(View.VISIBLE);
			btnToggleMoonSettings.setText("Hide Moon Settings");
		}
		else {
			llMoonPlacement.setVisibility(View.GONE);
			btnToggleMoonSettings.setText("Show Moon Settings");
		}
	}
	
	public void cbRealTimeClick(View v) {
		CheckBox cbTemp = (CheckBox) findViewById(R.id.cbRealTime);
		if (cbTemp.isChecked()) {
			sbTimeOfDay.setEnabled(false);
			// -1 is the value that means follow the clock; loadValues and setValues treat it the
			// same way.
			timeOfDay = -1;
			txtTimeOfDay.setText("Time: Using Real Time");
		}
		else {
			sbTimeOfDay.setEnabled(true);
			// Unchecking turns the bar's current position back into a fixed time.
			timeOfDay = sbTimeOfDay.getProgress();
			txtTimeOfDay.setText("Static Time: " + getTimeString(timeOfDay));
		}
		
		saveValues();
	}
	
	public void cbLowCloudsClick(View v) {
		lowClouds = ((CheckBox) findViewById(R.id.cbLowClouds)).isChecked();
		// The value goes to the engine as well as to preferences, so the preview changes without a
		// reload.
		renderer.engine.lowClouds = lowClouds;
		saveValues();		
	}
	
	public void cbHighCloudsClick(View v) {
		highClouds = ((CheckBox) findViewById(R.id.cbHighClouds)).isChecked();
		renderer.engine.highClouds = highClouds;
		saveValues();
	}
	
	public void cbSilhouetteClick(View v) {
		// This is only stored; the preview here is not updated.
		silhouette = cbSilhouette.isChecked();
		saveValues();
	}
    
	public void checkWallpaper() {
		WallpaperManager wm = WallpaperManager.getInstance(this);
		WallpaperInfo wi = wm.getWallpaperInfo();
		// Compares the running live wallpaper's service class with serviceName. Nothing in this
		// class makes the button visible again.
		if (wi != null && wi.getServiceName() != null && wi.getServiceName().equals(serviceName)) {
			// Twin trees is already the live wallpaper
			Button btnSWP = (Button) findViewById(R.id.btnSetWallpaper);
			btnSWP.setVisibility(View.GONE);
		}
    }

	public void setParticleCount(int particleCount) {
		this.particleCount = particleCount;
		saveValues();
	}

	// inverse of particleCountValue
	public int particleCountProgress(int particleCount) {
		// Maps a leaf count to bar progress in two parts: 0-100 leaves fill the first half and
		// 100-600 leaves the second. For example, 200 leaves gives (100/500*50)+50 = 60.
		if (particleCount <= 100)
			return (int) (particleCount / 100f * 50f);
		else
			return (int) ((particleCount - 100) / 500f * 50) + 50;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
		// renderer is null until onCreate builds it, so the engine update is skipped before then.
		if (renderer != null)
			renderer.engine.speed = this.speed;
		saveValues();
	}

	public void setMoonPosition() {
		moonVertical = sbMoonVertical.getProgress();
		moonHorizontal = sbMoonHorizontal.getProgress();
		saveValues();
	}
	
	public void setMoonSize(int moonSize) {
		this.moonSize = moonSize;
		saveValues();
	}

	public void setTimeOfDay(int timeOfDay) {
		this.timeOfDay = timeOfDay;
		// The engine's timer is set only when its tps field is non-null; the value is saved either
		// way.
		if (renderer != null && renderer.engine.tps != null)
			renderer.engine.timer = timeOfDay; // already in milliseconds since midnight
		saveValues();
	}

	public void setEGLConfig() {
		if (trueColor) {
			// RGBA 8888 with no depth or stencil buffer; the holder format is set to match the
			// chosen config.
			glview.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
			glview.getHolder().setFormat(PixelFormat.RGBA_8888);
		}
		else { // RGB 5-6-5
			glview.setEGLConfigChooser(5, 6, 5, 0, 0, 0);
			glview.getHolder().setFormat(PixelFormat.RGB_565);
		}
	}
    
	public void loadValues() {
		// Load the user preferences
		SharedPreferences Pref = getSharedPreferences("twin_trees_lwp", MODE_PRIVATE);

		particleCount = Pref.getInt("particle_count", 50);
		try {
			// getInt throws ClassCastException when the key holds another type, so such a value
			// falls back to real time.
			timeOfDay = Pref.getInt("time_of_day", -1);
		}
		catch (Exception ex) {
			timeOfDay = -1;
		}
		moonSize = Pref.getInt("moon_size", 30);
		moonHorizontal = Pref.getInt("moon_horizontal", 40);
		moonVertical = Pref.getInt("moon_vertical", 166);
		speed = Pref.getInt("speed", 5);
		// A stored speed below 1 is raised to 1 when loaded.
		if (speed < 1)
			speed = 1;
		silhouette = Pref.getBoolean("silhouette", false);
		trueColor = Pref.getBoolean("true_color", false);
		highClouds = Pref.getBoolean("high_clouds", true);
		lowClouds = Pref.getBoolean("low_clouds", true);
	}

	public void saveValues() {
		Log.d("twintrees", "saving preferences");
		SharedPreferences Pref = getSharedPreferences("twin_trees_lwp", MODE_PRIVATE);
		SharedPreferences.Editor editor;

		// Save the user preferences
		editor = Pref.edit();
		editor.putInt("particle_count", particleCount);
		editor.putInt("time_of_day", timeOfDay);
		editor.putInt("speed", speed);
		editor.putInt("moon_size", moonSize);
		editor.putInt("moon_horizontal", moonHorizontal);
		editor.putInt("moon_vertical", moonVertical);
		editor.putBoolean("silhouette", silhouette);
		editor.putBoolean("true_color", trueColor);
		editor.putBoolean("high_clouds", highClouds);
		editor.putBoolean("low_clouds", lowClouds);
		// commit writes synchronously on the calling thread, and every call stores all ten values,
		// not only the one that changed.
		editor.commit();

	}

	public void setValues() {
		// If filling a widget throws, the stack trace is printed and the remaining widgets keep
		// their layout defaults.
		try {
			activityStartTime = SystemClock.uptimeMillis();
			// setProgress fires onProgressChanged when the value changes, so the labels update.
			// onStopTrackingTouch is not called, so nothing is saved from here.
			sbSpeed.setProgress(speed);
			sbParticleCount.setProgress(particleCountProgress(particleCount));
			sbMoonSize.setProgress(moonSize);
			sbMoonHorizontal.setProgress(moonHorizontal);
			sbMoonVertical.setProgress(moonVertical);
			cbSilhouette.setChecked(silhouette);
			((CheckBox) findViewById(R.id.cbTrueColor)).setChecked(trueColor);
			((CheckBox) findViewById(R.id.cbLowClouds)).setChecked(lowClouds);
			((CheckBox) findViewById(R.id.cbHighClouds)).setChecked(highClouds);
			// With real time on, the time bar keeps its layout default position.
			if (timeOfDay == -1) {
				((CheckBox) findViewById(R.id.cbRealTime)).setChecked(true);
				sbTimeOfDay.setEnabled(false);
				txtTimeOfDay.setText("Time: Using Real Time");
			}
			else {
				((CheckBox) findViewById(R.id.cbRealTime)).setChecked(false);
				sbTimeOfDay.setEnabled(true);
				sbTimeOfDay.setProgress(timeOfDay);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public String getTimeString(int time) {
		// Input is milliseconds since midnight and seconds are dropped. For example, 45000000 ms
		// is 45000 s, giving hour 12 and minutes (45000-43200)/60 = 30, so "12:30".
		time = time / 1000;
		int hour = (time / 60 / 60);
		int minutes = (time - hour * 60 * 60) / 60;
		String shour = String.valueOf(hour);
		if (hour < 10) shour = "0" + shour;
		String sminutes = String.valueOf(minutes);
		if (minutes < 10) sminutes = "0" + sminutes;
		return shour + ":" + sminutes;
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		// Rounds to the nearest pixel: density 1.5 and 10 dp give 15.
		int px = Math.round(displayMetrics.density * dp);
		return px;
	}

	/**
	 * Inverse of particleCountProgress: progress below 50 maps to 0-98 leaves, and 50 or more maps
	 * to 100-600. For example, progress 75 gives (25/50*500)+100 = 350.
	 */
	public int particleCountValue(int progress) {
		// progress 0 - 50 maps to 0 - 100 leaves, 50 - 100 maps to 100 - 600 leaves
		if (progress < 50)
			return (int) (progress / 50f * 100f);
		else
			return (int) ((progress - 50) / 50f * 500f) + 100;
	}
	
}
