/*
 * Collects an API key, an origin and a destination, then execute builds a Retrofit client, sends
 * one GET to maps/api/directions/json and hands the result to a DirectionsCallback. The base URL
 * passes through HttpHelper.url, so the carburant.server property can point it at another host.
 * The reply arrives as a raw JsonObject and is turned into a DirectionsResponse with the same Gson
 * instance.
 */
package directionsclient;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import converter.gson.GsonConverterFactory;
import directions.DirectionsResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;
import utils.HttpHelper;

/**
 * Asks the Google Directions web service for the route between two points, through Retrofit,
 * and answers on the main thread.
 */
public class DirectionsRequestBuilder {

    interface DirectionsService {
        @GET("maps/api/directions/json")
        Call<JsonObject> route(@Query("origin") String origin, @Query("destination") String destination, @Query("key") String key);
    }

    private final String key;
    private LatLng origin;
    private LatLng destination;

    private DirectionsRequestBuilder(String key) {
        this.key = key;
    }

    public static DirectionsRequestBuilder newBuilder(String key) {
        return new DirectionsRequestBuilder(key);
    }

    public DirectionsRequestBuilder origin(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public DirectionsRequestBuilder destination(LatLng destination) {
        this.destination = destination;
        return this;
    }

    /**
     * Origin and destination must both be set first. Each is sent as "latitude,longitude", so
     * (48.2674, 2.6966) becomes origin=48.2674,2.6966. A new Retrofit client is built on every
     * call.
     */
    public void execute(final DirectionsCallback callback) {
        final Gson gson = new Gson();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // callbackExecutor posts Retrofit's callbacks to the main looper, so both callback methods
        // run on the UI thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpHelper.url("https://maps.googleapis.com/"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(mainThread::post)
                .build();
        retrofit.create(DirectionsService.class)
                .route(origin.latitude + "," + origin.longitude, destination.latitude + "," + destination.longitude, key)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Retrofit leaves body null for a non-2xx reply, and this becomes an
                        // IllegalStateException naming the code, such as "HTTP 403". Only this
                        // counts as a failure here: a service status such as NOT_FOUND still
                        // reaches onSuccess, so callers must check getStatus.
                        if (response.body() == null) {
                            callback.onFailure(new IllegalStateException("HTTP " + response.code()));
                            return;
                        }
                        // rawBody is the JsonObject serialized again by toString, not the bytes
                        // that were received.
                        callback.onSuccess(gson.fromJson(response.body(), DirectionsResponse.class), response.body().toString());
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        callback.onFailure(t);
                    }
                });
    }
}
