/*
 * Joins any number of values into one line and records it with Crashlytics.log, so the text goes
 * into Crashlytics' log rather than logcat.
 */
package de.teldatia.dfv.rahmenapp_v3.Utility;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public final class Logger {

    public static void log(Object ... arguments) {
        logAtLevel(Log.VERBOSE, arguments);
    }

    /**
     * Each argument is followed by one space, so ("a", 1) gives "a 1 " with a trailing space. A
     * null argument appears as "null".
     */
    private static String joinArguments(Object[] arguments) {
        StringBuilder builder = new StringBuilder();
        for (Object argument : arguments) {
            builder.append(argument);
            builder.append(" ");
        }
        return builder.toString();
    }

    private static void logAtLevel(int level, Object ... arguments) {
        Crashlytics.log(joinArguments(arguments));
    }
}
