/*
 * Walks one signed-in user through the home screen, the events tab, a refresh with and without the
 * server, and a switch to the second device, with ApiServer answering over HTTP. Screens are
 * chained by taking the intent each one starts and building the next activity from it, and
 * Run.forMillis gives background replies time to land. The DeviceController singleton holds the
 * current device that the screens share, and the test swaps it out to reach the refresh's
 * no-device branch. Notifications start switched off, so the home shows that warning as its only
 * status item.
 */
package lt.braverix.monimoto.ux2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.monimoto.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.MainDeviceList;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.rdb.DeviceLog;
import standin.Run;
import standin.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HomeAndEventsTest {

    /**
     * The test starts the server itself rather than in a Before method, because it stops and
     * restarts the server midway; the After method still stops it.
     */
    private static final File SEED = new File("stubs/standin/server/seed.json");

    @After
    public void stopServer() {
        ApiServer.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void homeEventsAndTheOtherDevice() throws Exception {
        ApiServer.start(SEED);
        // With app notifications off, the home reports that as its status.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        StartActivity start = StartActivityTest.launch("jonas@example.com").get();
        UX2DeviceHome home = Robolectric.buildActivity(UX2DeviceHome.class, shadowOf(start).getNextStartedActivity()).setup().get();
        Run.forMillis(1000);

        // The default device's home: its name, its status and the status items the presenter gives.
        String notificationsOff = home.getString(R.string.dc_statusstring_remote_notifications);
        assertEquals("Motorcycle", text(home, R.id.deviceNameTextView));
        assertEquals(notificationsOff, text(home, R.id.statusTextView));
        ListView items = home.findViewById(R.id.statusListView);
        assertEquals(1, items.getAdapter().getCount());
        assertEquals(notificationsOff, ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.statusTextView)).getText().toString());
        // Notifications are switched back on once the warning has been checked.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(true);

        // The events tab pages the server's events in, newest first, and stops at the empty page.
        home.findViewById(R.id.navigation_events).performClick();
        UX2EventsActivity events = Robolectric.buildActivity(UX2EventsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // 1.5 seconds leaves time for the pages to be fetched up to the empty one.
        Run.forMillis(1500);
        ListView log = events.findViewById(R.id.listView);
        assertEquals(3, log.getAdapter().getCount());
        // Newest first: ids 9103, 9102 and 9101 in that order.
        for (int i = 0; i < 3; i++) assertEquals(Integer.valueOf(9103 - i), ((DeviceLog) log.getAdapter().getItem(i)).realmGet$id());
        SwipeRefreshLayout refresh = events.findViewById(R.id.swipe_refresh_layout);
        assertFalse(refresh.isRefreshing());
        log.getAdapter().getView(0, null, log).findViewById(R.id.locationButton).performClick();
        // The location button starts a geo URI with the event's latitude and longitude, both in
        // the path and as the query.
        assertEquals("geo:54.901,23.9101?q=54.901,23.9101", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The home tab goes back to the home below instead of stacking another one.
        events.findViewById(R.id.navigation_home).performClick();
        // FLAG_ACTIVITY_CLEAR_TOP makes Android return to the existing home instead of pushing a
        // new one.
        assertTrue((shadowOf(events).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A refresh without a device leaves the next one free to start. Without the server the
        // stored events stay and the refresh ends in the error message.
        DeviceController controller = DeviceController.getInstance(events);
        Device motorcycle = controller.device;
        controller.device = null;
        events.onRefresh();
        // The device is put back before the second refresh, which must still start after the first
        // one ran without a device.
        controller.device = motorcycle;
        // With the server gone, the refresh fails at the connection, which shows as the
        // no-internet snackbar.
        ApiServer.stop();
        events.onRefresh();
        assertTrue(refresh.isRefreshing());
        Run.forMillis(1000);
        // The three stored events stay listed after the failure.
        assertEquals(3, log.getAdapter().getCount());
        assertFalse(refresh.isRefreshing());
        assertEquals(events.getString(R.string.no_internet_connction), text(events, com.google.android.material.R.id.snackbar_text));

        // The device list switches the home to the other device, asleep, which offers to arm it.
        ApiServer.start(SEED);
        home.findViewById(R.id.deviceNameTextView).performClick();
        Intent openList = shadowOf(home).getNextStartedActivity();
        MainDeviceList list = Robolectric.buildActivity(MainDeviceList.class, openList).setup().get();
        ((ListView) list.findViewById(R.id.deviceListView)).performItemClick(null, 0, 0);
        // Robolectric does not deliver activity results by itself, so the list's result is passed
        // to the home by hand.
        shadowOf(home).receiveResult(openList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        Run.forMillis(1000);
        assertEquals("Boat", text(home, R.id.deviceNameTextView));
        ListView commands = home.findViewById(R.id.listView);
        // For the sleeping device, the first command offered is the undo-sleep one.
        assertEquals(home.getString(R.string.dc_statusstring_undo_sleep),
                ((TextView) commands.getAdapter().getView(0, null, commands).findViewById(R.id.statusTextView)).getText().toString());

        // A long press on the first command arms it on the server; the reply shows on the home.
        commands.getOnItemLongClickListener().onItemLongClick(commands, null, 0, 0);
        // After the long press, the server record holds status 0 and disarmDuration 0, and the
        // home's status text reads ready.
        Run.forMillis(1000);
        assertEquals(0, ApiServer.device("356000000000034").getInt("status"));
        assertEquals(0, ApiServer.device("356000000000034").getInt("disarmDuration"));
        assertEquals(home.getString(R.string.mmstatus_ready), text(home, R.id.statusTextView));
        assertEquals(0, items.getHeaderViewsCount());
    }
}
