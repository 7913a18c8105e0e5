// Stand-in for the Places SDK's compat Place (places-compat can't be had here): a picked place's name and position.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
