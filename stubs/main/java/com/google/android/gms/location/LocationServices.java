// Stand-in for play-services-location's LocationServices, written for this project: the real one
// needs the Google Play services app. Not Google's code; only the member the app calls.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
