// Stand-in for the Places SDK's compat PlaceAutocomplete (places-compat can't be had here): opens PlacePickerActivity and reads its result.
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.Place;

public final class PlaceAutocomplete {
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String NAME = "place_name";
    static final String LAT = "place_lat";
    static final String LNG = "place_lng";
    static final String CODE = "status_code";
    static final String MESSAGE = "status_message";

    private PlaceAutocomplete() {}

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // Never throws either Play services exception here, and opens the local town list, not
            // a search backed by the Places service as in the SDK.
            return new Intent(activity, PlacePickerActivity.class).putExtra("mode", mode);
        }
    }

    public static Place getPlace(Context c, Intent data) {
        String name = data.getStringExtra(NAME);
        // A result without these extras still gives a Place here, with a null name at latitude and
        // longitude 0, where the SDK reads a place the service returned.
        LatLng latLng = new LatLng(data.getDoubleExtra(LAT, 0), data.getDoubleExtra(LNG, 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static Status getStatus(Context c, Intent data) {
        return new Status(data.getIntExtra(CODE, CommonStatusCodes.ERROR), data.getStringExtra(MESSAGE));
    }
}
