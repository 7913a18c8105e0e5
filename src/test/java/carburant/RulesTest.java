/*
 * Checks two rules of the app. The first is how `StationParser` turns station JSON into a
 * `Station` with its `Carburant` entries, including the defaults for missing fields and a null
 * result when the station is unreadable. The second is how the fuel checkboxes of
 * `SettingsActivity` write the chosen fuels to the default shared preferences and read them back.
 */
package carburant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.mobile.carburant.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.Carburant;
import model.Station;
import utils.StationParser;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The Robolectric application serves as the `Context` for both the parser and the preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * `org.json` accepts the unquoted keys and single-quoted strings the test JSON uses.
     */
    private Station parse(String json) throws Exception {
        return StationParser.parseStation(new JSONObject(json), app);
    }

    @Test
    public void parseStationReadsRuptureOptionalPositionAndRejectsUnreadableSite() throws Exception {
        // A full station: a position, a distance, and one fuel with rupture fields next to one
        // without them.
        Station s = parse("{id:'s1',name:'S',address:'1 rue',distance:'2.0 km',latitude:48.1,longitude:2.5,services:['Lavage'],"
                + "carburants:[{title:'SP98',price:'1.9',rupture:'true',ruptureInfo:'depuis hier'},{title:'E10',price:'1.8'}]}");
        assertEquals(48.1, s.getLatitude(), 0);
        assertEquals(2.5, s.getLongitude(), 0);
        assertEquals("2.0 km", s.getDistance());
        Carburant sp98 = s.getCarburants().get(0), e10 = s.getCarburants().get(1);
        assertEquals("true", sp98.getRupture());
        assertEquals("depuis hier", sp98.getRuptureInfo());
        // A fuel with no rupture key reads as the string "false", not null.
        assertEquals("false", e10.getRupture());
        assertEquals("1.8", e10.getPrice());

        // With no position or distance, latitude and longitude stay null and the distance becomes
        // an empty string, while the fuels are still read.
        Station bare = parse("{id:'s2',name:'Sans position',carburants:[{title:'Gazole',price:'1.7'}]}");
        assertNull(bare.getLatitude());
        assertNull(bare.getLongitude());
        assertEquals("", bare.getDistance());
        assertEquals("Gazole", bare.getCarburants().get(0).getTitle());

        // A station without an id yields null rather than a partial `Station`.
        assertNull(parse("{name:'Sans id'}"));
    }

    @Test
    public void fuelCheckboxesToggleTheStoredList() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox gazole = a.findViewById(R.id.checkbox_gazole), sp98 = a.findViewById(R.id.checkbox_sp98);
        gazole.performClick();
        sp98.performClick();
        // Each checked fuel is appended with a trailing semicolon in click order, so gazole then
        // sp98 gives "gazole;sp98;". Unchecking removes only that fuel's entry.
        assertEquals("gazole;sp98;", sp.getString("carburant", null));
        gazole.performClick();
        assertEquals("sp98;", sp.getString("carburant", null));

        // A fresh activity restores its checkboxes from the stored string, so only sp98 comes back
        // checked.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_sp98)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_gazole)).isChecked());
    }
}
