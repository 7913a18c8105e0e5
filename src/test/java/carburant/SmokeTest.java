package carburant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.mobile.carburant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ActivityMainMenu a = Robolectric.buildActivity(ActivityMainMenu.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recherche signal GPS", ((TextView) a.findViewById(R.id.txtLoading)).getText().toString());
    }
}
