/*
 * Gson fills status and routes from the JSON keys of the same names; routes stays null when the
 * answer has none.
 */
package directions;

import java.util.List;

/**
 * A Google Directions web service answer: its status ("OK", "NOT_FOUND", ...) and routes.
 */
public class DirectionsResponse {

    private String status;
    private List<Route> routes;

    public String getStatus() { return status; }

    public List<Route> getRoutes() { return routes; }
}
