/*
 * Checks the campaign popup and the links read from remote config, using whole screens built with
 * Robolectric. Before each test, ApiServer starts, campaign documents load into the Firestore
 * seed, and a remote config template is set. signInToHome runs the launcher flow, and openHome
 * builds the home screen, waits a second and returns the next screen the home starts. A user in a
 * campaign gets the popup once, and its analytics events carry the campaign id. A user in no
 * campaign gets no popup.
 */
package lt.braverix.monimoto.referals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.monimoto.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;

import lt.braverix.monimoto.IntroActivity;
import lt.braverix.monimoto.ux2.StartActivityTest;
import lt.braverix.monimoto.ux2.UX2DeviceHome;
import lt.braverix.monimoto.ux2.UX2LastGsmErrorActivity;
import standin.FirestoreSeed;
import standin.Run;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    @Before
    public void startServices() throws Exception {
        ApiServer.start(new File("stubs/standin/server/seed.json"));
        FirestoreSeed.load(new File("stubs/standin/campaigns.json"));
        // Only link_noping gets a server value, so the last test can tell a fetched link from a
        // default one.
        FirebaseRemoteConfig.setServerTemplate(Collections.singletonMap("link_noping",
                "http://127.0.0.1:8890/pages/noping?lang={locale}&source=server"));
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /**
     * Signs in, starts the app from the launcher and returns the intent of the home screen it opens.
     */
    private static Intent signInToHome(String login) throws Exception {
        // The intent that the start screen fires after sign-in is the one the tests use to build
        // the home.
        return shadowOf(StartActivityTest.launch(login).get()).getNextStartedActivity();
    }

    /**
     * Opens the home screen and returns the screen of the app it starts by itself, if any (the
     * request to switch Bluetooth on aside).
     */
    private static Intent openHome(Intent home) throws Exception {
        UX2DeviceHome screen = Robolectric.buildActivity(UX2DeviceHome.class, home).setup().get();
        // One second of run time lets the server replies and the campaign lookup finish before the
        // started intents are read.
        Run.forMillis(1000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next != null && next.getComponent() == null) next = shadowOf(screen).getNextStartedActivity();
        return next;
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theCampaignPopupShowsItsTextsOnce() throws Exception {
        Intent home = signInToHome("+37060000001");
        Intent popup = openHome(home);
        assertEquals(CampaignActivity.class.getName(), popup.getComponent().getClassName());

        CampaignActivity campaign = Robolectric.buildActivity(CampaignActivity.class, popup).setup().get();
        assertEquals("Invite a friend", text(campaign, R.id.title1));
        assertEquals("RASA20", text(campaign, R.id.codeLabel));
        assertEquals("http://127.0.0.1:8890/pages/invite?code=RASA20", text(campaign, R.id.shareLinkButton));
        campaign.findViewById(R.id.buttonLater).performClick();
        // Events are read from the end: the popup's shown event is logged just before the event
        // for the later tap.
        List<Pair<String, Bundle>> events = FirebaseAnalytics.loggedEvents();
        assertEquals("CAMPAIGNPOPUPSHOWN", events.get(events.size() - 2).first);
        assertEquals("CAMPAIGNLATER", events.get(events.size() - 1).first);
        assertEquals("spring", events.get(events.size() - 1).second.getString("campaignid"));

        // Opening the same home again starts nothing, so the popup is shown only once.
        assertNull(openHome(home));
    }

    @Test
    public void aUserInNoCampaignSeesNoPopup() throws Exception {
        assertNull(openHome(signInToHome("jonas@example.com")));
    }

    @Test
    public void linksComeFromTheFetchedValuesElseFromTheDefaults() throws Exception {
        // Opening the home first gives the remote values time to be fetched before the error
        // screen reads its link.
        openHome(signInToHome("jonas@example.com"));
        Intent lastGsmError = new Intent(RuntimeEnvironment.getApplication(), UX2LastGsmErrorActivity.class)
                .putExtra("status", 1).putExtra("gsm", 2).putExtra("timestamp", 0L);
        UX2LastGsmErrorActivity error = Robolectric.buildActivity(UX2LastGsmErrorActivity.class, lastGsmError).setup().get();
        error.findViewById(R.id.infoImageButton).performClick();
        // The locale placeholder is filled in lowercase language-region form, here en-us, and
        // source=server shows that the fetched value was used.
        assertEquals("http://127.0.0.1:8890/pages/noping?lang=en-us&source=server",
                shadowOf(error).getNextStartedActivity().getDataString());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The template gives this link no server value, so it comes from the defaults.
        intro.findViewById(R.id.video7Button).performClick();
        assertEquals("http://127.0.0.1:8890/pages/batteryvideo", shadowOf(intro).getNextStartedActivity().getDataString());
    }
}
