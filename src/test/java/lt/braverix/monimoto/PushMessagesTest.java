/*
 * Feeds push messages into the Messaging hook and checks what the app does with each. A news push
 * shows a banner on the home screen, a device push posts a notification that reopens that device,
 * an openUrl push starts a view intent, and a new token is sent to the API server. Before each
 * test the server is started from the seed file, and after each test it is stopped. The home
 * helper goes from the start screen to the home screen the way a real launch does.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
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

import java.io.File;
import java.util.List;

import lt.braverix.monimoto.ux2.StartActivity;
import lt.braverix.monimoto.ux2.UX2DeviceHome;
import standin.Messaging;
import standin.Run;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Before
    public void startServer() throws Exception {
        // Every test starts from the same seeded users and devices.
        ApiServer.start(new File("stubs/standin/server/seed.json"));
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private static Intent message(String... namesAndValues) {
        Intent message = new Intent(Messaging.MESSAGING_EVENT);
        // Arguments must come in name and value pairs; an odd count would index past the end of
        // the array.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            message.putExtra(namesAndValues[i], namesAndValues[i + 1]);
        }
        return message;
    }

    /**
     * Starts the app with this intent (the launcher's or a notification's) and opens the home
     * screen it goes to.
     */
    private static UX2DeviceHome home(Intent start) throws Exception {
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // Gives the start screen time to start its next activity before that intent is read off
        // the shadow.
        Run.forMillis(1500);
        // The intent is consumed here and used to build the home screen, so each call needs a new
        // start.
        UX2DeviceHome home = Robolectric.buildActivity(UX2DeviceHome.class, shadowOf(startActivity).getNextStartedActivity()).setup().get();
        Run.forMillis(1000);
        return home;
    }

    private static Intent launcher() {
        // The same intent the launcher sends, so the start screen takes its normal path.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void aNewsPushShowsItsBannerUntilItIsDismissed() throws Exception {
        FirebaseAuth.getInstance().signInWithLogin("+37060000001");
        Messaging.deliver(message("type", "news", "title", "News", "body", "Something new",
                "inapp_title", "Share your location", "inapp_body", "Friends can now see your tracker"));

        UX2DeviceHome home = home(launcher());
        // The banner shows inapp_title, not the notification title.
        assertEquals(View.VISIBLE, home.findViewById(R.id.newsBanner).getVisibility());
        assertEquals("Share your location", ((TextView) home.findViewById(R.id.newsTitleView)).getText().toString());
        home.findViewById(R.id.newsCloseButton).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.newsBanner).getVisibility());

        // A second launch after dismissal keeps the banner hidden, so the dismissal outlasts the
        // screen.
        assertEquals(View.GONE, home(launcher()).findViewById(R.id.newsBanner).getVisibility());
    }

    @Test
    public void aDevicePushPostsANotificationWhoseTapOpensThatDevice() throws Exception {
        FirebaseAuth.getInstance().signInWithLogin("jonas@example.com");
        // An earlier push for the other device, still untapped, gives way to the newer one.
        Messaging.deliver(message("title", "Alarm", "body", "Your motorcycle moved", "imei", "356000000000026"));
        Messaging.deliver(message("title", "Alarm", "body", "Your boat moved", "imei", "356000000000034"));

        List<Notification> posted = Messaging.posted();
        // The last posted notification belongs to the newer push, and the earlier one is left
        // untapped.
        Notification notification = posted.get(posted.size() - 1);
        assertEquals("Your boat moved", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = Messaging.tap(notification);
        // The tap goes through the start screen with the device IMEI as an extra, and home then
        // names that device from the seeded data.
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("356000000000034", tap.getStringExtra("imei"));
        assertEquals("Boat", ((TextView) home(tap).findViewById(R.id.deviceNameTextView)).getText().toString());
    }

    @Test
    public void anOpenUrlPushOpensTheLink() throws Exception {
        // Without any sign-in, the openUrl field alone makes the app start a view intent for that
        // address.
        Messaging.deliver(message("gcm.notification.title", "Read more", "openUrl", "http://127.0.0.1:8890/pages/noping"));

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8890/pages/noping", view.getDataString());
    }

    @Test
    public void aNewTokenReachesTheServer() throws Exception {
        FirebaseAuth.getInstance().signInWithLogin("+37060000001");
        Messaging.deliver(new Intent(Messaging.NEW_TOKEN).putExtra("token", "token-1"));
        Run.forMillis(1000);

        // The server record looked up by the login without its leading plus must list the new
        // token and nothing else.
        assertEquals("[\"token-1\"]", ApiServer.user("37060000001").getJSONArray("pushTokens").toString());
    }
}
