package com.dev.applicationlock;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
 * which the SDK 35 jar lacks; this empty shadow takes its place for every test
 * (robolectric.properties), so the lock screen's wallpaper background runs the framework code.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperShadow {
}
