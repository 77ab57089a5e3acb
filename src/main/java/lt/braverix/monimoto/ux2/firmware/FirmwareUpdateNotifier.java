/*
 * Checks a bound device for newer firmware at most once a day per device address. When the checker
 * reports an update, it shows a dialog on the activity. No check runs when remote config disables
 * it, when the device is missing or invalid, or when its firmware revision is below 4. Moving to a
 * different address resets the daily timer.
 */
package lt.braverix.monimoto.ux2.firmware;

import com.monimoto.android.R;

import lt.braverix.monimoto.BaseActivity;
import lt.braverix.monimoto.connect.RemoteConfigManager;
import lt.braverix.monimoto.dfu.FirmwareUpdateChecker;
import lt.braverix.monimoto.dfu.UpdateStateListener;
import lt.braverix.monimoto.rdb.Device;

public class FirmwareUpdateNotifier implements UpdateStateListener {
    private BaseActivity activity;
    /**
     * Seconds since the epoch of the last check started; 0 lets the next check run at once.
     */
    private long lastCheckTime = 0;
    private String lastAddress = "";
    private FirmwareUpdateChecker updater;

    public FirmwareUpdateNotifier(BaseActivity activity) {
        this.activity = activity;
        updater = new FirmwareUpdateChecker(null, false, null, activity, this);
    }

    public void checkForUpdate(Device device) {
        if (!RemoteConfigManager.getInstance().isFirmwareCheckEnabled()) return;
        if (device == null || !device.isValid()) return;

        Integer revision = device.fwVersionNumber();

        if (revision < 4) return;

        // The comparison uses the previous address before it is overwritten on the next line.
        if (!lastAddress.equals(device.safeAddress())) lastCheckTime = 0;

        lastAddress = device.safeAddress();

        // ignore new check if it was less than day ago
        if ((System.currentTimeMillis() / 1000L) < (lastCheckTime + 86400)) return;

        // Stored in seconds to match the 86400-second window. For example, a check at 1000 blocks
        // further checks until 87400.
        lastCheckTime = System.currentTimeMillis() / 1000L;

        updater.checkForUpdate(device.realmGet$fwVersfion(), revision);
    }


    @Override
    public void onUpdateStateChanged(Boolean available) {

        if (available) {
            if (activity != null) {
                activity.showSimpleDialog(activity.getString(R.string.firmware_update_dialog_title), activity.getString(R.string.firmware_update_dialog_message), activity.getString(R.string.button_ok));
            }
        }
    }
}
