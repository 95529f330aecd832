package com.dev.applicationlock.lock;

import android.app.WallpaperManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's wallpaper for Activity_Login's background: Robolectric 4.18.1's own WallpaperManager
 * shadow names android.app.wallpaper.WallpaperDescription, which the SDK 35 runtime lacks, so
 * WallpaperManager cannot even load. This one stands in for it with a plain dark wallpaper.
 */
@Implements(WallpaperManager.class)
public class TestWallpaper {
    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(Color.DKGRAY);
    }
}
