/*
 * Checks HomePage's routing by the local users table, the extras sent by its two buttons, and that
 * the terms menu item of three screens opens TermsConditions showing the terms string. It runs
 * without the local server, and users are put in place directly through DBHelper.
 */
package renvatec.patrick.ilostmykeys2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started; otherwise it returns the class name relative to
        // the package, such as ".Registration".
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void startLeadsToRegistrationThenConfirmationThenTheTwoChoices() {
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertEquals(".Registration", started(home));
        // isFinishing shows that HomePage closed itself after forwarding.
        assertTrue(home.isFinishing());

        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // The first inserted row gets id 1, the row HomePage reads; because confirmed is "no",
        // HomePage forwards to confirmation.
        db.insertUser("7", "no", "NULL", "1", "1");
        home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertEquals(".ConfirmMobile", started(home));
        assertTrue(home.isFinishing());

        // Setting row 1 to "yes" makes the third HomePage show its layout with both buttons.
        db.updateUser(1, "yes", "date");
        home = Robolectric.buildActivity(HomePage.class).setup().get();
        assertNull(started(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.car_locksmith).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_locksmith).getVisibility());
    }

    @Test
    public void eachChoiceAsksForItsTypeOfLocksmith() {
        new DBHelper(RuntimeEnvironment.getApplication()).insertUser("7", "yes", "date", "1", "1");
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        // Reading the queued intent right after each click pairs each intent with its button.
        home.findViewById(R.id.car_locksmith).performClick();
        Intent car = shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.home_locksmith).performClick();
        Intent house = shadowOf(home).getNextStartedActivity();
        assertEquals(ListLockSmiths.class.getName(), car.getComponent().getClassName());
        assertEquals("1", car.getStringExtra("typeofcall"));
        assertEquals(ListLockSmiths.class.getName(), house.getComponent().getClassName());
        assertEquals("2", house.getStringExtra("typeofcall"));
    }

    @Test
    public void termsItemOpensTheTermsOnHomeRegistrationAndConfirmation() {
        // A confirmed user keeps HomePage from forwarding, so its menu can be used like the other
        // two screens' menus.
        new DBHelper(RuntimeEnvironment.getApplication()).insertUser("7", "yes", "date", "1", "1");
        for (Class<? extends Activity> screen : new Class[] {HomePage.class, Registration.class, ConfirmMobile.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The screen's own onCreateOptionsMenu fills a RoboMenu, and the terms item is then
            // selected directly.
            Menu menu = new RoboMenu(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onOptionsItemSelected(menu.findItem(R.id.terms));
            Intent terms = shadowOf(activity).getNextStartedActivity();
            assertEquals(TermsConditions.class.getName(), terms.getComponent().getClassName());
            TermsConditions shown = Robolectric.buildActivity(TermsConditions.class, terms).setup().get();
            // The terms layout is expected to be a scrolling container whose first child is the
            // text; android.R.id.content is the frame that holds the inflated layout.
            ViewGroup scroll = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(shown.getString(R.string.terms_text), ((TextView) scroll.getChildAt(0)).getText().toString());
        }
    }
}
