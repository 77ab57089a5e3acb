/*
 * Robolectric tests of the firmware update flow, run against the ApiServer and a TrackerDevice.
 * The first test follows the offer dialog through the settings screen, FirmwareUpdateActivity and
 * DfuActivity. It checks the device's new version, the notification that reopens the transfer
 * screen, and that no offer remains. The second test checks that a failed download closes the
 * update screen without putting the device into update mode. follow moves from one screen to the
 * next in the pause and stop order of a real device.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.monimoto.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lt.braverix.monimoto.dfu.DfuActivity;
import lt.braverix.monimoto.dfu.FirmwareUpdateActivity;
import lt.braverix.monimoto.dfu.FirmwareUpdateChecker;
import lt.braverix.monimoto.dfu.NotificationActivity;
import lt.braverix.monimoto.ux2.UX2MainSettingsActivity;
import no.nordicsemi.android.dfu.DfuBaseService;
import standin.AppHost;
import standin.Messaging;
import standin.device.TrackerDevice;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private TrackerDevice device;

    @Before
    public void start() throws Exception {
        device = BleLinkTest.startServerAndDevice();
    }

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    /** Opens the screen that this one started, which pauses and then stops, as on a device. */
    private static <T extends Activity> ActivityController<T> follow(ActivityController<?> from, Class<T> screen) {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        // Checking the target class before building makes a wrong next screen fail here rather
        // than later.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The old screen gets onPause before the new one is set up and onStop after, as when one
        // activity starts another.
        from.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, next).setup();
        from.stop();
        return opened;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anOlderDeviceTakesTheServersFirmwareAndThenHasNoOffer() throws Exception {
        BleLinkTest.home();
        String offered = RuntimeEnvironment.getApplication().getString(R.string.firmware_update_dialog_message);
        // Dialogs without a message view are skipped by the null check; the offer is recognised by
        // its message text.
        BleLinkTest.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.findViewById(android.R.id.message) != null
                        && offered.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText())));
        ActivityController<UX2MainSettingsActivity> settings = Robolectric.buildActivity(UX2MainSettingsActivity.class).setup();
        View offer = settings.get().findViewById(R.id.fw_update_view);
        // The offer view becomes visible only after some run time, hence the wait.
        BleLinkTest.runUntil(() -> offer.getVisibility() == View.VISIBLE);

        // The update screen downloads the server's file and puts the device into its update mode.
        settings.get().findViewById(R.id.updateFWButton).performClick();
        ActivityController<FirmwareUpdateActivity> update = follow(settings, FirmwareUpdateActivity.class);
        String starting = update.get().getString(R.string.starting_dfu_upload);
        BleLinkTest.runUntil(() -> starting.equals(text(update.get(), R.id.dfu_update_status)));
        assertTrue(device.dfuMode);
        // Ten seconds of main looper time let the update screen's delayed steps run until it
        // starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ActivityController<DfuActivity> dfu = follow(update, DfuActivity.class);
        // The app's Bluetooth manager stays disabled while the transfer screen is in front.
        assertTrue(DeviceController.getInstance(dfu.get()).bleManager.isDisabled());
        // The transfer runs in services that are started explicitly here.
        AppHost.startServices();
        String done = dfu.get().getString(R.string.dfu_status_completed_msg);
        BleLinkTest.runUntil(() -> done.equals(text(dfu.get(), R.id.dfuStatusTextView)));
        // The version is assembled from the device's four fields, for example 1, 2, 5 and 0 give
        // 1.2.5.0.
        assertEquals("1.2.5.0", device.major + "." + device.minor + "." + device.build + "." + device.internal);
        // The update screens close on completion.
        assertTrue(dfu.get().isFinishing());
        // Robolectric does not deliver activity results on its own, so DfuActivity's result is
        // passed to the update screen by hand, which then finishes as well.
        shadowOf(update.get()).receiveResult(dfu.get().getIntent(), shadowOf(dfu.get()).getResultCode(), null);
        assertTrue(update.get().isFinishing());

        // Its notification opens the transfer's screen over the app's start.
        Intent tapped = Messaging.tap(Messaging.posted().get(Messaging.posted().size() - 1));
        Activity proxy = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        Intent transfer = shadowOf(proxy).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), transfer.getComponent().getClassName());
        // The expected address is the device's address with a trailing 18 turned into 19, so an
        // address ending in :18 becomes one ending in :19.
        assertEquals(device.address.replaceAll("18$", "19"), transfer.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));

        // Back on the settings screen, the device reports the new version and no update is offered.
        settings.restart().resume();
        assertFalse(DeviceController.getInstance(settings.get()).bleManager.isDisabled());
        settings.get().findViewById(R.id.connectButton).performClick();
        BleLinkTest.runUntil(() -> text(settings.get(), R.id.version_text).contains("FW: 1.2.5.0"));
        assertEquals("1.2.5.0", DeviceController.getInstance(settings.get()).device.realmGet$fwVersfion());
        // offer is the view found before the update, so this checks that the same screen now hides
        // it.
        assertEquals(View.GONE, offer.getVisibility());
    }

    @Test
    public void aFailedDownloadEndsTheUpdateScreen() throws Exception {
        // Started with a file's address, before any check for an update.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the activity argument is given; the URI points at the local ApiServer's port, and
        // the test expects that download to fail.
        new FirmwareUpdateChecker(null, false, null, settings, null)
                .startUpdateWithUri("http://127.0.0.1:" + ApiServer.PORT + "/files/fw-9.zip");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        FirmwareUpdateActivity screen = Robolectric.buildActivity(FirmwareUpdateActivity.class, intent).setup().get();
        BleLinkTest.runUntil(screen::isFinishing);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The device never entered its update mode, because the download failed before that step.
        assertFalse(device.dfuMode);
    }
}
