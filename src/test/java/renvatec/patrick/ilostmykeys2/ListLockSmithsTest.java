/*
 * Checks the locksmith list that the home page buttons open. Before each test a confirmed user is
 * stored and the location permission is granted; each test then sets a last known GPS position
 * through the shadow LocationManager and gets its answer from the local server. Rows are expected
 * nearest first, with name and mobile in one cell and the rounded distance in the other, and
 * tapping a row must start a call. The subheader text covers no results, no position and an answer
 * that is not a list.
 */
package renvatec.patrick.ilostmykeys2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListLockSmithsTest extends ServerStandInTest {

    @Before
    public void confirmedUser() {
        // Without a confirmed user HomePage would forward to registration instead of showing the
        // buttons that choose clicks.
        new DBHelper(RuntimeEnvironment.getApplication()).insertUser("1", "yes", "date", "1", "1");
        // Fine location permission is granted so the screen may read the last known position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void lastKnownPosition(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider gets a position; a test that never calls this expects the GPS-off
        // message.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Picks a choice on the home page and opens the list it asks for. */
    private static ListLockSmiths choose(int choice) {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        home.findViewById(choice).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        // Building with the home page's intent keeps the typeofcall extra that decides which kind
        // of locksmith is listed.
        return Robolectric.buildActivity(ListLockSmiths.class, list).setup().get();
    }

    private static String text(ListLockSmiths list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    private static String cell(TableRow row, int column) {
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    @Test
    public void nearbyCarLocksmithsShowNearestFirstAndATapCallsOne() {
        lastKnownPosition(53.80, -1.55);
        ListLockSmiths list = choose(R.id.car_locksmith);
        TableLayout table = (TableLayout) list.findViewById(R.id.maintable);
        // Two car locksmiths lie within range of this point, one row each.
        assertEquals(2, table.getChildCount());
        TableRow nearest = (TableRow) table.getChildAt(0);
        assertEquals("Leeds Auto Locks\nMobile: 07700900101", cell(nearest, 0));
        // The server rounds the distance to whole miles and the screen adds an M, so 0 means under
        // half a mile.
        assertEquals("0 M", cell(nearest, 1));
        assertEquals("Motorbike Key Rescue\nMobile: 07700900102", cell((TableRow) table.getChildAt(1), 0));
        assertEquals("13 M", cell((TableRow) table.getChildAt(1), 1));
        assertTrue(text(list, R.id.subheadertxt).startsWith("Thank you, You will be in touch"));

        // Tapping the second row must call that row's mobile number with ACTION_CALL.
        table.getChildAt(1).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07700900102", call.getDataString());
    }

    @Test
    public void noLocksmithOfTheAskedTypeNearSaysSo() {
        // At this point the home button finds a home locksmith, so the list depends on the kind
        // asked for and not only on the position.
        lastKnownPosition(53.6833, -1.4977);
        ListLockSmiths home = choose(R.id.home_locksmith);
        assertEquals("Door Doctor\nMobile: 07700900201",
                cell((TableRow) ((TableLayout) home.findViewById(R.id.maintable)).getChildAt(0), 0));

        // No locksmith of either kind lies within the server's 20-mile radius of this point, and
        // each kind has its own no-result message.
        lastKnownPosition(55.95, -3.19);
        assertEquals("Sorry no vehicle motorbike locksmith found in your area.", text(choose(R.id.car_locksmith), R.id.subheadertxt));
        assertEquals("Sorry no home locksmith found in your area.", text(choose(R.id.home_locksmith), R.id.subheadertxt));
    }

    @Test
    public void noKnownPositionSaysTheGpsIsOff() {
        // No last known location was set, so the screen gives the GPS message and adds no rows.
        ListLockSmiths list = choose(R.id.car_locksmith);
        assertEquals("Seems like your GPS is off.", text(list, R.id.subheadertxt));
        assertEquals(0, ((TableLayout) list.findViewById(R.id.maintable)).getChildCount());
    }

    @Test
    public void anAnswerThatIsNoListIsNotTakenForOne() {
        lastKnownPosition(53.80, -1.55);
        // With the context removed the answer is an error page, which must give the error message
        // and no rows.
        server.removeContext("/~appuser/api/contactlocksmith.php");
        assertEquals("Ooops, There is Something Wrong", text(choose(R.id.car_locksmith), R.id.subheadertxt));
    }
}
