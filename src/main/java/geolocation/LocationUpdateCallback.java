package geolocation;

import com.google.android.gms.location.LocationResult;

public interface LocationUpdateCallback {
    void onLocationResult(LocationResult locationResult);
}
