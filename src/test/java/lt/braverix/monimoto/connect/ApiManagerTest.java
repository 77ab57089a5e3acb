/*
 * Drives ApiManager and FirebaseAuthManager against a local ApiServer loaded from a seed file, as
 * one chain of steps in a single test. First relogin fills the stored login and email. Next
 * getDevices feeds DBHelper's device list, and updateCredentials changes the phone login both in
 * the app and on the server. Last, a login the server does not know ends in an error and a cleared
 * session. Every listener writes into the shared one-slot answer array, and await reads that slot
 * and empties it, so each call must be awaited before the next one starts or the answers would
 * mix.
 */
package lt.braverix.monimoto.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

import lt.braverix.monimoto.MyApplication;
import lt.braverix.monimoto.rdb.DBHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.ApiServer;

/**
 * Sign-in against the server stand-in: the user record, the device list, a phone number change and
 * a login the server does not know.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ApiManagerTest {

    /**
     * One slot that all listeners share; it holds either the JSON reply or the ANError, and await
     * sets it back to null after reading it.
     */
    private final Object[] answer = new Object[1];

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, so the login change made below does not carry into other
        // tests.
        ApiServer.start(new File("stubs/standin/server/seed.json"));
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    @Test
    public void reloginDevicesPhoneChangeAndWrongLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiManager api = ApiManager.getInstance(context);
        FirebaseAuthManager auth = FirebaseAuthManager.getInstance();

        // relogin sends the signed-in Firebase user, and the server answers with the matching user
        // record, whose login is the phone number string.
        FirebaseAuth.getInstance().signInWithLogin("jonas@example.com");
        api.relogin(objectListener());
        assertEquals("37060000002", ((JSONObject) await()).getString("login"));
        assertEquals("37060000002", auth.getStoredLogin());
        assertEquals("jonas@example.com", auth.getStoredEmail());

        api.getDevices(new JsonArrayListener() {
            @Override
            public void onResponse(JSONArray response) {
                answer[0] = response;
            }

            @Override
            public void onError(ANError error) {
                answer[0] = error;
            }
        });
        DBHelper db = DBHelper.getInstance(context);
        // The order comes from the server's list, and the joined string keeps a comma after every
        // entry, including the last.
        db.updateDeviceList((JSONArray) await());
        assertEquals("Boat - 356000000000034,Motorcycle - 356000000000026,", db.currentImeiStrings);

        // The server's user record is read back directly below, so the check covers the remote
        // side as well as the stored login.
        auth.updateCredentials("37060000099", null, api, objectListener());
        assertEquals("37060000099", ((JSONObject) await()).getString("login"));
        assertEquals("37060000099", auth.getStoredLogin());
        assertEquals("37060000099", ApiServer.user("jonas@example.com").getString("login"));

        FirebaseAuth.getInstance().signInWithLogin("nobody@example.com");
        api.relogin(objectListener());
        // The server answers a login it does not know with HTTP 409, which reaches the listener as
        // the ANError's code.
        assertEquals(409, ((ANError) await()).getErrorCode());
        // After clearSession no Firebase user remains, and the stored login is the empty string,
        // not null.
        api.clearSession();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", auth.getStoredLogin());
    }

    private JsonObjectListener objectListener() {
        return new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onError(ANError error) {
                answer[0] = error;
            }
        };
    }

    /**
     * Lets the HTTP thread answer and the main looper deliver it; returns the answer and clears it.
     */
    private Object await() throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about five seconds. Idling the main looper each
        // round runs the callbacks posted there. On timeout the slot is still null and null is
        // returned, so the cast or assertion that follows fails.
        for (int i = 0; i < 250 && answer[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object got = answer[0];
        answer[0] = null;
        return got;
    }
}
