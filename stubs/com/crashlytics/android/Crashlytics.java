// Stand-in for the Crashlytics crash reporter (not served): its log writes the line to logcat.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
