/*
 * Records the app's external cache folder path in a static field once at startup, so other code
 * can build cache file paths from it.
 */
package com.melsavex.share;

import android.app.Application;

import java.io.File;

public class MyApplication extends Application {
    /**
     * The app's external cache folder, ending with a separator, so paths are built as
     * CACHE_PATH + name.
     */
    public static String CACHE_PATH;

    @Override
    public void onCreate() {
        super.onCreate();
        CACHE_PATH = getExternalCacheDir().getAbsolutePath() + File.separator;
    }
}
