/*
 * Runs the app's start path against a seeded API server and checks where each kind of user ends
 * up. Each test signs a login in, starts the launcher activity through launch, lets it work for a
 * while, then checks which screen it opened and what that screen shows. launch returns the
 * controller, so a test can then recreate the start screen or take it through a stop and restart.
 * The server is started fresh before each test and stopped after it, so nothing one test saves is
 * left for the next.
 */
package lt.braverix.monimoto.ux2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.monimoto.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import lt.braverix.monimoto.connect.DigitsActivity;
import standin.Run;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void startServer() throws Exception {
        // Started before every test, so each test reads the same seed data whatever an earlier
        // test wrote.
        ApiServer.start(new File("stubs/standin/server/seed.json"));
    }

    @After
    public void stopServer() {
        // Runs after every test, a failing one too, so the next test can start its own server.
        ApiServer.stop();
    }

    /** Signs in and starts the app from the launcher, then runs it while the start screen works. */
    public static ActivityController<StartActivity> launch(String login) throws Exception {
        // Signed in before the activity exists, so the start screen sees the user on its very
        // first create.
        FirebaseAuth.getInstance().signInWithLogin(login);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup takes the screen through create, start and resume; the 1500 ms after it let the
        // start screen's server calls come back and the screen start the next one.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launcher).setup();
        Run.forMillis(1500);
        return start;
    }

    @Test
    public void aUserWithOneDeviceLandsOnItsHome() throws Exception {
        // getNextStartedActivity takes the intent off the queue the start screen filled; the home
        // screen is then built from that same intent, so any extras it carries reach it as they
        // would on a device.
        Intent home = shadowOf(launch("+37060000001").get()).getNextStartedActivity();
        assertEquals(UX2DeviceHome.class.getName(), home.getComponent().getClassName());

        UX2DeviceHome screen = Robolectric.buildActivity(UX2DeviceHome.class, home).setup().get();
        // The home screen loads its device from the server before the name and status can be read.
        Run.forMillis(1000);
        assertEquals("Scooter", ((TextView) screen.findViewById(R.id.deviceNameTextView)).getText().toString());
        assertEquals(screen.getString(R.string.mmstatus_ready), ((TextView) screen.findViewById(R.id.statusTextView)).getText().toString());
    }

    @Test
    public void aUserWithNoDeviceGetsTheIntroOnceThenTheWelcomeButton() throws Exception {
        ActivityController<StartActivity> start = launch("+37060000004");
        // A user with no device is sent to the intro first.
        assertEquals(lt.braverix.monimoto.IntroActivity.class.getName(),
                shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());

        // recreate gives a new StartActivity instance with an empty queue of started intents, so a
        // null here shows it did not open the intro a second time.
        start.recreate();
        Run.forMillis(1500);
        assertNull(shadowOf(start.get()).getNextStartedActivity());
        // The same check for a screen that is stopped and comes back: still no intro, and the
        // welcome button is shown instead.
        start.pause().stop().restart().start().resume();
        Run.forMillis(1500);
        assertNull(shadowOf(start.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, start.get().findViewById(R.id.welcomeButton).getVisibility());
    }

    @Test
    public void thePhoneNumberScreenRefusesAnInvalidNumber() throws Exception {
        FirebaseAuth.getInstance().signInWithLogin("ona@example.com");
        PhoneNumberActivity screen = Robolectric.buildActivity(PhoneNumberActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextPhone)).setText("+370 123");
        screen.findViewById(R.id.savePhoneButton).performClick();
        Run.forMillis(500);
        assertEquals(screen.getString(R.string.enter_valid_phonenumber), ShadowToast.getTextOfLatestToast());
        // The user's login on the server is still empty, so the rejected number was never saved.
        assertEquals("", ApiServer.user("ona@example.com").getString("login"));

        // Signed out, the verification screen offers no verify for a number that got no code.
        FirebaseAuth.getInstance().signOut();
        DigitsActivity digits = Robolectric.buildActivity(DigitsActivity.class).setup().get();
        ((EditText) digits.findViewById(R.id.field_phone_number)).setText("123");
        digits.findViewById(R.id.button_start_verification).performClick();
        Run.forMillis(500);
        // The verify button stays disabled because no code was sent for this number.
        assertFalse(digits.findViewById(R.id.button_verify_phone).isEnabled());
    }
}
