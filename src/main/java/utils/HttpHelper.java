/*
 * Points server URLs at an override host, and POSTs JSON bodies over HttpURLConnection, returning
 * the reply as text.
 */
package utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTTP calls to the app's servers. Every server URL goes through url(): when the system
 * property "carburant.server" is set (e.g. http://127.0.0.1:8080), it replaces the URL's scheme
 * and host.
 */
public class HttpHelper {

    public static String url(String url) {
        String server = System.getProperty("carburant.server");
        if (server == null || server.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    /** POSTs the JSON and returns the response body. */
    public static String post(String url, JSONObject json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url(url)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an error status, so a 4xx or 5xx reply reaches the caller
            // as an IOException instead of a body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                // The bytes are decoded only once they are all read, so a UTF-8 character split
                // across two 4096-byte reads still comes out whole.
                return body.toString("UTF-8");
            }
        } finally {
            // Runs after success and after every exception.
            connection.disconnect();
        }
    }
}
