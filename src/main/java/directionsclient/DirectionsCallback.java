/*
 * Receives the outcome of DirectionsRequestBuilder.execute on the main thread: the parsed answer
 * with its raw JSON, or the error.
 */
package directionsclient;

import directions.DirectionsResponse;

public interface DirectionsCallback {
    void onSuccess(DirectionsResponse response, String rawBody);

    void onFailure(Throwable throwable);
}
