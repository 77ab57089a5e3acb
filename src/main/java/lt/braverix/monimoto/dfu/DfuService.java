/*
 * Takes the whole transfer from DfuBaseService and only chooses the screen that its notification
 * opens.
 */
package lt.braverix.monimoto.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service that sends the image to the device; a tap on its notification opens
 * NotificationActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
