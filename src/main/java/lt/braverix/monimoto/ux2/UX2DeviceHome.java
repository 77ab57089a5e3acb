/*
 * The main device screen, refreshed on every resume. onRefresh asks the server for the device
 * status, stores it in Realm, redraws the screen and checks for firmware, then opens a Bluetooth
 * link to devices that can take one. Once the link is ready, the device is asked for semaphore
 * info. Its 0x82 reply is stored and leads to a system info request, 0x71 replies are stored too,
 * and each reply redraws the screen. Arm and disarm go through the server in sendDisarm, which the
 * settings screen shares along with showSleepPicker.
 */
package lt.braverix.monimoto.ux2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.monimoto.android.R;

import org.json.JSONObject;

import java.util.Map;

import lt.braverix.monimoto.BaseActivity;
import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.DeviceStatusPresenter;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.connect.MonimotoStatus;
import lt.braverix.monimoto.connect.StatusAdapter;
import lt.braverix.monimoto.news.NewsBannerView;
import lt.braverix.monimoto.referals.CampaignManager;
import lt.braverix.monimoto.ui.sleep.SleepPickerController;
import lt.braverix.monimoto.ux2.firmware.FirmwareUpdateNotifier;

/**
 * The home tab: the chosen device's name, status and open issues, from the server's status and
 * the device's replies over Bluetooth, with the arm and sleep commands.
 */
