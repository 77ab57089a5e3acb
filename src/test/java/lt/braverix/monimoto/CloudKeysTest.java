/*
 * Robolectric test that keys known to the server reach the app's stored device and its key list.
 * It signs in through FirebaseAuth and lets StartActivity load from the ApiServer. It then opens
 * MDeviceActivity on its own and checks the first stored Key's id and battery, and that the list
 * shows one row.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.auth.FirebaseAuth;
import com.monimoto.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import lt.braverix.monimoto.rdb.Key;
import lt.braverix.monimoto.ux2.StartActivity;
import standin.Run;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CloudKeysTest {

    @Test
    public void theKeyListKeepsTheKeysAndBatteriesTheServerHeardOf() throws Exception {
        ApiServer.start(new File("stubs/standin/server/seed.json"));
        // The finally block stops the server even when an assertion fails, since this class has no
        // @After.
        try {
            FirebaseAuth.getInstance().signInWithLogin("jonas@example.com");
            Robolectric.buildActivity(StartActivity.class).setup();
            // A fixed run time lets the start screen finish loading from the server before the key
            // screen opens.
            Run.forMillis(1500);
            // MDeviceActivity is built directly with standalone set to 1, instead of from an
            // intent that another screen started.
            Intent standalone = new Intent(RuntimeEnvironment.getApplication(), MDeviceActivity.class).putExtra("standalone", 1);
            MDeviceActivity keys = Robolectric.buildActivity(MDeviceActivity.class, standalone).setup().get();
            Run.forMillis(1000);

            Key key = (Key) DeviceController.getInstance(keys).device.realmGet$keys().get(0);
            assertEquals("c1b0000000a1", key.realmGet$deviceid());
            assertEquals(Integer.valueOf(12), key.realmGet$battery());
            assertEquals(1, ((ListView) keys.findViewById(R.id.keysListView)).getAdapter().getCount());
        } finally {
            ApiServer.stop();
        }
    }
}
