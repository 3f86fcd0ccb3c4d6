/*
 * Renders a live-wallpaper scene with OpenGL ES 1.x: a four-corner colour background, an optional
 * moon, two scrolling cloud layers, a landscape with swaying trees and a particle layer on top.
 * The constructor builds the DayFader colour tables and registers for preference changes. init(gl)
 * then loads every bitmap into planes and textures and calls loadValues. setSize must run after
 * init, because it resizes the cloud planes that init creates; it also picks the portrait or
 * landscape layout. Each draw first calls tick, which advances timer (milliseconds since midnight)
 * and moves the animated geometry, then paints the layers back to front.
 */
package com.fenrovo.gltreelwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Besides rendering, the engine listens to the "twin_trees_lwp" preference file, so any setting
 * change reloads all values through loadValues.
 */
public class GameEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	/**
	 * In fixed mode tick leaves timer untouched, so the scene stays at the timeOfDay chosen in
	 * settings.
	 */
	public static final int CLOCK_FIXED_TIME = 1;
	/**
	 * Real-time mode derives timer from the wall clock relative to lastMidnight on every tick.
	 */
	public static final int CLOCK_REAL_TIME = 2;
	/**
	 * Time-lapse mode adds 60,000 ms (one simulated minute) per tick, so a full day passes in
	 * 1,440 frames.
	 */
	public static final int CLOCK_TIME_LAPSE = 3;
	
	/**
	 * Shared counter for nextTexture, which returns the current value before incrementing, so the
	 * first call yields 0.
	 */
	public static int textureCounter=0;
    
    Square square;
    Plane landscapeWide = null;
    Plane trees;
    /**
     * Rest-position copy of the tree vertices; tick adds the sway offset to these values each
     * frame, so the motion cannot accumulate drift.
     */
    float[] origBgVertices;
    Texture txNumbers;
    Texture txParticle;
    
    Points points;
    
    Digits digits;
    
    Pyramid[] pyramids;
    
    Plane moon;
    
    public boolean landscapeMode;
    
    Plane landscape;
    Texture landscapeTexture;
    
    Planes clouds;
    
    Planes stripes;
    
    TriangleParticles tps;
    
    /**
     * Frame count, incremented once per draw; tick uses it as the phase of the tree sway.
     */
    public int counter;
    /**
     * Scene clock in milliseconds since midnight, normally 0 to 86,400,000; draw samples every
     * fader and the moon brightness from it.
     */
    public int timer;
    
    public int particleCount;
    public int timeOfDay;
    public int clock=1;
    public int moonSize;
    public int moonHorizontal;
    public int moonVertical;
    /**
     * Divisor for the sway phase and the cloud speed; a larger value gives slower motion. tick and
     * loadValues keep it from being zero.
     */
    public int speed=1;
    
    public boolean silhouette;
    public boolean trueColor;
    public boolean highClouds;
    public boolean lowClouds;
	
    long lastUpdate = SystemClock.uptimeMillis();
    /**
     * Wall-clock time in milliseconds of the most recent local midnight. It starts at 0, so the
     * first real-time tick sees a gap far over 24 hours and calls setLastMidnight.
     */
    long lastMidnight;
    long timeSinceMidnight;
	
	// camera
    public float[][] frustum = new float[6][4];
    
    public boolean initialized;
    
    public int width,height;
    public float aspect;
    public float density;
    
    public int accDelay;
    public int maxCounter=30;
    
    Plane cloudsA;
    Plane cloudsB;
    Plane cloudsDay;
    
    Plane lowCloudsA;
    Plane lowCloudsB;
    
    /**
     * Reusable outputs for the four background corner colours, refilled by getColor on every tick.
     */
    Interval c1 = new Interval();
    Interval c2 = new Interval();
    Interval c3 = new Interval();
    Interval c4 = new Interval();
    
    public boolean unlockSettings;
    
    public float treeX1 = 0;
    public float treeX4 = 0;
    
    DayFader dayCloudFader;
    DayFader highCloudFader;
    DayFader lowCloudFader;
    
    DayFader dayFader1;
    DayFader dayFader4;

    DayFader dayFader2;
    DayFader dayFader3;
    
    Context context;
    
	public static int nextTexture(){
		return textureCounter++;
	}
    
    public GameEngine(Context context){
    	this.context=context;

    	// Each add takes a key value followed by four floats; keys rise to 24 in every table, and
    	// draw and tick sample these faders with timer.
    	dayCloudFader = new DayFader();
    	dayCloudFader.add( 10f, 0, 0, 0, 0 );
    	dayCloudFader.add( 12f, 0, 0, 0, 1 );
    	dayCloudFader.add( 15.5f, 0, 0, 0, 1 );
    	dayCloudFader.add( 16f, 0, 0, 0, 0 );
    	dayCloudFader.add( 24f, 0, 0, 0, 0 );
    
    	highCloudFader = new DayFader();
    	highCloudFader.add( 5f, 0.2f, 0.2f, 0.2f, 0.4f );
    	highCloudFader.add( 10f, 0.2f, 0.2f, 0.2f, 0.5f );
    	highCloudFader.add( 12f, 0, 1, 1, 0 );
    	highCloudFader.add( 16f, 0.3f, 0.2f, 0.2f, 0.5f );
    	highCloudFader.add( 18f, 0.2f, 0.2f, 0.3f, 0.5f );
    	highCloudFader.add( 24f, 0.2f, 0.2f, 0.2f, 0.3f );

    	lowCloudFader = new DayFader();
    	lowCloudFader.add( 5f,  0.7f, 0.4f, 0.5f, 0.4f );
    	lowCloudFader.add( 12f, 1, 1, 1, 1 );
    	lowCloudFader.add( 15.5f, 1, 1, 1, 1 );
    	lowCloudFader.add( 16f,  1, 0.8f, 0.6f, 1 );
    	lowCloudFader.add( 18f,  1, 0.5f, 0.9f, 0.5f );
    	lowCloudFader.add( 22f,  1, 0.6f, 0.3f, 0.4f );
    	lowCloudFader.add( 24f,  0, 1, 1, 0.3f );

    	dayFader1 = new DayFader();
    	dayFader1.add( 5f,  0f, 0f, 0.2f,    1 );
    	dayFader1.add( 12f, 0.2f, 0.4f, 0.9f,    1 );
    	dayFader1.add( 18f, 0.2f, 0.3f, 0.7f,    1 );
    	dayFader1.add( 24f, 0f, 0f, 0.1f,    1 );
    	
    	dayFader4 = new DayFader();
    	dayFader4.add( 5f,  0f, 0f, 0.4f,    1 );
    	dayFader4.add( 12f, 0.2f, 0.4f, 0.9f,    1 );
    	dayFader4.add( 18f, 0.2f, 0.3f, 0.7f,    1 );
    	dayFader4.add( 24f, 0f, 0f, 0.1f,    1 );

    	dayFader2 = new DayFader();
    	dayFader2.add( 5f,  0.5f, 0f,  0.1f, 1 );
    	dayFader2.add( 12f, 0.8f, 0.8f, 0.93f, 1 );
    	dayFader2.add( 15f, 0.6f, 0.7f, 1f, 1 );
    	dayFader2.add( 16f, 1f, 0.7f, 0.3f, 1 );
    	dayFader2.add( 18f, 1f, 0.5f, 0.5f, 1 );
    	dayFader2.add( 24f, 0f, 0f,  0.6f, 1 );

    	dayFader3 = new DayFader();
    	dayFader3.add( 5f,  0.6f, 0.2f,  0f, 1 );
    	dayFader3.add( 12f, 0.8f, 0.8f, 0.93f, 1 );
    	dayFader3.add( 15f, 0.6f, 0.7f, 1f, 1 );
    	dayFader3.add( 16f, 1f, 0.6f, 0.3f, 1 );
    	dayFader3.add( 18f, 1f, 0.2f, 0.4f, 1 );
    	dayFader3.add( 24f, 0f, 0f,  0.6f, 1 );

        // Display density is only logged here.
        density = context.getResources().getDisplayMetrics().density;
        
        Log.i("wallpaper", "density: " + density );

        SharedPreferences prefs = context.getSharedPreferences("twin_trees_lwp", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        // Starts the clock at 7 × 3,600,000 = 25,200,000 ms until loadValues replaces it.
        timer = (7*60*60*1000);
        
    }

    /**
     * Guarded by initialized, so a repeated call (for example after the surface is created again)
     * does not reload bitmaps or create new textures.
     */
    public void init( GL10 gl ) {
        if ( initialized == true ) return;
        
    	Log.d("twintrees", "GameEngine.init");

    	// square goes around screen for background color
    	square = new Square(800f, 1500f);
    	
    	// painted trees
    	Bitmap bmp = loadBitmap( R.drawable.trees_cutout );
    	// Painted tree cut-out on a single-segment 17 × 17 plane; its vertices are later edited by
    	// tick to sway.
    	trees = new Plane(gl, bmp, 17f, 17f, 1, 1 );
    	origBgVertices = trees.vertices.clone();
    	
    	trees.y = -24.15f;
    	bmp.recycle();
    	
    	// the painted moon
    	bmp = loadBitmap( R.drawable.moon );
    	// Created at 40 × 40, but setMoonSize resizes it to moonSize + 20 when loadValues runs.
    	moon = new Plane(gl, bmp, 40f, 40f, 1, 1);
    	bmp.recycle();

    	// landscape
    	bmp = loadBitmap( R.drawable.landscape );
    	// Built without a bitmap so that the texture and its generated coordinates can be attached
    	// separately, keeping a handle in landscapeTexture.
    	landscape = new Plane(gl, null, 18.6f, 18.6f, 1,1);
    	Texture t = new Texture(gl, bmp);
    	landscapeTexture = t;
    	float[] texCoords = landscape.generateTextureCoordinates( true );
    	t.setTextureCoordinates( texCoords );
    	landscape.texture = t;
    	landscape.y = trees.y;
    	bmp.recycle();
    	
    	// clouds
        cloudsA = new Plane(gl, null, 140, 400f, 10, 10);
        // Both night cloud planes are 400 long and placed 400 apart, at y -200 and -600, so
        // together they tile a continuous strip that tick scrolls.
        cloudsB = new Plane(gl, null, 140, 400f, 10, 10);
    	cloudsA.y = -200;
    	cloudsB.y = -600;

    	bmp = loadBitmap( R.drawable.clouds_normal2 );
        cloudsDay = new Plane(gl, bmp, 140, 400f, 10, 10);
    	cloudsDay.y = -200;
    	bmp.recycle();
        
        bmp = loadBitmap( R.drawable.clouds_inverted );
        Texture t0 = new Texture(gl, bmp);
        bmp.recycle();
        
        // Coordinates are generated from cloudsA only, but cloudsB has the same size and segment
        // count, so the shared texture t0 maps the same way on both.
        texCoords = cloudsA.generateTextureCoordinates( true );
        t0.setTextureCoordinates( texCoords );
        cloudsA.texture = t0;
        
        cloudsB.texture = t0;
        
        lowCloudsA = new Plane(gl, null, 140f, 400f, 1,1);
        lowCloudsB = new Plane(gl, null, 140f, 400f, 1,1);
        
        // Low clouds are offset by the same 400 spacing as the high ones, starting at -100 and
        // -500.
        lowCloudsA.y = -100;
        lowCloudsB.y = -500;
        
    	bmp = loadBitmap( R.drawable.c3 );
    	t = new Texture(gl, bmp);
    	texCoords = lowCloudsA.generateTextureCoordinates( true );
    	t.setTextureCoordinates( texCoords );
        lowCloudsA.texture = t;
        lowCloudsB.texture = t;
    	bmp.recycle();
    	
    	// texture for particles
    	bmp = loadBitmap( R.drawable.leaf );
    	// One texture for every particle; the coordinates cover three corners of the image, (0,0),
    	// (0,1) and (1,0), matching a single triangle.
    	t = new Texture(gl, bmp);
    	texCoords = new float[] { 0,0, 0,1f, 1f,0 };
		t.setTextureCoordinates( texCoords );
		tps = new TriangleParticles(0, t, this);
		bmp.recycle();
    	
    	bmp = loadBitmap( R.drawable.numbers2 );
    	digits = new Digits(gl, 3, 2, bmp, 0.1f);
    	bmp.recycle();
    	
    	gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);
    	gl.glShadeModel(GL10.GL_SMOOTH);
    	
    	gl.glClearDepthf(1.0f);
    	gl.glEnable(GL10.GL_DEPTH_TEST);
    	gl.glEnable(GL10.GL_ALPHA_TEST);
    	// With LEQUAL, a fragment at the same depth as one already drawn still passes.
    	gl.glDepthFunc(GL10.GL_LEQUAL);
    	gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    	
    	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

    	// Set before loadValues so that tps and moon already exist when loadValues applies the
    	// particle count and the moon size.
    	initialized = true;
    	
    	this.loadValues();
    	
    }
    
    
    public void tick(GL10 gl) {
    	
    	// Guards the divisions by speed below.
    	if (speed == 0 ) speed = 1;
    	
    	switch(clock){
    	case CLOCK_REAL_TIME:
        	
        	timeSinceMidnight = System.currentTimeMillis() - lastMidnight;
        	// Rolls over to a new day once 24 h have passed since the stored midnight; recomputing
        	// after setLastMidnight keeps timeSinceMidnight under 86,400,000 ms, so the cast to
        	// int below fits.
        	if( timeSinceMidnight >= 24*60*60*1000 ) {
        		setLastMidnight();
        		timeSinceMidnight = System.currentTimeMillis() - lastMidnight;
        	}
        	timer = (int)timeSinceMidnight;
    		break;
    	case CLOCK_TIME_LAPSE:
    		timer += 60*1000;
    		// Wraps to midnight once the lapse passes 86,400,000 ms.
    		if( timer > 24*60*60*1000 ){
    			timer = 0;
    		}
    		break;
    	default:
    	}
    	
    	// Samples the four background faders at the current time; c1 to c4 feed corners 0 to 3 of
    	// the background square.
    	dayFader1.getColor(timer, c1);
    	dayFader2.getColor(timer, c2);
    	dayFader3.getColor(timer, c3);
    	dayFader4.getColor(timer, c4);
    	
    	if( c1 != null ){
    		square.changeColor( 0, c1.red, c1.green, c1.blue, c1.alpha);
    		square.changeColor( 1, c2.red, c2.green, c2.blue, c2.alpha);
    		square.changeColor( 2, c3.red, c3.green, c3.blue, c3.alpha);
    		square.changeColor( 3, c4.red, c4.green, c4.blue, c4.alpha);
    		
    		// Pushes the new corner colours into the square's drawing buffer; without this the
    		// changeColor calls would not appear.
    		square.copyColorsToBuffer();
    	}
    	
    	float mult = 0.1f;
    	float mult2 = 0.95f;

    	// sway the top corners of the trees
    	float sin1 = (float)Math.sin( counter * mult / speed );
    	// diff is half of sin1*0.95, so each corner moves by 0.475*sin1 around its rest value, at
    	// most ±0.475. With speed 5 the phase grows by 0.02 rad per frame, so one sway cycle takes
    	// about 314 frames.
    	float diff = 0.5f * (sin1*mult2);
    	trees.vertices[6] = origBgVertices[6] + (sin1*mult2 - diff);
    	trees.vertices[9] = origBgVertices[9] + (sin1*mult2 - diff);
    	trees.copyVerticesToBuffer();

    	// Recycles the strip: a plane that scrolls past y 200 jumps to 400 behind its partner. For
    	// example, when A reaches just over 200, B is near -200, so A moves to near -600.
    	if( cloudsA.y > 200 ){
    		cloudsA.y = cloudsB.y - 400;
    	}
    	if( cloudsB.y > 200 ){
    		cloudsB.y = cloudsA.y - 400;
    	}
    	
    	// Same recycling for the low clouds, but with a threshold of 300.
    	if( lowCloudsA.y > 300 ){
    		lowCloudsA.y = lowCloudsB.y - 400;
    	}
    	if( lowCloudsB.y > 300 ){
    		lowCloudsB.y = lowCloudsA.y - 400;
    	}
    	
    	float inc = 0.45f;
    	// At the default speed 5, high clouds advance 0.45/5 = 0.09 units per frame.
    	cloudsA.y += inc / speed;
    	cloudsB.y += inc / speed;
    	
    	// 0.40 × 1.1 × 2 = 0.88, so at speed 5 the low clouds advance 0.176 per frame, about twice
    	// as fast as the high ones.
    	inc = 0.40f * 1.1f * 2;
    	lowCloudsA.y += inc / speed;
    	lowCloudsB.y += inc / speed;
    }

    public void draw(GL10 gl) {

    	// tick runs before counter is incremented, so the sway phase in a frame uses the previous
    	// count.
    	tick(gl);
    	
        counter++;
    	
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );

        // draw bg
        gl.glEnable(GL10.GL_DITHER);
        
        // With depth testing off, layers are painted in call order, so each later layer covers the
        // earlier ones whatever its z distance.
        gl.glDisable(GL10.GL_DEPTH_TEST);
    	gl.glLoadIdentity();
		// Pushes the background to z -380, inside the far plane of 520 set in setSize.
		gl.glTranslatef(0f, 0f, -380f);
        
        // Blending is off for the opaque background square and turned back on for every layer
        // after it.
        gl.glDisable(GL10.GL_BLEND);
        square.draw(gl);
        gl.glEnable(GL10.GL_BLEND);

	    if (moonSize > 0 ) {
	    	// Additive blending makes the moon brighten what is behind it rather than cover it.
	    	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            
        	gl.glLoadIdentity();

    		// Settings are offset by 100; the defaults 40 and 166 place the moon at (-60, 66).
    		gl.glTranslatef(moonHorizontal - 100, moonVertical - 100, -370f);
    		
    		// moon is brightest at midnight and invisible at noon
    		float r = Math.abs( timer - 24*60*60*1000/2f ) / (24*60*60*1000/2f );
    		
    		// r is the distance from noon, 43,200,000 ms, scaled to 0..1. For example, at 06:00
    		// (21,600,000 ms) r is 0.5, and r alone sets the moon's alpha.
    		moon.setColor( 1f, 0.95f, 0.6f, r );
    		moon.draw(gl);
        	
        	// Restores ordinary alpha blending for the cloud layers.
        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        }

        // setValue refreshes each fader's interval fields, which the cloud branches read below.
        dayCloudFader.setValue( timer );
        highCloudFader.setValue( timer );
        
        
        if (highClouds == true ) {
        	gl.glLoadIdentity();

        	// Lifts the strip 25 up and 30 back, tilts it 65° about the x axis, and only then
        	// applies the scroll offset, so growing y moves clouds along the tilted plane.
        	gl.glTranslatef(-0f, 25, -30f);
        	gl.glRotatef(65f, 1, 0, 0 );
        	gl.glTranslatef(0f, cloudsA.y, 0);

        	// While the day fader's alpha is zero, the inverted-texture night clouds are drawn
        	// with the high-cloud colour; otherwise the daytime clouds are drawn at 0.7 of that
        	// alpha.
        	if( dayCloudFader.interval.alpha <= 0 ) {
        		cloudsA.setColor(0.11f, 0.01f, 0.1f, 0.4f * (1-dayCloudFader.interval.alpha));
        		cloudsA.setColor( highCloudFader.interval.red, 
            	          highCloudFader.interval.green, 
            	          highCloudFader.interval.blue, 
            	          highCloudFader.interval.alpha );

        		cloudsA.draw(gl);
        	} else {
        		cloudsDay.setColor( 1f, 1f, 1f, 0.7f * dayCloudFader.interval.alpha );
        		// One daytime plane serves both strip positions: it is moved to the current
        		// strip's y and drawn, then reused for the second strip.
        		cloudsDay.y = cloudsA.y;
        		cloudsDay.draw(gl);
        	}

        	gl.glLoadIdentity();

        	gl.glTranslatef(-0f, 25, -30f);
        	gl.glRotatef(65f, 1, 0, 0 );
        	gl.glTranslatef(0f, cloudsB.y, 0);

        	if( dayCloudFader.interval.alpha <= 0 ) {
        		cloudsB.setColor(0.01f, 0.01f, 0.1f, 0.4f); 
            	
            	cloudsB.setColor( highCloudFader.interval.red, 
  			          highCloudFader.interval.green, 
  			          highCloudFader.interval.blue, 
  			          highCloudFader.interval.alpha );

        		cloudsB.draw(gl);
        	} else {
        		cloudsDay.setColor( 1f, 1f, 1f, 0.7f * dayCloudFader.interval.alpha );
        		cloudsDay.y = cloudsB.y;
        		cloudsDay.draw(gl);
        	}
        }
        
        
        if (lowClouds == true ) {
        	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	
	    	gl.glLoadIdentity();
	
	    	gl.glTranslatef(0f, 7, -30f);
	    	gl.glRotatef(68f, 1, 0, 0 );
	    	
	    	gl.glTranslatef(0f, lowCloudsA.y, 0);
	    	
	    	// Sampled once and applied to both low-cloud planes, so the two halves of the strip
	    	// always match.
	    	lowCloudFader.setValue( timer );
	    	
	    	lowCloudsA.setColor( lowCloudFader.interval.red, lowCloudFader.interval.green, lowCloudFader.interval.blue, lowCloudFader.interval.alpha );
    		lowCloudsA.draw( gl );
	    	
	    	gl.glLoadIdentity();
	
	    	gl.glTranslatef(0f, 7, -30f);
	    	gl.glRotatef(68f, 1, 0, 0 );
	    	
	    	gl.glTranslatef(0f, lowCloudsB.y, 0);
	    	
        	lowCloudsB.setColor( lowCloudFader.interval.red, 
     			          lowCloudFader.interval.green, 
     			          lowCloudFader.interval.blue, 
     			          lowCloudFader.interval.alpha );

	    	lowCloudsB.draw( gl );
        }

        // From here the source colour is added unscaled while the destination is attenuated by
        // source alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // Landscape mode relies on landscapeWide, which only setSize creates when the width is at
        // least the height.
        if (landscapeMode == true ){
            gl.glLoadIdentity();
        	gl.glTranslatef(0f, -4.18f, -31f);
            trees.draw(gl);
        	
        	gl.glLoadIdentity();
        	gl.glTranslatef(0f, 0.33f,  -1f);
        	
	        // Only the blue channel of dayFader1 is used, applied to all three channels, so the
	        // wide landscape is tinted in grey levels.
	        landscapeWide.setColor( dayFader1.interval.blue, dayFader1.interval.blue, dayFader1.interval.blue, 1 );
	        
	        // Silhouette overrides the tint with solid black.
	        if (silhouette == true) {
	        	landscapeWide.setColor(0f, 0f, 0f, 1f );
	        }
        	landscapeWide.draw(gl);
        } else {
        	gl.glLoadIdentity();
        	gl.glTranslatef(0f, -4.55f, -32.91f);
        	landscape.setColor( dayFader2.interval.red, dayFader2.interval.green, dayFader2.interval.blue, 1 );

            if (silhouette == true) {
            	landscape.setColor( 0, 0, 0, 1f );
            }
            
        	// The landscape at z -32.91 is drawn before the trees at z -40, so the trees appear in
        	// front of it despite being farther away.
        	landscape.draw(gl);
        	
        	gl.glLoadIdentity();
        	gl.glTranslatef(0f, -7.18f, -40f);
        	trees.draw(gl);

        }
        
    	// Particles are drawn last, so they are on top of every other layer.
    	gl.glLoadIdentity();
		gl.glTranslatef(0f, 0f, -10f);
		tps.draw(gl);
    }

    /**
     * Must be called after init, since it resizes the cloud planes that init creates.
     */
    public void setSize(GL10 gl, int width, int height) {

    	Log.d("glwallpaper", "setSize: " + width + ", " + height );
    	
    	this.width = width;
    	this.height = height;
    	
    	aspect = (float) width / (float) height;
    	
    	// Define the part of the view port the user will see.
    	gl.glViewport(0, 0, width, height);

    	// Set the projection matrix.  This determines how the
    	// scene will be rendered into the view port.
    	gl.glMatrixMode(GL10.GL_PROJECTION);
    	gl.glLoadIdentity();
    	
    	// Field of view is 45° and the depth range is 1 to 520, which covers the background at
    	// -380.
    	GLU.gluPerspective(gl, 45.0f, (float) this.width / (float) this.height, 1f, 520f);
    	
    	// In portrait the square is min/1.4 by max/1.4; for 720 × 1280 that gives about 514.3 and
    	// 914.3.
    	if( this.width < this.height ) {
    		square = new Square( (float)Math.min(width, height) / 1.4f, (float)Math.max( width, height )/1.4f);

    		cloudsDay.setSize( 140f, 400f );
    		cloudsA.setSize( 140f, 400f );
    		cloudsB.setSize( 140f, 400f );
    		
    		lowCloudsA.setSize( 140f, 400f );
    		lowCloudsB.setSize( 140f, 400f );
    		
    		landscapeMode = false;
    	
    	} else {
    		// For a 1280 × 720 landscape this gives 1080 and about 914.3.
    		square = new Square( height*1.5f, width/1.4f );
    		
    		// The wide landscape is loaded only on the first landscape-size call and then kept.
    		if (landscapeWide == null) {
	    		int maxTextureSize = getMaxSize();
	    		
	    		// The device's maximum texture size is read only for the log; the bitmap size
	    		// comes from getMaxSize.
	    		IntBuffer glMaxTextureSize = IntBuffer.allocate(1);
	    		gl.glGetIntegerv( GL10.GL_MAX_TEXTURE_SIZE, glMaxTextureSize );
	    		Log.d("twintrees", "intbuffer: " + glMaxTextureSize.get(0) );
	    		
				// For a 1280 × 720 screen getMaxSize returns 2048, so the bitmap is decoded and
				// scaled to 2048 × 2048.
				Bitmap bmp = loadBitmap( R.drawable.landscape_wide2, maxTextureSize );
				
				landscapeWide = new Plane(gl, bmp, 1.5f, 1.5f, 1, 1);
				
	    		landscapeWide.y = 5;
	    		bmp.recycle();
    		}

    		cloudsDay.setSize( 400f, 400f );
    		cloudsA.setSize( 400f, 400f );
    		cloudsB.setSize( 400f, 400f );
    		
    		lowCloudsA.setSize( 400f, 400f );
    		lowCloudsB.setSize( 400f, 400f );

    		landscapeMode = true;
    	}
    	
    	// Leaves the modelview as identity, so calculateFrustum below derives the planes from the
    	// projection alone.
    	gl.glMatrixMode(GL10.GL_MODELVIEW);
    	gl.glLoadIdentity();

    	calculateFrustum((GL11)gl);

    }

    
    public void clearTexture(GL10 gl, Texture texture ){
    	clearTexture( gl, texture.textureId );
    }
    
    /**
     * Wraps the id in a direct, native-order buffer because glDeleteTextures reads the ids from a
     * buffer; exactly one texture name is deleted.
     */
    public void clearTexture(GL10 gl, int textureId ) {
    	IntBuffer texBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
  	  	
  	  	texBuffer.put(0, textureId);
  	  	gl.glDeleteTextures(1, texBuffer);
  	  	texBuffer.clear();
    }
    
    
    public Bitmap loadBitmap( int resource ) {
    	return loadBitmap( resource, -1 );
    }

    public Bitmap loadBitmap( String path ){
    	return loadBitmap( path, -1 );
    }

    public Bitmap loadBitmap( int resource, int maxSize ){
    	return loadBitmap(null, resource, maxSize);
    }
    
    public Bitmap loadBitmap( String path, int maxSize ){
    	return loadBitmap(path, -1, maxSize);
    }
    
    /**
     * A non-null path takes priority over resource. A maxSize below zero means "keep the decoded
     * width". Any exception is printed and yields null, as does a failed decode.
     */
    public Bitmap loadBitmap( String path, int resource, int maxSize ){

    	try{
    		
	    	BitmapFactory.Options options = getOptions( path, resource, maxSize );
	    	
	    	Bitmap bmp=null;
	    	if( path!=null ) {
	    		Log.i("wallpaper", "loading bmp: " + path );
	    		bmp = BitmapFactory.decodeFile( path, options );
	    	} else {
	    		bmp = BitmapFactory.decodeResource( context.getResources(), resource, options );
	    	}
	    		    	
	    	if( bmp==null ) return null;
	    	
	    	if( maxSize < 0 ){
	    		maxSize = bmp.getWidth();
	    	}
	    	
	    	// Only the width is compared, but the result is forced square: a 1000 × 600 decode
	    	// with maxSize 1024 becomes 1024 × 1024, while a width that already equals maxSize
	    	// leaves the shape untouched.
	    	if( bmp.getWidth() > maxSize || bmp.getWidth() < maxSize){
				
				//scale bitmap
				bmp = Bitmap.createScaledBitmap( bmp, maxSize, maxSize, true );
			}

	    	return bmp;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    	
    }
    
    

    public BitmapFactory.Options getOptions( String path, int maxSize ){
    	return getOptions( path, -1, maxSize );
    }

    public BitmapFactory.Options getOptions( int resource, int maxSize ){
    	return getOptions( null, resource, maxSize );
    }

    /**
     * First pass decodes only the bounds to learn outWidth, then derives the sample size and
     * checks memory before switching to a full decode.
     */
    public BitmapFactory.Options getOptions( String path, int resource, int maxSize ){

    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	
    	// If the Options object has the inJustDecodeBounds field set to true, 
    	// the BitmapFactory.decode*() methods will return null (no Bitmap) 
    	// but the outWidth, outHeight and outMimeType options fields will still be set, 
    	// allowing you to read the image's dimensions and type.
    	options.inJustDecodeBounds = true;
    	// Turns off density scaling of resources, so the bounds and the later decode use the
    	// file's own pixel size.
    	options.inScaled = false;
    	if( path!=null ) {
    		BitmapFactory.decodeFile( path, options );
    	} else if( resource > -1 ) {
    		BitmapFactory.decodeResource( context.getResources(), resource, options );
    	}
    	
    	if( maxSize < 1 ){
    		// Without a limit the target becomes the power-of-two step above the width; for
    		// example, width 1500 gives 2048.
    		maxSize = getNextPOT( options.outWidth );
    	}
    	
    	if( options.outWidth <= maxSize ){
        	options.inSampleSize = 1;
    	} else {
        	float factor = (float)options.outWidth / (float)maxSize;
        	// The sample size is the truncated ratio; for example, width 3000 with maxSize 1024
        	// gives 2.93, so 2.
        	options.inSampleSize = (int)factor;
    	}
    	
    	// For maxSize 2048 the estimate is 2048 × 2048 × 32 = 134,217,728 bytes.
    	long estimate = maxSize * maxSize * 32; // 4 bytes per pixel x 8 for ugly estimate
    	long maxMem = Runtime.getRuntime().maxMemory();
    	Log.d("glwallpaper", "max memory:   " + maxMem );
    	Log.d("glwallpaper", "estimate bmp: " + estimate );
    	
    	if( estimate > maxMem ){
    		Log.d("glwallpaper", "too large for memory - trying to reduce");
    		// Retries with half the size, which repeats the bounds decode, until the estimate fits
    		// in the heap limit.
    		return getOptions( path, resource, maxSize/2 );
    	}
    	
	    options.inJustDecodeBounds = false;
    	
    	return options;
    }
    
    /**
     * Returns the smallest of 512, 1024, 2048 and 4096 that is not below the longer screen side,
     * capped at 4096. For example, 1280 gives 2048 and exactly 1024 gives 1024.
     */
    public int getMaxSize(){
    	int max = Math.max( width, height );

    	int pot;
    	if( max > 2048 ){
    		pot=4096;
    	} else if( max > 1024 ){
    		pot=2048;
    	} else if( max > 512 ){
    		pot=1024;
    	} else {
    		pot=512;
    	}
    	
    	return pot;
    }
    
	/**
	 * Adds 20 to the requested size and keeps the plane square; the default of 30 gives 50 × 50.
	 * Before init the moon does not exist and this does nothing.
	 */
	public void setMoonSize( int size ){
		if (moon != null ) {
		    moon.setSize( size + 20, size + 20 );
		}
	}
    
    public void loadValues() {
    	
        SharedPreferences prefs = context.getSharedPreferences("twin_trees_lwp", Context.MODE_PRIVATE);
        
        unlockSettings = prefs.getBoolean("unlock_settings", false );
        // Unlocked settings raise the default particle count from 50 to 150.
        particleCount = prefs.getInt("particle_count", (unlockSettings==true ? 150 : 50) );
       
        // getInt throws if the key was stored with another type; in that case the scene falls back
        // to 9 h = 32,400,000 ms.
        try {
        	timeOfDay = prefs.getInt("time_of_day", 9*60*60*1000);
        } catch( Exception e ){
        	timeOfDay = (9*60*60*1000);
        }
        
        moonSize = prefs.getInt("moon_size", 30);
        moonHorizontal = prefs.getInt("moon_horizontal", 40);
        moonVertical = prefs.getInt("moon_vertical", 166);
        
        speed = prefs.getInt("speed", 5 );
        
        // Clamps zero and negative speeds to 1, since speed is a divisor in tick.
        if( speed < 1 ){
        	speed = 1;
        }
        
        silhouette = prefs.getBoolean("silhouette", false);
        trueColor = prefs.getBoolean("true_color", false );
        
        highClouds = prefs.getBoolean("high_clouds", true);
        lowClouds = prefs.getBoolean("low_clouds", true);
        
        // tps is still null when this runs before init; init later calls this method again.
        if( tps!=null ){
        	tps.setParticleCount( particleCount );
        }
        
        // A moon size of 0 skips the resize; draw also hides the moon in that case.
        if( moonSize > 0 ){
        	setMoonSize(moonSize);
        }
        
        // Runs on every preference change, so changing any setting resets the clock to timeOfDay.
        timer = timeOfDay;
        
        // a time of day of -1 means follow the real clock
        if( timeOfDay == -1 ){
        	// timer briefly holds -1 here until the next tick replaces it with the real time.
        	clock = CLOCK_REAL_TIME;
        } else {
        	clock = CLOCK_FIXED_TIME;
        }
    }

	/**
	 * Sums the local hour, minute, second and millisecond into a millisecond offset, then
	 * subtracts it from now; at 14:30:05.250 the offset is 52,205,250 ms.
	 */
	public void setLastMidnight(){
		
		java.util.Calendar cal = java.util.Calendar.getInstance();
	    
        Log.d("twintrees", " H: " + cal.get(java.util.Calendar.HOUR_OF_DAY) );
        Log.d("twintrees", " M: " + cal.get(java.util.Calendar.MINUTE) );
        Log.d("twintrees", " S: " + cal.get(java.util.Calendar.SECOND) );
        Log.d("twintrees", "MS: " + cal.get(java.util.Calendar.MILLISECOND) );
	    
	    timeSinceMidnight = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
	    timeSinceMidnight += cal.get(java.util.Calendar.MINUTE) * 60 * 1000;
	    timeSinceMidnight += cal.get(java.util.Calendar.SECOND)  * 1000;
	    timeSinceMidnight += cal.get(java.util.Calendar.MILLISECOND);
	    
	    lastMidnight = System.currentTimeMillis() - timeSinceMidnight;
	    
	}
    
    /**
     * Ignores which key changed and reloads every setting.
     */
    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
    	loadValues(); 
    }

    
    /**
     * Reads both matrices back through GL11, so the GL passed in must support glGetFloatv; the
     * heap buffers let the values be read as plain arrays.
     */
    public void calculateFrustum(GL11 gl) {
    	
    	FloatBuffer mm = FloatBuffer.allocate( 16 );
    	FloatBuffer pm = FloatBuffer.allocate( 16 );
    	
        gl.glGetFloatv( GL11.GL_PROJECTION_MATRIX, pm );
        gl.glGetFloatv( GL11.GL_MODELVIEW_MATRIX, mm );
    	
        float[] mModl = mm.array();
        float[] mProj = pm.array();
        
        // Now that we have our modelview and projection matrix, if we combine these 2 matrices,
        // it will give us our clipping planes.  To combine 2 matrices, we multiply them.
        
        float   clip[] = new float[16];

        // Each clip entry combines the modelview and projection matrices, both in OpenGL's
        // column-major order, so clip is the combined matrix in that same order.
        clip[ 0 ] = mModl[ 0 ] * mProj[ 0 ] + mModl[ 1 ] * mProj[ 4 ] + mModl[ 2 ] * mProj[ 8 ] + mModl[ 3 ] * mProj[ 12 ];
        clip[ 1 ] = mModl[ 0 ] * mProj[ 1 ] + mModl[ 1 ] * mProj[ 5 ] + mModl[ 2 ] * mProj[ 9 ] + mModl[ 3 ] * mProj[ 13 ];
        clip[ 2 ] = mModl[ 0 ] * mProj[ 2 ] + mModl[ 1 ] * mProj[ 6 ] + mModl[ 2 ] * mProj[ 10 ] + mModl[ 3 ] * mProj[ 14 ];
        clip[ 3 ] = mModl[ 0 ] * mProj[ 3 ] + mModl[ 1 ] * mProj[ 7 ] + mModl[ 2 ] * mProj[ 11 ] + mModl[ 3 ] * mProj[ 15 ];
        clip[ 4 ] = mModl[ 4 ] * mProj[ 0 ] + mModl[ 5 ] * mProj[ 4 ] + mModl[ 6 ] * mProj[ 8 ] + mModl[ 7 ] * mProj[ 12 ];
        clip[ 5 ] = mModl[ 4 ] * mProj[ 1 ] + mModl[ 5 ] * mProj[ 5 ] + mModl[ 6 ] * mProj[ 9 ] + mModl[ 7 ] * mProj[ 13 ];
        clip[ 6 ] = mModl[ 4 ] * mProj[ 2 ] + mModl[ 5 ] * mProj[ 6 ] + mModl[ 6 ] * mProj[ 10 ] + mModl[ 7 ] * mProj[ 14 ];
        clip[ 7 ] = mModl[ 4 ] * mProj[ 3 ] + mModl[ 5 ] * mProj[ 7 ] + mModl[ 6 ] * mProj[ 11 ] + mModl[ 7 ] * mProj[ 15 ];
        clip[ 8 ] = mModl[ 8 ] * mProj[ 0 ] + mModl[ 9 ] * mProj[ 4 ] + mModl[ 10 ] * mProj[ 8 ] + mModl[ 11 ] * mProj[ 12 ];
        clip[ 9 ] = mModl[ 8 ] * mProj[ 1 ] + mModl[ 9 ] * mProj[ 5 ] + mModl[ 10 ] * mProj[ 9 ] + mModl[ 11 ] * mProj[ 13 ];
        clip[ 10 ] = mModl[ 8 ] * mProj[ 2 ] + mModl[ 9 ] * mProj[ 6 ] + mModl[ 10 ] * mProj[ 10 ] + mModl[ 11 ] * mProj[ 14 ];
        clip[ 11 ] = mModl[ 8 ] * mProj[ 3 ] + mModl[ 9 ] * mProj[ 7 ] + mModl[ 10 ] * mProj[ 11 ] + mModl[ 11 ] * mProj[ 15 ];
        clip[ 12 ] = mModl[ 12 ] * mProj[ 0 ] + mModl[ 13 ] * mProj[ 4 ] + mModl[ 14 ] * mProj[ 8 ] + mModl[ 15 ] * mProj[ 12 ];
        clip[ 13 ] = mModl[ 12 ] * mProj[ 1 ] + mModl[ 13 ] * mProj[ 5 ] + mModl[ 14 ] * mProj[ 9 ] + mModl[ 15 ] * mProj[ 13 ];
        clip[ 14 ] = mModl[ 12 ] * mProj[ 2 ] + mModl[ 13 ] * mProj[ 6 ] + mModl[ 14 ] * mProj[ 10 ] + mModl[ 15 ] * mProj[ 14 ];
        clip[ 15 ] = mModl[ 12 ] * mProj[ 3 ] + mModl[ 13 ] * mProj[ 7 ] + mModl[ 14 ] * mProj[ 11 ] + mModl[ 15 ] * mProj[ 15 ];

        // Now we actually want to get the sides of the frustum.  To do this we take
        // the clipping planes we received above and extract the sides from them.

        // This will extract the RIGHT side of the frustum
        frustum[ 0 ][ 0 ] = clip[ 3 ] - clip[ 0 ];
        // Each plane is the fourth row of the combined matrix plus or minus another row, read as
        // (a, b, c, d) of ax + by + cz + d.
        frustum[ 0 ][ 1 ] = clip[ 7 ] - clip[ 4 ];
        frustum[ 0 ][ 2 ] = clip[ 11 ] - clip[ 8 ];
        frustum[ 0 ][ 3 ] = clip[ 15 ] - clip[ 12 ];

        // Dividing all four terms by the length of (a, b, c) makes the normal unit length, so a
        // point's plane equation gives its signed distance.
        float magnitude = (float) Math.sqrt( frustum[ 0 ][ 0 ] * frustum[ 0 ][ 0 ] + frustum[ 0 ][ 1 ] * frustum[ 0 ][ 1 ] + frustum[ 0 ][ 2 ] * frustum[ 0 ][ 2 ] );
        frustum[ 0 ][ 0 ] /= magnitude;
        frustum[ 0 ][ 1 ] /= magnitude;
        frustum[ 0 ][ 2 ] /= magnitude;
        frustum[ 0 ][ 3 ] /= magnitude;

        // This will extract the LEFT side of the frustum
        frustum[ 1 ][ 0 ] = clip[ 3 ] + clip[ 0 ];
        frustum[ 1 ][ 1 ] = clip[ 7 ] + clip[ 4 ];
        frustum[ 1 ][ 2 ] = clip[ 11 ] + clip[ 8 ];
        frustum[ 1 ][ 3 ] = clip[ 15 ] + clip[ 12 ];
        magnitude = (float) Math.sqrt( frustum[ 1 ][ 0 ] * frustum[ 1 ][ 0 ] + frustum[ 1 ][ 1 ] * frustum[ 1 ][ 1 ] + frustum[ 1 ][ 2 ] * frustum[ 1 ][ 2 ] );
        frustum[ 1 ][ 0 ] /= magnitude;
        frustum[ 1 ][ 1 ] /= magnitude;
        frustum[ 1 ][ 2 ] /= magnitude;
        frustum[ 1 ][ 3 ] /= magnitude;

        // This will extract the BOTTOM side of the frustum
        frustum[ 2 ][ 0 ] = clip[ 3 ] + clip[ 1 ];
        frustum[ 2 ][ 1 ] = clip[ 7 ] + clip[ 5 ];
        frustum[ 2 ][ 2 ] = clip[ 11 ] + clip[ 9 ];
        frustum[ 2 ][ 3 ] = clip[ 15 ] + clip[ 13 ];
        magnitude = (float) Math.sqrt( frustum[ 2 ][ 0 ] * frustum[ 2 ][ 0 ] + frustum[ 2 ][ 1 ] * frustum[ 2 ][ 1 ] + frustum[ 2 ][ 2 ] * frustum[ 2 ][ 2 ] );
        frustum[ 2 ][ 0 ] /= magnitude;
        frustum[ 2 ][ 1 ] /= magnitude;
        frustum[ 2 ][ 2 ] /= magnitude;
        frustum[ 2 ][ 3 ] /= magnitude;

        // This will extract the TOP side of the frustum
        frustum[ 3 ][ 0 ] = clip[ 3 ] - clip[ 1 ];
        frustum[ 3 ][ 1 ] = clip[ 7 ] - clip[ 5 ];
        frustum[ 3 ][ 2 ] = clip[ 11 ] - clip[ 9 ];
        frustum[ 3 ][ 3 ] = clip[ 15 ] - clip[ 13 ];
        magnitude = (float) Math.sqrt( frustum[ 3 ][ 0 ] * frustum[ 3 ][ 0 ] + frustum[ 3 ][ 1 ] * frustum[ 3 ][ 1 ] + frustum[ 3 ][ 2 ] * frustum[ 3 ][ 2 ] );
        frustum[ 3 ][ 0 ] /= magnitude;
        frustum[ 3 ][ 1 ] /= magnitude;
        frustum[ 3 ][ 2 ] /= magnitude;
        frustum[ 3 ][ 3 ] /= magnitude;

        // This will extract the BACK side of the frustum
        frustum[ 4 ][ 0 ] = clip[ 3 ] - clip[ 2 ];
        // The back plane corresponds to the far distance of 520 set by gluPerspective in setSize.
        frustum[ 4 ][ 1 ] = clip[ 7 ] - clip[ 6 ];
        frustum[ 4 ][ 2 ] = clip[ 11 ] - clip[ 10 ];
        frustum[ 4 ][ 3 ] = clip[ 15 ] - clip[ 14 ];
        magnitude = (float)Math.sqrt( frustum[ 4 ][ 0 ] * frustum[ 4 ][ 0 ] + frustum[ 4 ][ 1 ] * frustum[ 4 ][ 1 ] + frustum[ 4 ][ 2 ] * frustum[ 4 ][ 2 ] );
        frustum[ 4 ][ 0 ] /= magnitude;
        frustum[ 4 ][ 1 ] /= magnitude;
        frustum[ 4 ][ 2 ] /= magnitude;
        frustum[ 4 ][ 3 ] /= magnitude;

        // This will extract the FRONT side of the frustum
        frustum[ 5 ][ 0 ] = clip[ 3 ] + clip[ 2 ];
        // The front plane corresponds to the near distance of 1.
        frustum[ 5 ][ 1 ] = clip[ 7 ] + clip[ 6 ];
        frustum[ 5 ][ 2 ] = clip[ 11 ] + clip[ 10 ];
        frustum[ 5 ][ 3 ] = clip[ 15 ] + clip[ 14 ];
        magnitude = (float)Math.sqrt( frustum[ 5 ][ 0 ] * frustum[ 5 ][ 0 ] + frustum[ 5 ][ 1 ] * frustum[ 5 ][ 1 ] + frustum[ 5 ][ 2 ] * frustum[ 5 ][ 2 ] );
        frustum[ 5 ][ 0 ] /= magnitude;
        frustum[ 5 ][ 1 ] /= magnitude;
        frustum[ 5 ][ 2 ] /= magnitude;
        frustum[ 5 ][ 3 ] /= magnitude;
    }
    
    
    /**
     * Rounds up to a power-of-two step, but inputs of 2 to 4 all give 4, anything under 2 gives 1,
     * and anything above 2048 is capped at 4096; for example, 1500 gives 2048.
     */
    public int getNextPOT( int n ){
    	if( n < 2){
    		return 1;
    	} else if( n <= 4 ) {
    		return 4;
    	} else if( n <= 8 ) {
    		return 8;
    	} else if( n <= 16 ) {
    		return 16;
    	} else if( n <= 32 ) {
    		return 32;
    	} else if( n <= 64 ) {
    		return 64;
    	} else if( n <= 128 ) {
    		return 128;
    	} else if( n <= 256 ) {
    		return 256;
    	} else if( n <= 512 ) {
    		return 512;
    	} else if( n <= 1024 ) {
    		return 1024;
    	} else if( n <= 2048 ) {
    		return 2048;
    	}
    	
    	return 4096;
    }

}