public class UX2DeviceHome extends UX2MainActivity implements CommandPopup.OnCommandSelectedListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * This stays null when onCreate returns early, and onResume checks it before touching any
     * view.
     */
    private DeviceStatusPresenter presenter;
    private CommandPopup commandPopup;
    private NewsBannerView newsBanner;
    private FirmwareUpdateNotifier firmwareNotifier;
    private ListView statusList;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If an id extra names a device that cannot be selected, set-up stops here. Without the
        // extra, set-up goes on with whatever deviceController already holds.
        if (getIntent().hasExtra("id") && !selectDevice(getIntent().getIntExtra("id", -1), true)) {
            return;
        }
        connection = ApiManager.getInstance(this);
        presenter = new DeviceStatusPresenter(deviceController);
        statusList = (ListView) findViewById(R.id.statusListView);
        // The list is given as parent only for the layout parameters; the header is not attached
        // here.
        View commandHeader = LayoutInflater.from(this).inflate(R.layout.ux2_command_header, statusList, false);
        commandPopup = new CommandPopup(deviceController, commandHeader, statusList, this, this);
        newsBanner = new NewsBannerView(this);
        newsBanner.bindViews(findViewById(R.id.newsBanner));
        firmwareNotifier = new FirmwareUpdateNotifier(this);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        findViewById(R.id.deviceNameTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDeviceList();
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSleepPicker(UX2DeviceHome.this, UX2DeviceHome.this);
            }
        });
        if (!CompatibilityWarning.isSupportedVersion()) {
            showSimpleDialog(getString(R.string.error), CompatibilityWarning.getCompatibilityWarning(this), getString(R.string.button_ok));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter == null) return;
        // The stored state is drawn at once, before the server's reply arrives.
        refreshUi();
        newsBanner.show();
        onRefresh();
        CampaignManager.getInstance(this).fetchCampaign(new CampaignManager.CampaignCallback() {
            @Override
            public void onResult(Boolean success, Boolean newCampaign) {
                // The popup shows only when the fetch succeeded and found a new campaign.
                if (success && newCampaign) {
                    CampaignManager.getInstance(UX2DeviceHome.this).showPopup(UX2DeviceHome.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The start screen lies below and would sign in again: back leaves the app instead.
        finishAffinity();
    }

    /**
     * The server's status first; then, for a device paired with this phone, the Bluetooth link.
     */
    @Override
    public void onRefresh() {
        // With no device, or a Realm object that is no longer valid, there is nothing to ask the
        // server for.
        if (deviceController.device == null || !deviceController.device.isValid()) return;
        swipeRefresh.setRefreshing(true);
        connection.getDeviceStatus(deviceController.device, false, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject result) {
                swipeRefresh.setRefreshing(false);
                // Checked again, because the device can change or be deleted while the request is
                // out.
                if (deviceController.device == null || !deviceController.device.isValid()) return;
                // The reply is stored first and redrawn after, so the screen shows the server's
                // new state.
                deviceController.device.updateStatusResponse(result, deviceController.dbHelper.realm);
                deviceController.updateRegistered();
                refreshUi();
                firmwareNotifier.checkForUpdate(deviceController.device);
                // Bluetooth is tried only for devices the controller calls connectable, only when
                // not yet connected, and only when checkBluetooth passes. A failed server request
                // never gets this far.
                if (deviceController.isBleConnectable() && !deviceController.isConnected() && bleManager.checkBluetooth(UX2DeviceHome.this)) {
                    deviceController.connect(UX2DeviceHome.this);
                }
            }

            @Override
            public void onError(ANError error) {
                // The spinner is cleared on both paths, so a failed request does not leave it
                // turning.
                swipeRefresh.setRefreshing(false);
                showSnackbarShort(getString(R.string.no_internet_connction));
            }
        });
    }

    @Override
    public void onPreparationFinished(boolean success) {
        if (success) {
            // This is the first step of the Bluetooth exchange; the replies carry on in
            // processSuccessfulCommand.
            deviceController.bleManager.requestSemaphoreInfo();
        }
    }

    @Override
    public void processSuccessfulCommand(Map response) {
        super.processSuccessfulCommand(response);
        Integer command = (Integer) response.get("command");
        // The values are compared as bytes. As an int 0x82 is 130, but as a byte it is -126, so
        // the cast makes both sides -126.
        if (command.byteValue() == (byte) 0x82) {
            deviceController.device.updateSemaphores(response, deviceController.dbHelper.realm);
            // The system info request is sent only after the semaphore reply, which chains the two
            // reads.
            deviceController.bleManager.requestSystemInfo();
        } else if (command.byteValue() == (byte) 0x71) {
            deviceController.device.updateBLEStatusResoponse(response, deviceController.dbHelper.realm);
        }
        // Every reply redraws the screen, including replies to commands this screen does not
        // store.
        refreshUi();
    }

    void refreshUi() {
        // This is the same guard as in onRefresh, so refreshUi does nothing when no valid device
        // is selected.
        if (deviceController.device == null || !deviceController.device.isValid()) return;
        ((TextView) findViewById(R.id.deviceNameTextView)).setText(deviceController.device.realmGet$name());
        ((ImageView) findViewById(R.id.statusImageView)).setImageResource(presenter.getCurrentStatusImageId());
        ((TextView) findViewById(R.id.statusTextView)).setText(presenter.getCurrentStatusText(this));
        // A new adapter is built on each redraw from the presenter's current issues, with
        // descriptions shown.
        statusList.setAdapter(new StatusAdapter(presenter.getIssues(this), this, R.layout.ux2_command_row, true));
        commandPopup.showCommands();
        updateNotificationBadge();
        updateHomeTitle();
    }

    /**
     * The sleep picker, also offered by the device settings; the hours chosen go to the listener.
     */
    static void showSleepPicker(Activity screen, CommandPopup.OnCommandSelectedListener listener) {
        BottomSheetDialog dialog = new BottomSheetDialog(screen);
        // Inflated without a parent, because the dialog supplies one through setContentView.
        View sleepView = LayoutInflater.from(screen).inflate(R.layout.sleep_picker, null);
        dialog.setContentView(sleepView);
        new SleepPickerController(screen, dialog, sleepView, listener);
        dialog.show();
    }

    @Override
    public void onCommandSelected(MonimotoStatus status, Integer hours) {
        // After the server confirms, the screen is redrawn from the stored reply.
        sendDisarm(this, status, hours, new Runnable() {
            @Override
            public void run() {
                refreshUi();
            }
        });
    }

    /**
     * Arms, or disarms for the given hours, the screen's device through the server; the reply is
     * stored, then done runs.
     */
    static void sendDisarm(final BaseActivity screen, final MonimotoStatus status, Integer hours, final Runnable done) {
        // This uses the DeviceController singleton, so the command goes to whichever device it
        // holds at that moment.
        final DeviceController controller = DeviceController.getInstance(screen);
        ApiManager.getInstance(screen).disarmDevice(controller.device, hours, Boolean.TRUE, new JsonObjectListener() {
            @Override
            public void onResponse(JSONObject result) {
                // Every status except ARM counts as a disarm: DISARM5H saves true and ARM saves
                // false.
                controller.device.saveDisarm(status != MonimotoStatus.ARM, result, controller.dbHelper.realm);
                done.run();
            }

            @Override
            public void onError(ANError error) {
                // On error the reply is not stored and done does not run; only a snackbar shows
                // the error.
                screen.showSnackbarShort(error.toString());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 3232 whose devid can be selected leads to a redraw and
        // refresh. A missing devid passes -1 to selectDevice.
        if (requestCode == 3232 && resultCode == RESULT_OK && selectDevice(data.getIntExtra("devid", -1), true)) {
            refreshUi();
            onRefresh();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ux2_device_home;
    }
}
