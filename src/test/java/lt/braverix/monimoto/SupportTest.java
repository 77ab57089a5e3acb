/*
 * Follows the support features reached from the start, home and settings screens. These are the
 * signed-out contact button, the diagnostic upload that files a request with three device dumps
 * attached, the uploader's failure paths, the request list and the help center. The requests
 * helper returns a list filled by the provider's callback, and runUntil polls it until the request
 * appears. The tap helper clicks a view, consumes the intent that follows and builds whatever
 * activity class the intent names.
 */
package lt.braverix.monimoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.monimoto.android.R;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lt.braverix.monimoto.crypto.BleCipher;
import lt.braverix.monimoto.support.DiagnosticUploader;
import lt.braverix.monimoto.ux2.StartActivity;
import lt.braverix.monimoto.ux2.UX2DeviceHome;
import lt.braverix.monimoto.ux2.UX2MainSettingsActivity;
import standin.device.TrackerDevice;
import standin.server.ApiServer;
import zendesk.messaging.MessagingActivity;
import zendesk.support.Attachment;
import zendesk.support.CustomField;
import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private static List<Request> requests() {
        List<Request> kept = new ArrayList<>();
        // Errors are ignored, so a failed fetch looks the same to the caller as an empty list.
        Support.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                kept.addAll(requests);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
            }
        });
        return kept;
    }

    /** Taps a view of the screen and returns the screen the app opens from it. */
    private static Activity tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The class is loaded by name from the intent, so the helper works for the app's screens
        // and the library's screens alike.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void diagnosticsFromSettingsBecomeARequestInTheUsersRequestList() throws Exception {
        TrackerDevice device = BleLinkTest.startServerAndDevice();
        // A normal ping of 600 is set so it can be found again in the first two bytes of the .cfg
        // attachment.
        device.normalPing = 600;
        // Signed out, the start screen's contact button opens chat.
        assertTrue(tap(Robolectric.buildActivity(StartActivity.class).setup().get(), R.id.buttonContacUs) instanceof MessagingActivity);
        UX2DeviceHome home = BleLinkTest.home();
        BleLinkTest.runUntil(() -> MonimotoMessages.secureChannel.getMode() == BleCipher.CipherMode.aes);
        UX2MainSettingsActivity settings = (UX2MainSettingsActivity) tap(home, R.id.navigation_settings);
        assertTrue(settings.findViewById(R.id.send_diagnostic_button).isShown());

        settings.findViewById(R.id.send_diagnostic_button).performClick();
        // Polls until the diagnostic send has produced exactly one request.
        BleLinkTest.runUntil(() -> requests().size() == 1);

        Request request = requests().get(0);
        // An AES frame carries 15 bytes after its type: the status byte and 14 of the IMEI's 15
        // digits, so the collector takes its placeholder for the file names.
        String name = "mm_UNKNOWN_IMEI_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        List<String> names = new ArrayList<>();
        for (Attachment attachment : request.getAttachments()) {
            names.add(attachment.getFileName());
            // Each attachment must match, byte for byte, the file of the same name left in the
            // settings screen's cache directory.
            assertArrayEquals(Files.readAllBytes(new File(settings.getCacheDir(), attachment.getFileName()).toPath()), attachment.getBytes());
        }
        assertEquals(Arrays.asList(name + ".inf", name + ".cfg", name + ".dig"), names);
        byte[] inf = request.getAttachments().get(0).getBytes();
        // The .inf dump starts with three fixed bytes, then the device's major, minor and build
        // numbers.
        assertArrayEquals(new byte[]{1, 1, 42, (byte) device.major, (byte) device.minor, (byte) device.build}, Arrays.copyOf(inf, 6));
        byte[] cfg = request.getAttachments().get(1).getBytes();
        // Bytes 0 and 1 are read big-endian, 0x02 then 0x58, which gives 600.
        assertEquals(600, ((cfg[0] & 0xff) << 8) | (cfg[1] & 0xff));
        List<String> values = new ArrayList<>();
        for (CustomField field : request.getCustomFields()) values.add(field.getValue());
        // The custom fields are read by position, so the version must be the fourth field.
        assertEquals("1.2.4.0", values.get(3));
        assertTrue(BleLinkTest.shows(settings, settings.getString(R.string.uploading_diagnostic_succeeded)));
        // An empty file list also ends in the failure message.
        new DiagnosticUploader(settings, settings).uploadFiles(new ArrayList<>());
        BleLinkTest.runUntil(() -> BleLinkTest.shows(settings, settings.getString(R.string.uploading_diagnostic_failed)));
        // A batch whose every upload fails ends in the failure message too.
        List<String> shown = new ArrayList<>();
        // The listener records every message, so the assertion can check that exactly one was
        // shown.
        new DiagnosticUploader(settings, new DiagnosticUploader.UploadListener() {
            public void setStatus(String status) {
            }

            public void showMessage(String message) {
                shown.add(message);
            }
        }).uploadFiles(Arrays.asList("missing.bin"));
        assertEquals(Arrays.asList(settings.getString(R.string.uploading_diagnostic_failed)), shown);

        // The leave-feedback option opens the request list, which must show the request filed
        // above.
        Activity list = tap(settings, R.id.settings_option_leavefeedback);
        assertTrue(list instanceof RequestListActivity);
        assertTrue(BleLinkTest.shows(list, RequestActivity.describe(request)));
        // The home screen's info tab opens the help center.
        assertTrue(tap(home, R.id.navigation_info) instanceof HelpCenterActivity);
    }
}
