/*
 * Drives a firmware update screen. On the first resume it downloads the firmware file. It then
 * either sends a BLE request or goes straight to flashing. Flashing hands the downloaded file path
 * and the device identity to DfuActivity, and this screen closes when that activity returns
 * RESULT_OK. After a successful command with code 0x89, it takes the DFU name and address from the
 * BLE manager and waits before flashing. Back navigation stays blocked until a BLE timeout, a
 * failed command or a download error sets canGoBack.
 */
package lt.braverix.monimoto.dfu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.common.ExtendedLevel;

public class FirmwareUpdateActivity extends BleParentActivity implements FirmwareDownloadListener {

    private FirmwareDownloader downloader;
    private Boolean canGoBack;
    /**
     * Set in onCreate and cleared on the first onResume, so the download starts once per activity
     * instance rather than on every resume.
     */
    private Boolean shouldStartDownload;
    private Boolean selectDevice;
    /**
     * Read from the inititaliseCustomDfu extra. It decides whether startDfuMode sends a BLE
     * request first, and which stored address and name onCreate uses.
     */
    private Boolean removeBondIfNeeded;
    private boolean shouldRemoveBond;
    private String bleDeviceAddress;
    TextView statusText;
    TextView uploadingText;
    /**
     * Device identity sent to DfuActivity; after a successful 0x89 command it is replaced with
     * values from bleManager.
     */
    private String address;
    private String name;
    ProgressBar progressBar;

