package android.app.wallpaper;

/**
 * Stand-in: an empty placeholder for an Android 16 class that Robolectric 4.18.1's
 * WallpaperManager shadow names. Android 15 (the SDK the tests run on) lacks it, so without this
 * WallpaperManager.getInstance fails with NoClassDefFoundError. Nothing uses it.
 */
public class WallpaperDescription {
}
