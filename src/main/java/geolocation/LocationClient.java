/*
 * Returns fixes in the Play services shapes, a Task and a LocationCallback, while reading them
 * from LocationManager's GPS and network providers.
 */
package geolocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/**
 * The device's location through the platform's LocationManager, from the GPS and network
 * providers. Callers check the location permissions first.
 */
@SuppressLint("MissingPermission")
public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final LocationManager locationManager;

    LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the two providers, or null. */
    public Task<Location> getLastLocation() {
        // The strict > keeps the GPS fix when both times are equal. The Task is already complete,
        // so its listeners run without waiting.
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
        }
        return Tasks.forResult(newest);
    }

    /** Hands each fix to the callback on the looper, and stops after the request's number of updates. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // Read once here. The listener below counts the fixes from both providers together.
        final int numUpdates = request.getNumUpdates();
        LocationListener listener = new LocationListener() {
            int received;

            @Override
            public void onLocationChanged(Location location) {
                // Fixes already queued on the looper when the listener is removed are dropped
                // here. With a count of 1, the first fix takes received to 1, removes the listener
                // and is handed on; a second fix from the other provider then returns at this
                // check. With a count of zero, no fix is ever handed on.
                if (received >= numUpdates) return;
                if (++received >= numUpdates) locationManager.removeUpdates(this);
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        // Only enabled providers are registered, with the request's interval as the minimum time
        // and 0 m as the minimum distance. If neither provider is enabled, no fix ever comes.
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider))
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
        }
    }
}
