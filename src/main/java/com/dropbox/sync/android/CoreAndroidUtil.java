package com.dropbox.sync.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

/**
 * Android helpers: the main thread, device facts for the native environment, and fatal errors.
 */
class CoreAndroidUtil {
    private static final String TAG = CoreAndroidUtil.class.getName();

    private static Handler sMainHandler = null;

    private static synchronized Handler getMainHandler() {
        if (null == sMainHandler) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Runs a user callback later on the main thread, whatever thread this is called from.
     */
    static void postUserCallback(Runnable r) {
        getMainHandler().post(r);
    }

    static boolean isUiThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Ends the app on an error the library can't recover from: the error is thrown on the main
     * thread, where nothing catches it. With {@code throwHere} it is thrown on this thread too.
     */
    static void exitOnFatalError(final String msg, final Throwable ex, boolean throwHere) {
        CoreLogger.getGlobal().e(TAG, "Fatal error: " + msg, ex);
        final DbxRuntimeException.Internal fatal = new DbxRuntimeException.Internal(msg, ex);
        if (throwHere) {
            throw fatal;
        }
        postUserCallback(new Runnable() {
            @Override
            public void run() {
                throw fatal;
            }
        });
    }

    static String getSystemManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getSystemModel() {
        return Build.MODEL;
    }

    static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the screen size in pixels, as "width x height".
     */
    static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns the memory, in MB, an app with a large heap may use.
     */
    static int getLargeMemoryClass(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getLargeMemoryClass();
    }
}
