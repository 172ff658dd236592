package android.app.wallpaper;

/**
 * Stand-in for a class of Android 16 that Robolectric 4.18.1's WallpaperManager shadow names in a
 * method signature; SDK 35, the one the tests run on, lacks it, and the shadow cannot load without
 * it. Nothing calls it.
 */
public final class WallpaperDescription {
}
