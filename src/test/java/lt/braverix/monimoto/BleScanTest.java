/*
 * Robolectric test that adding a key fob with a wrong PIN is refused. A TrackerDevice runs and a
 * key fob is advertised, and the home screen brings up an AES session. KeyAddActivity is then
 * opened with a PIN and the single found fob is tapped. The test expects an invalid pin toast, no
 * key stored on the device, and the screen still open.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.monimoto.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import lt.braverix.monimoto.crypto.BleCipher;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    private TrackerDevice device;

    @Before
    public void start() throws Exception {
        device = BleLinkTest.startServerAndDevice();
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private KeyAddActivity addKey(String pin) throws InterruptedException {
        // The PIN reaches the screen as the pincode extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeyAddActivity.class).putExtra("pincode", pin);
        KeyAddActivity screen = Robolectric.buildActivity(KeyAddActivity.class, intent).setup().get();
        ListView found = screen.findViewById(R.id.deviceListView);
        // Waits until the scan lists exactly the one advertised fob before tapping position 0.
        BleLinkTest.runUntil(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        return screen;
    }

    @Test
    public void aKeyIsRefusedWithAWrongPin() throws Exception {
        TrackerDevice.advertiseKeyFob("C1:B0:00:00:00:F1", 2500);
        BleLinkTest.home();
        // Adding starts only once the secure channel is in AES mode, so the refusal follows from
        // the PIN.
        BleLinkTest.runUntil(() -> MonimotoMessages.secureChannel.getMode() == BleCipher.CipherMode.aes);

        KeyAddActivity screen = addKey("1234");
        BleLinkTest.runUntil(() -> "invalid pin".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(device.keys[0]);
        assertEquals(false, screen.isFinishing());
    }
}
