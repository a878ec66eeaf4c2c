// Stand-in for Urban Airship's Google Play services check (not served): c tells whether the
// Play Store app is installed, a hands on to play-services-base's GoogleApiAvailability.
package com.urbanairship.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GoogleApiAvailability;

public final class b {

    public static boolean c(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void a(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int error = availability.isGooglePlayServicesAvailable(activity);
        if (availability.isUserResolvableError(error)) {
            availability.getErrorDialog(activity, error, 0).show();
        }
    }
}
