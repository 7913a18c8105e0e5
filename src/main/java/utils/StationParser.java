/*
 * Turns one JSON site into a Station; missing optional parts become empty lists, "" or null.
 */
package utils;

import android.content.Context;

import com.mobile.carburant.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.Carburant;
import model.Station;

/**
 * Reads one site object of the stations API: id, name, address, optional latitude, longitude
 * and distance, services and carburants (title, price, majoration, rupture, ruptureInfo).
 */
public class StationParser {

    /** The station, or null when the site can't be read. */
    public static Station parseStation(JSONObject site, Context context) {
        try {
            List<Carburant> carburants = new ArrayList<>();
            JSONArray fuels = site.optJSONArray("carburants");
            // A missing carburants array gives an empty list. A fuel without a title, or an entry
            // that is not an object, makes the whole site unreadable.
            for (int i = 0; fuels != null && i < fuels.length(); i++) {
                JSONObject fuel = fuels.getJSONObject(i);
                carburants.add(new Carburant(fuel.getString("title"), fuel.optString("price"), fuel.optString("majoration"),
                        fuel.optString("rupture", "false"), fuel.optString("ruptureInfo")));
            }
            List<String> services = new ArrayList<>();
            JSONArray names = site.optJSONArray("services");
            for (int i = 0; names != null && i < names.length(); i++) services.add(names.getString(i));

            // has is true for any value under the key, so a latitude that getDouble can't read
            // makes the whole site unreadable. An absent key gives null.
            Double latitude = site.has("latitude") ? site.getDouble("latitude") : null;
            Double longitude = site.has("longitude") ? site.getDouble("longitude") : null;
            // id and name are required: without them getString throws and parseStation returns
            // null. address and distance default to "". The context argument is not used.
            return new Station(site.getString("id"), site.getString("name"), site.optString("address"),
                    site.optString("distance"), latitude, longitude, R.drawable.station_logo, carburants, services);
        } catch (JSONException e) {
            return null;
        }
    }
}