    private void showToast2(String msg) {
        Toast toast = Toast.makeText(this,msg, Toast.LENGTH_SHORT);
        //show the toast
        toast.show();
    }

    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel event) {
        // Any open progress dialog is closed and back navigation is unlocked.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        canGoBack = true;
    }

    @Override
    public void processFailedCommand(Map params) {
        Log.d("DFUPDATE", "override in child processFailedCommand");
        Toast.makeText(this,(String)params.get("errorstring"), Toast.LENGTH_SHORT).show();
        // Status texts are cleared and back is unlocked; the screen closes two seconds later so
        // the error toast can be read.
        showProgressDialog(null);
        statusText.setText("");
        uploadingText.setText("");
        canGoBack = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    @Override
    public void processSuccessfulCommand(Map params) {
        Log.d("DFUPDATE","processSuccessfulCommand");
        Integer command = (Integer) params.get("command");
        statusText.setText(R.string.starting_dfu_upload);
        // Only command code 0x89 leads on to flashing; other successful commands just update the
        // status text.
        if (command.byteValue() == (byte) 0x89) {
            Log.d("DFUPDATE","waiting for 15s...");
            name = bleManager.getDfuName();
            // The address at index -1 is converted with Device.dfuAddressString, and flashing then
            // targets this address and the getDfuName value.
            address = Device.dfuAddressString(bleManager.getAddressAt(-1));

            Handler handler = new Handler();
            // Flashing starts 10000 ms later; the status text is set again at that point.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(R.string.starting_dfu_upload);
                    startFlashing();
                }
            }, 10000);
        }
    }

    @Override
    public void onError(ANError anError) {
        Log.d("UPDATEACTIVITY", "FW Download error:" + anError.toString());
        showToast2(anError.toString());
        // A failed download shows the error text and closes the screen at once.
        canGoBack = true;
        finish();
    }

    public void startFlashing() {
        Log.d("UPDATEACTIVITY", "flashFirmware");
        Log.d("DFU", "opening DfuActrivity selectDevice: " + selectDevice.toString());
        final Intent intent = new Intent(this, DfuActivity.class);

        intent.putExtra("selectDevice",selectDevice);
        intent.putExtra("name", name);
        intent.putExtra("bleDeviceAddress", bleDeviceAddress);
        intent.putExtra("address", address);
        // The firmwareUrl extra holds the local cached path here, which is null unless the
        // download has finished.
        intent.putExtra("firmwareUrl", downloader.getFirmwarePath());
        intent.putExtra("shouldremovebond", shouldRemoveBond);
        intent.putExtra("removebondifneeded", removeBondIfNeeded);
        // Request code 2 is matched in onActivityResult to close this screen on success.
        startActivityForResult(intent, 2);
        // Zero animation ids make the switch to DfuActivity without a visible transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves this screen open, with back still blocked unless canGoBack was
        // set earlier.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onProgress(long downloadedBytes, long totalBytes) {
        Log.d("UPDATEACTIVITY", "FW Download progress:" + Long.toString(downloadedBytes) + "/" + Long.toString(totalBytes));

        Log.d("DFU->", "on download progress");
        statusText.setText(R.string.dfu_download_status);
        // Only the bytes received so far are shown; totalBytes is only logged.
        uploadingText.setText(Long.toString(downloadedBytes) + "B");
    }

    public void startDfuMode() {
        statusText.setText(R.string.dfu_status_starting_dfu);
        // When set, only the BLE request is sent here; flashing follows from
        // processSuccessfulCommand once a 0x89 command succeeds.
        if (removeBondIfNeeded) {
            Log.d("UPDATEACTIVITY", "startDFUMODE - BLE Command");
            deviceController.bleManager.requestDfuMode();
        } else {
            Log.d("UPDATEACTIVITY", "startDFUMODE - call FlashFirmware");
            startFlashing();
        }
    }

    @Override
    public void onDownloadComplete() {
        Log.d("UPDATEACTIVITY", "FW Download complete");

        uploadingText.setText("");
        // Runs only after a successful download, so getFirmwarePath has a value by the time
        // flashing starts.
        startDfuMode();
    }

    @Override
    public void onBackPressed() {
        Log.d("FirmwareManager", "onBakcPressed canGoback:" + canGoBack);
        // Back does nothing until canGoBack is true; the action bar Up button is routed here too.
        if (canGoBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_activity_dfu_update);

        canGoBack = false;
        statusText = (TextView) findViewById(R.id.dfu_update_status);
        uploadingText = (TextView) findViewById(R.id.dfu_uploading_text_view);
        progressBar = (ProgressBar) findViewById(R.id.dfu_progress_bar);

        shouldStartDownload = true;
        Intent intent = getIntent();
        String firmwareUrl = intent.getStringExtra("firmwareUrl");
        downloader = new FirmwareDownloader(firmwareUrl, this, this);
        // A missing selectDevice extra defaults to true, which skips filling in address and name
        // below.
        selectDevice = intent.getBooleanExtra("selectDevice", true);
        removeBondIfNeeded = intent.getBooleanExtra("inititaliseCustomDfu", false);
        address = intent.getStringExtra("address");
        name = intent.getStringExtra("name");
        bleDeviceAddress = intent.getStringExtra("bleDeviceAddress");
        shouldRemoveBond = intent.getBooleanExtra("shouldremovebond", false);

        // Only without device selection: with a known device, the stored address is used if
        // removeBondIfNeeded is set, else its DFU address; with none, bleManager's address at
        // index -1. The name follows the same rule, and values from the intent take precedence.
        if (!selectDevice) {
            if (address == null) {
                address = deviceController.hasDevice() ?
                        removeBondIfNeeded ? deviceController.device.realmGet$address() : deviceController.device.dfuAddress() :
                        deviceController.bleManager.getAddressAt(-1);
            }
            if (name == null) {
                name = deviceController.hasDevice() ?
                        removeBondIfNeeded? deviceController.device.realmGet$blename() : deviceController.device.dfuName() :
                        deviceController.bleManager.getDeviceName(-1);
            }

        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnectionStateChanged(int connectionState, boolean hasServices) {
        Log.i("FirmwareUpdate", "commandNotify " + Integer.toString(connectionState));
    }

    protected void onPause() {
        super.onPause();

        // BLE is disabled whenever this screen pauses, including when DfuActivity covers it.
        deviceController.bleManager.setEnabled(false);
    }

    protected void onResume() {
        super.onResume();
        // Keeps the display on while the update runs; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (shouldStartDownload) {
            shouldStartDownload = false;
            // The result is ignored, so with a null URL nothing downloads and the bar stays
            // indeterminate.
            downloader.startDownload();
            progressBar.setIndeterminate(true);
        }
    }

    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
