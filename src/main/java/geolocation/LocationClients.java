/*
 * Builds a LocationClient for callers outside geolocation, because its constructor is
 * package-private.
 */
package geolocation;

import android.content.Context;

public class LocationClients {

    public static LocationClient create(Context context) {
        return new LocationClient(context);
    }
}
