// Stand-in for the device's geocoding service under Robolectric (written for this project): Robolectric's own
// ShadowGeocoder answers only for the Geocoder instance a caller configured, while the app makes its own. The host
// (a test or the start) names places with addPlace; getFromLocation answers the nearest ones within 10 km.
package com.example.gazirbag.shadows;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    private static final List<Address> places = new ArrayList<>();

    public static void addPlace(Address place) {
        places.add(place);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Comparator<Address> byDistance = Comparator.comparingDouble(a -> distance(a, latitude, longitude));
        return places.stream().filter(a -> distance(a, latitude, longitude) < 10_000).sorted(byDistance)
                .limit(maxResults).toList();
    }

    private static float distance(Address place, double latitude, double longitude) {
        float[] meters = new float[1];
        Location.distanceBetween(place.getLatitude(), place.getLongitude(), latitude, longitude, meters);
        return meters[0];
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
