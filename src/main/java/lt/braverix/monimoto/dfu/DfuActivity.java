/*
 * Starts the firmware transfer once and shows its progress events in one status line. onCreate
 * registers the listener before it starts DfuService, so early events are not missed, and
 * onDestroy unregisters it. A completed transfer sets the result and closes the screen. An error
 * keeps the screen open and shows the library's message.
 */
package lt.braverix.monimoto.dfu;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.monimoto.android.R;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Sends a firmware image to a device in its update mode through DfuService and shows how far it
 * is; when the transfer completes it closes with RESULT_OK. Extras: "address" and "name" of the
 * device, "firmwareUrl" the local path of the image, "shouldremovebond" when the new firmware
 * works without the bond. Opened from the service's notification, without an image, it only
 * shows the transfer going on.
 */
public class DfuActivity extends Activity {

    private TextView statusText;

    /**
     * This listener is registered without a device address, so it gets the events of any transfer.
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            statusText.setText(getString(R.string.dfu_status_uploading) + " " + percent + "%");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            statusText.setText(R.string.dfu_status_completed_msg);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // No result is set on error, so the caller sees RESULT_CANCELED when the user leaves.
            statusText.setText(getString(R.string.dfu_status_error_msg) + " " + message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu);
        statusText = (TextView) findViewById(R.id.dfuStatusTextView);
        // The device name stays on screen until the first progress event.
        statusText.setText(getIntent().getStringExtra("name"));
        DfuServiceListenerHelper.registerProgressListener(this, progressListener);

        String firmwarePath = getIntent().getStringExtra("firmwareUrl");
        // A recreated screen, which has saved state, does not start a second transfer; the service
        // that is running reports to the new listener.
        if (savedInstanceState == null && firmwarePath != null) {
            // The notification channel must exist before the service posts its notification on
            // Android 8 and later.
            DfuServiceInitiator.createDfuNotificationChannel(this);
            new DfuServiceInitiator(getIntent().getStringExtra("address"))
                    .setDeviceName(getIntent().getStringExtra("name"))
                    .setKeepBond(!getIntent().getBooleanExtra("shouldremovebond", false))
                    .setZip(firmwarePath)
                    .start(this, DfuService.class);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
    }
}
