/*
 * Drives the account flow under Robolectric against the local HTTP server that ServerStandInTest
 * starts: HomePage to Registration, registering, confirming with the code the server printed, and
 * back to HomePage. Helpers chain screens by taking the intent an activity last started and
 * building that activity from it. After each click the main looper is idled so that AsyncTask
 * results posted there arrive before the assertions. The stored user is checked through DBHelper
 * row 1, and failures are caused by removing server contexts, stopping the server or changing the
 * shadow network state.
 */
package renvatec.patrick.ilostmykeys2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerStandInTest {
    /**
     * Every input field of the registration form; fill puts a non-empty value in each so that no
     * field check stops registration.
     */
    private static final int[] FIELDS = {R.id.name_r, R.id.address_r, R.id.email_r, R.id.mobile_r,
            R.id.cardetail_r, R.id.carmodel_r, R.id.caryear_r, R.id.carregplate_r};

    /** Opens the screen that the last started activity asked for. */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
        // can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building from that very intent keeps its extras, and setup runs the lifecycle up to
        // resume so the views exist.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Background work runs inline, but its results are posted to the main looper, so idling
        // here delivers them.
        ShadowLooper.idleMainLooper();
    }

    private static Registration fill(Registration registration) {
        for (int field : FIELDS) {
            ((EditText) registration.findViewById(field)).setText("value " + field);
        }
        ((EditText) registration.findViewById(R.id.mobile_r)).setText("07700900999");
        return registration;
    }

    private static Registration filledRegistrationFromStart() {
        // Each test begins with an empty database, so HomePage finds no user and forwards to
        // Registration.
        return fill(follow(Robolectric.buildActivity(HomePage.class).setup().get(), Registration.class));
    }

    private ConfirmMobile register() {
        Registration registration = filledRegistrationFromStart();
        click(registration, R.id.register);
        return follow(registration, ConfirmMobile.class);
    }

    private static Cursor localUser() {
        // After a single registration row 1 is the only user; callers read index 1 as the userid
        // and index 2 as the confirmed flag.
        Cursor cr = new DBHelper(RuntimeEnvironment.getApplication()).getData(1);
        cr.moveToFirst();
        return cr;
    }

    @Test
    public void registeringThenConfirmingTheCodeOpensHome() {
        ConfirmMobile confirm = register();
        assertEquals("You should have SMS with Confirmation Code", ShadowToast.getTextOfLatestToast());
        // The code reaches the tests only through the server's printed output, which is captured
        // in printed.
        assertTrue(printed.toString().contains("SMS to 07700900999"));
        // The first registration on a fresh server gets id 1, which is stored as the userid, and
        // confirmed starts as "no".
        assertEquals("1", localUser().getString(1));
        assertEquals("no", localUser().getString(2));

        ((EditText) confirm.findViewById(R.id.ccode)).setText(lastCode());
        click(confirm, R.id.confirm);
        assertEquals("yes", localUser().getString(2));
        // Once the user is confirmed, the new HomePage stays open and starts nothing further.
        HomePage home = follow(confirm, HomePage.class);
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void resendingSendsANewCodeThatConfirms() {
        ConfirmMobile confirm = register();
        click(confirm, R.id.resend);
        assertEquals("We have SMS you confirmation code", ShadowToast.getTextOfLatestToast());
        // Splitting on the SMS text gives one more piece than there are matches, so 2 counts the
        // registration SMS plus the resent one.
        assertEquals(2, printed.toString().split("SMS to 07700900999").length - 1);

        ((EditText) confirm.findViewById(R.id.ccode)).setText(lastCode());
        click(confirm, R.id.confirm);
        assertEquals("yes", localUser().getString(2));
    }

    @Test
    public void aDeviceWithoutMobileRadioRegistersResendsAndConfirmsOverWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network at all and only a connected Wi-Fi: registering, resending and
        // confirming must still succeed.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ConfirmMobile confirm = register();
        click(confirm, R.id.resend);
        assertEquals("We have SMS you confirmation code", ShadowToast.getTextOfLatestToast());
        ((EditText) confirm.findViewById(R.id.ccode)).setText(lastCode());
        click(confirm, R.id.confirm);
        assertEquals("yes", localUser().getString(2));
    }

    @Test
    public void registrationChecksEachFieldAndTheNetworkAndRegistersOnce() {
        Registration registration = filledRegistrationFromStart();
        ((EditText) registration.findViewById(R.id.carmodel_r)).setText("");
        click(registration, R.id.register);
        assertEquals("Please Enter Car Model", ShadowToast.getTextOfLatestToast());
        assertEquals("", printed.toString());

        register();
        // A second registration on a device that already holds a user is refused with the
        // already-registered toast.
        Registration again = fill(Robolectric.buildActivity(Registration.class).setup().get());
        click(again, R.id.register);
        assertEquals("Ooops, You already registerd on this app.", ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) again.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The same screen now shows the dialog instead of that toast, so the network check runs
        // before the already-registered check.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        click(again, R.id.register);
        assertEquals("Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void registrationTheServerFailsOrDoesNotAnswerStoresNoUser() {
        Registration registration = filledRegistrationFromStart();
        // With the addinfo context removed the server answers with an error page; then stopping
        // the server covers getting no answer at all.
        server.removeContext("/~appuser/api/addinfo.php");
        click(registration, R.id.register);
        assertEquals("Ooops, There is Something Wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBHelper(RuntimeEnvironment.getApplication()).getAllUsers().size());

        // The reset makes the next assertion see a toast raised by the second click, not the one
        // left from the first.
        ShadowToast.reset();
        server.stop(0);
        click(registration, R.id.register);
        assertEquals("Ooops, There is Something Wrong", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBHelper(RuntimeEnvironment.getApplication()).getAllUsers().size());
    }

    @Test
    public void wrongOrEmptyCodeIsRefused() {
        ConfirmMobile confirm = register();
        click(confirm, R.id.confirm);
        assertEquals("Please Enter Confirmation Code", ShadowToast.getTextOfLatestToast());

        ((EditText) confirm.findViewById(R.id.ccode)).setText("x" + lastCode());
        click(confirm, R.id.confirm);
        assertEquals("Ooops, Confirmation code does not matches. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("no", localUser().getString(2));

        // an error page in place of the server's answer
        ShadowToast.reset();
        server.removeContext("/~appuser/api/confirm.php");
        ((EditText) confirm.findViewById(R.id.ccode)).setText(lastCode());
        click(confirm, R.id.confirm);
        assertEquals("Ooops, Confirmation code does not matches. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("no", localUser().getString(2));
        // None of the failed confirmations may open another screen.
        assertNull(shadowOf(confirm).getNextStartedActivity());
    }

    @Test
    public void resendForAnIdTheServerDoesNotKnowOrThatFailsIsRefused() {
        // A single unconfirmed row sends HomePage straight to ConfirmMobile, and the server knows
        // no user 42.
        new DBHelper(RuntimeEnvironment.getApplication()).insertUser("42", "no", "NULL", "1", "1");
        ConfirmMobile confirm = follow(Robolectric.buildActivity(HomePage.class).setup().get(), ConfirmMobile.class);
        click(confirm, R.id.resend);
        assertEquals("Error sending confirmation code", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Next the endpoint itself is gone, and its error page must give the same toast.
        server.removeContext("/main/sendconfirmation.php");
        click(confirm, R.id.resend);
        assertEquals("Error sending confirmation code", ShadowToast.getTextOfLatestToast());
    }
}
