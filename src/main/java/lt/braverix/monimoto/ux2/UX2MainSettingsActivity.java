/*
 * Drives the settings screen for the currently selected device: it connects over BLE, syncs device
 * state with the server through ApiManager, and offers unpairing, force alarm, account deletion,
 * diagnostics and firmware updates. Once preparation succeeds, a chain of BLE requests starts with
 * the version request. Each handler in processSuccessfulCommand then sends the next request
 * (proxy, semaphores, system info, ICCID, last GSM) until a branch clears keepDialog and closes
 * the progress dialog. All steps share deviceController.device. The navigatingAway flag decides
 * whether onStop drops the BLE link: onResume sets it, and each action that opens a sub-screen
 * clears it. onCreate must look up versionText before initViews, which attaches a listener to it.
 */
package lt.braverix.monimoto.ux2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.ASettings.DiagnosticsCollector;
import lt.braverix.monimoto.ASettings.IccidFetcher;
import lt.braverix.monimoto.BleController;
import lt.braverix.monimoto.MDeviceActivity;
import lt.braverix.monimoto.MainDeviceList;
import lt.braverix.monimoto.MonimotoMessages;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.common.Level;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.FirebaseAuthManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.connect.MonimotoStatus;
import lt.braverix.monimoto.dfu.FirmwareUpdateCallback;
import lt.braverix.monimoto.dfu.FirmwareUpdateChecker;
import lt.braverix.monimoto.dfu.UpdateStateListener;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.support.DiagnosticUploader;
import lt.braverix.monimoto.support.ZendeskManager;

import org.json.JSONObject;

/**
 * Settings screen that listens for swipe refresh, ICCID panel expansion, firmware update state
 * changes and diagnostic uploads, and routes each of them back into a server or BLE refresh.
 */
public class UX2MainSettingsActivity extends UX2MainActivity implements SwipeRefreshLayout.OnRefreshListener, IccidSectionView.OnContentExpandedListener, UpdateStateListener, DiagnosticUploader.UploadListener {

    private SwipeRefreshLayout swipeRefresh;

    TextView versionText;
    Button logoutButton;
    Button deleteAccountButton;
    Button leaveFeedbackButton;

    /**
     * Created in initViews with the controller's BLE manager; the 0xA3–0xA6 replies are passed to
     * it, and timeouts cancel it.
     */
    DiagnosticsCollector diagnosticsCollector;
    /**
     * Created in initViews; it collects 0x87 packets until isDone, and collectedData is then
     * stored as the device ICCID.
     */
    IccidFetcher simInfoReader;

    TextView monimotoDeviceLabel;
    View monimotoDeviceView;

    Button settingsOption1Button;
    Button keysButton;

    Button diagnosticButton;
    Button unpairButton;

    TextView cloudMessageTextView;
    Button connectButton;
    View disconnectedView;

    View ifStolenView;
    Button forceAlarmButton;

    /**
     * Holds the latest 0x88 reply, which is stored on the device and may open the GSM error
     * screen.
     */
    GsmStatus lastGsmInfo;
    /**
     * Set to true in onCreate and onRefresh and reset to false once a 0x88 reply is handled, so
     * only one GSM error screen opens per request.
     */
    Boolean refreshRequested;

    IccidSectionView deviceInfoPanel;


    View fwUpdateView;
    Button diagnosticFwButton;
    /**
     * Counts taps on the hidden diagnostic firmware button; onResume resets it to 0, and so does
     * any tap made while disconnected.
     */
    private Integer diagnosticTapCount;
    /**
     * Built anew each time startFirmwareUpdate runs, with no view attached, unlike fwUpdater.
     */
    private FirmwareUpdateChecker diagnosticFwUpdater;
    /**
     * onResume sets this to true; actions that open another screen set it to false so that onStop
     * keeps the BLE connection open.
     */
    private Boolean navigatingAway;
    /**
     * Last version line built from the MC_VERSION reply; updateVersionText uses it when called
     * with null.
     */
    String firmwareText = "";


    protected View phoneInfoView;
    protected TextView phoneText;
    protected Button changePhoneButton;
    protected View phoneSeparatorLine;


    /**
     * Created in initViews with fwUpdateView; its isUpdateAvailable result controls that view in
     * updateVisibility, so it must exist before updateVisibility first runs.
     */
    private FirmwareUpdateChecker fwUpdater;

    @Override
    public int getSelectedMenuId() {
        return R.id.navigation_settings;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ux2_main_settings;
    }



    private String getFirmwareVersion() {
        return (deviceController != null && deviceController.device != null && deviceController.device.isValid() && deviceController.device.realmGet$fwVersfion() != null) ?
                deviceController.device.realmGet$fwVersfion() : "1.0.0.0";
    }

    /**
     * The listener starts the update activity as soon as the check reports an update, and clears
     * navigatingAway before the update begins so that onStop does not cut the link mid-update. The
     * check receives both the version string and its numeric form from
     * Device.firmwareVersionNumber.
     */
    private void startFirmwareUpdate() {
        diagnosticFwUpdater = new FirmwareUpdateChecker(
                deviceController.device,
                true,
                null,
                this,
                                                        this);

        diagnosticFwUpdater.listener = new FirmwareUpdateCallback() {
            @Override
            public void onUpdateAvailable() {
                diagnosticFwUpdater.startUpdateActivity();
            }

            @Override
            public void onUpdateStarting() {
                navigatingAway = false;
            }
        };
        diagnosticFwUpdater.checkForUpdate(getFirmwareVersion(),
                                              Device.firmwareVersionNumber(
                                                      getFirmwareVersion()));
    }

    /**
     * Confirmation dialog shown after the seventh tap on the hidden button; only the install
     * choice starts the firmware update.
     */
    private void showDiagnosticFwDialog() {
        showTwoButtonDialog(
                getString(R.string.diagnostic_fw_dialog_title),
                getString(R.string.diagnostic_fw_dialog_info),
                getString(R.string.diagnostic_fw_dialog_install),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("SETTINGS", "install diagnostic fw");
                        startFirmwareUpdate();
                    }
                }, getString(R.string.diagnostic_fw_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Log.d("SETTINGS", "Canceled");
                    }
                }
                                  );
    }


    /**
     * A device without a BT access key first refreshes its status from the server. The retry flag
     * passed to refreshDeviceStatus then makes that refresh call startBleConnect on both success
     * and error. A device with a key connects directly, and without a valid device the connect
     * button is hidden.
     */
    private void onConnectClicked() {
        if (deviceController != null && deviceController.device != null && deviceController.device.isValid()) {
            if (!deviceController.device.hasBtAccessKey()) {

                // True only when BLE is possible and no link exists yet; it is passed as
                // retryOnError, so a device that is already connected only gets a status refresh.
                Boolean canReprovision = deviceController.isBleConnectable() && !deviceController
                        .isConnected();

                refreshDeviceStatus(false, canReprovision);
            } else {

                startBleConnect();
            }
        } else {

            setConnectButtonVisible(false);
        }
    }


    /**
     * Hides the connect button for devices that cannot use BLE. It shows the button again whenever
     * a connection cannot start: the BLE manager is missing or connect returns false. If
     * checkBluetooth returns false, nothing changes on screen.
     */
    private void startBleConnect() {
        if (deviceController != null && deviceController.device != null && deviceController.device.isValid()) {

            if (!deviceController.device.isBleConnectable()) {
                setConnectButtonVisible(false);
                setConnectedState(false);
                return;
            }
            if (deviceController.bleManager != null) {
                boolean enabled = bleManager.checkBluetooth(this);
                if (enabled) {
                    // keepDialog is set here and cleared at each point where the request chain
                    // ends, just before the dialog is closed with showProgressDialog(null).
                    keepDialog=true;
                    if (!deviceController.connect(this)) {

                        setConnectButtonVisible(true);
                    }
                }
            } else {
                setConnectButtonVisible(true);
            }
        } else {
            setConnectButtonVisible(false);
            setConnectedState(false);
        }
    }


    /**
     * Closes the progress dialog only when the response is exactly "Disconnected."; other
     * responses are left to the parent class.
     */
    @Override
    public void handleCommandFinished(String responseString) {
        super.handleCommandFinished(responseString);

        if (responseString.equals("Disconnected.")) {
            hideProgressDialog();

            }

    }
    /**
     * On success this starts the BLE request chain with requestVersion. If devicestatus is
     * non-zero, it also sends an ARM request to the server for 0 hours with errors suppressed.
     * Visibility is refreshed whether or not preparation succeeded.
     */
    @Override
    public void onPreparationFinished(boolean success) {
        Log.d("SETTINGS",  "parent device preparationFinished");
        if (success) {
            keepDialog=true;
            deviceController.bleManager.requestVersion();
            if (deviceController.device.realmGet$devicestatus() != 0) {
                Log.d("MDEVICE", "ARMING DEVICE " + deviceController.device.realmGet$status());
                sendArmCommand(MonimotoStatus.ARM, 0, false);
            } else {
                Log.d("MDEVICE", "status ok - no need to arm " +deviceController.device.realmGet$status());
            }
        }

        updateVisibility(deviceController.isConnected());

    }

    /**
     * The trailing newline separates this line from the device name and firmware line that
     * updateVersionText appends.
     */
    public String getVersionText() {
        return getString(R.string.app_version) + "1.11.7-prod(298)\n";
    }

    /**
     * The local database is cleared and the user logged out only after the server confirms. On
     * error the progress dialog closes and local data stays untouched.
     */
    public void deleteAccount() {

        showProgressDialog(getString(R.string.deleting_account));
        ApiManager.getInstance(this).deleteUser(new JsonObjectListener() {
            @Override
            public void onError(ANError error) {
                showProgressDialog(null);
                showSnackbarShort(getString(R.string.could_not_delete_account));
            }


            @Override
            public void onResponse(JSONObject response) {
                showProgressDialog(null);
                deviceController.dbHelper.clearDatabase();
                performLogout();
                showSnackbarShort(getString(R.string.account_successfully_deleted));
            }
        });
    }

    public void confirmDeleteAccount() {
        showTwoButtonDialog(getString(R.string.delete_account_alert_title), getString(R.string.all_devices_will_be_removed), getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteAccount();
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }


    /**
     * Sends the BLE unpair command with the "0000" key through the controller's manager. The local
     * record is deleted later, in the 0x7D branch of processSuccessfulCommand.
     */
    public void removeDevice(Device device) {
        deviceController.bleManager.unpairMonimoto("0000");

    }

    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel error) {
        // CONNECTION_TIMEOUT marks a BLE connection timeout; any other value is a command timeout. Both
        // close the dialog, stop diagnostics and offer the connect button again.
        if (error.value == Level.CONNECTION_TIMEOUT) {
            Log.d("mBus", "MDeviceActivity onTBTimeout BLE");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (diagnosticsCollector != null) {
                diagnosticsCollector.cancel();
            }
            showSnackbarShort(getString(R.string.bluetooth_connection_timeout));
        } else {
            Log.d("mBus", " onTBTimeout CMD");
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            diagnosticsCollector.cancel();
            showSnackbarShort(getString(R.string.monimoto_communication_timeout));
        }

        // Both timeout kinds end the same way: the version text is rebuilt from firmwareText and
        // the connect button is offered again.
        updateVersionText(null);
        setConnectButtonVisible(true);

    }

    /**
     * A null device returns without any feedback. For server deletion, a 404 is treated like
     * success and goes on to the BLE unpair. A 409 shows a server error dialog, and any other code
     * shows the no-internet dialog. The progress dialog stays open on the paths that continue to
     * removeDevice.
     */
    void deleteDevice(final Device device) {
        if (device == null) {
            return;
        }
        Log.d("DELETING", "Deleting " + device.realmGet$name() + " imei: "
                +  device.realmGet$imei());
        showProgressDialog("Deleting " + device.realmGet$name());
        // A registered value of 2 skips the server and unpairs over BLE at once.
        if (deviceController.device.realmGet$registered() == 2)  {

            removeDevice(device);
        } else {
            ApiManager.getInstance(this).deleteDevice(device.realmGet$imei(), new JsonObjectListener() {
                @Override
                public void onError(ANError error) {
                    if (error.getErrorCode() == 404) {
                        removeDevice(device);
                    } else {
                        showProgressDialog(null);
                        if (error.getErrorCode() == 409) {
                            showSimpleDialog(getString(R.string.error), getString(R.string.could_not_delete_monimoto_from_server), getString(R.string.button_ok));
                        } else {
                            showSimpleDialog(getString(R.string.error),
                                             getString(R.string.no_internet_connection_could_not_delete), getString(R.string.button_ok));
                        }
                        Log.d("MDevice", error.toString());
                    }
                }

                @Override
                public void onResponse(JSONObject jsonObject) {
                    removeDevice(device);
                }
            });
        }
    }




    /**
     * Sends the request to the server only. On success it stores a disarm flag equal to status !=
     * ARM, so ARM stores false and any other status stores true. Errors show a snackbar only when
     * showError is set.
     */
    public void sendArmCommand(final MonimotoStatus status,  Integer hours,
                               final Boolean showError) {

        ApiManager.getInstance(this).disarmDevice(deviceController.device, hours,
                Boolean.TRUE, new JsonObjectListener
                        () {
            @Override
            public void onResponse(JSONObject result) {

                deviceController.device.saveDisarm(status!=MonimotoStatus.ARM,result, deviceController.dbHelper.realm);
            }

            @Override
            public void onError(ANError error) {
                if (showError) {
                    showSnackbarShort(error.toString());
                }

            }
        });
    }


    @Override
    public void processFailedCommand(Map responseJsonMap) {
        Log.d("PBLECPA", "override in child processFailedCommand");
        // Any failure ends the request chain, so keepDialog is cleared before the dialog is
        // closed.
        keepDialog = false;
        showProgressDialog(null);
        updateVersionText(null);

        Integer command = (Integer) responseJsonMap.get("command");

        Integer success = (Integer) responseJsonMap.get("success");

        // A reply for command 0x71 whose success field equals ackSuccess opens the reset dialog,
        // and confirming it closes the GATT link. Any other failure shows the errorstring field as
        // a toast.
        if (command != null && success != null && (command.byteValue() == 0x71) && success
                .equals(MonimotoMessages.ackSuccess)) {


            showDialogWithOk(getString(R.string.monimoto_reset_error_title), getString(R.string.monimoto_has_been_reset), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bleManager.disconnectGatt();
                }
            });
        } else {
            // Error cases
            Toast.makeText(this, (String) responseJsonMap.get("errorstring"),
                    Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Called from onResume to clear any diagnostics progress left over from before.
     */
    protected void refreshSettings() {
        diagnosticsCollector.hideProgress();

    }


    /**
     * Dispatches on the low byte of the "command" entry, which must be present. Most branches
     * store the reply on the device and then request the next item over BLE, which forms the chain
     * started in onPreparationFinished.
     */
    @Override
    public void processSuccessfulCommand(Map responseJsonMap) {
        Log.d("PBLECPA", "override in child processSuccessfulCommand");

        // Just get the command number from the response
        Log.i("UnbindSettings", "processSuccessfulCommand");
        Integer cmd = (Integer) responseJsonMap.get("command");

        // byteValue keeps only the low 8 bits, so 0x7D matches whether the map holds 125 or -3.
        if (cmd.byteValue() == (byte) 0x7D) {
            Log.i("MDeviceSettingsActivity", "processSuccessfulCommand 0x7D");
            // Unbonding comes first because it reads the address from the device record, which the
            // next lines delete.
            BleController.unbondByAddress(deviceController.device.realmGet$address());
            if (deviceController.device != null) {
                deviceController.dbHelper.deleteDevice(deviceController.device);
                deviceController.setDevice(null);
            }

            // The device list replaces the whole task; its result comes back as request 3232 in
            // onActivityResult.
            final Intent intent = new Intent(getBaseContext(), MainDeviceList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(intent, 3232);
            overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
        } else if (cmd.byteValue() == MonimotoMessages.MC_VERSION) {

            String fwVersion = responseJsonMap.get("major").toString() + "." + responseJsonMap.get("minor").toString() + "." + responseJsonMap.get("build").toString() + "." + responseJsonMap.get("internal").toString();
            String hwVersion = responseJsonMap.get("hardware").toString();
            firmwareText = "FW: " + fwVersion + " HW Rev. " + hwVersion;

            if (deviceController.device != null && deviceController.device.isValid()) {
                deviceController.device.updateFirmwareVersionIfNeeded(fwVersion, deviceController.dbHelper.realm);
            }
            updateVersionText(firmwareText);

            deviceController.device.updateFirmwareVersionIfNeeded(fwVersion, deviceController.device.getRealm());
            // The next step of the chain: the proxy request.
            deviceController.bleManager.requestProxy();

            // Feeds fwUpdater, whose result later decides whether fwUpdateView is shown.
            fwUpdater.checkForUpdate(fwVersion,deviceController.device.fwVersionNumber());

        } else if (cmd.byteValue() == (byte) 0x85) {
            // The address is only logged, as ip1.ip2.ip3.ip4:port; the chain moves on to the
            // semaphore request.
            String ip = responseJsonMap
                    .get("ip1") + "." + responseJsonMap.get("ip2") + "."
                        + responseJsonMap.get
                        ("ip3") + "." + responseJsonMap.get("ip4")+":"+responseJsonMap.get("port");
            Log.d("Settings","proxy " +ip);

            deviceController.bleManager.requestSemaphoreInfo();

        }  else if (cmd.byteValue() == (byte) 0x82) {
            Log.d("mainsettings", "got semaphore check status");

            // Stores the semaphore state, then asks for system info as the next step.
            deviceController.device.updateSemaphores(responseJsonMap, deviceController.dbHelper.realm);
            deviceController.bleManager.requestSystemInfo();

        } else if (cmd.byteValue() == (byte) 0x71) {

            deviceController.device.updateBLEStatusResoponse(responseJsonMap, deviceController.dbHelper.realm);
            // Firmware number 2 or higher goes on to read the ICCID; older firmware ends the chain
            // here and closes the dialog.
            if (deviceController.device.fwVersionNumber() >= 2) {

                simInfoReader.start();
            } else {
                keepDialog=false;
                showProgressDialog(null);

            }
        } else if (cmd.byteValue() == (byte) 0x87) {
            // get ICCID
            simInfoReader.onPacket(responseJsonMap);

            // Packets only accumulate until isDone. The stored registered value then decides the
            // next step: 0 asks for the last GSM connection, and any other value ends the chain.
            if (simInfoReader.isDone()) {
                Log.d("MMICCID", "got iccid " + simInfoReader.collectedData);
                deviceController.device.updateIccid(simInfoReader.collectedData, deviceController.dbHelper.realm);
                refreshUi();

                if (deviceController.device.realmGet$registered() == 0) {
                    deviceController.bleManager.requestLastGsmConnection();
                } else {
                    keepDialog=false;
                    showProgressDialog(null);
                }
            }

        } else if (cmd.byteValue() == (byte) 0x88) {
            // get last GSM
            GsmStatus gsm = new GsmStatus(responseJsonMap);
            // Saved in the field so the error screen can receive the timestamp, GSM and status
            // values.
            lastGsmInfo = gsm;
            deviceController.device.updateLastGsmInfo(lastGsmInfo.timestamp, gsm.gsm,
                                                      lastGsmInfo.status, deviceController.dbHelper.realm);

            // The GSM reply is the last step of the chain, so the dialog is closed here.
            keepDialog=false;
            showProgressDialog(null);

            // The error screen opens only for a set GSM result after a refresh request, as raised
            // in onCreate and onRefresh; this chain uses the request up.
            if (!lastGsmInfo.isUnset() && refreshRequested) {
                openLastGsmErrorScreen(lastGsmInfo);
            }
            refreshRequested = false;

        } else if (cmd.byteValue() == (byte) 0xA3) {
            // Commands 0xA3–0xA6 carry diagnostics: the IMEI, a hex config payload decoded to
            // bytes, config packets and diagnostics packets, each handed to the collector.
            diagnosticsCollector.setImei((String) responseJsonMap.get("imei"));
        } else if (cmd.byteValue() == (byte) 0xA4) {
            String dversions = (String) responseJsonMap.get("dversions");
            diagnosticsCollector.saveConfigPayload(MonimotoMessages.hexToBytes(dversions));
        } else if (cmd.byteValue() == (byte) 0xA5) {
            diagnosticsCollector.onConfigPacket(responseJsonMap);
        } else if (cmd.byteValue() == (byte) 0xA6) {
            diagnosticsCollector.onDiagnosticsPacket(responseJsonMap);
        }
    }

    /**
     * An invalid device is ignored. A forceAlarmStatus of 0 asks to set the alarm (1), and any
     * other value asks to cancel it (0); the request is sent only after OK.
     */
    public void onForceAlarmClicked() {
        if (!deviceController.device.isValid()) {
            return;
        }
        if (deviceController.device.realmGet$forceAlarmStatus() == 0) {
            showTwoButtonDialog(getString(R.string.force_alarm_title), getString(R.string.force_alarm_message),
                    getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int choice) {
                            UX2MainSettingsActivity.this.setForceAlarm(1);
                        }
            }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

        } else {
            showTwoButtonDialog(getString(R.string.cancel_alarm_title), getString(R.string.cancel_alarm_message),
                    getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int choice) {
                            UX2MainSettingsActivity.this.setForceAlarm(0);
                        }
                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }

    }

    /**
     * A null or invalid device stops here before any request is made. When retryOnError is true, a
     * BLE connect follows both a failed and a successful status fetch.
     */
    public void refreshDeviceStatus(Boolean canSendToCloud, final boolean retryOnError) {
        if (deviceController.device == null || !deviceController.device.isValid()) {
            Log.d("MDeviceA", "no device!!!");
            return;
        }

        // the flag is only passed on for non-cloud devices
        boolean sendToCloud =  false;
        if (deviceController.device.realmGet$clouddevice() == 0) {
            sendToCloud = canSendToCloud.booleanValue();
        }
        // connection is assigned at the start of initViews, so this must not run before initViews.
        connection.getDeviceStatus(deviceController.device, sendToCloud,
                new JsonObjectListener() {

                    @Override
                    public void onError(ANError error) {
                        Log.d("MDeviceA", "status refresh error " + error.toString());
                        if (retryOnError) {
                            startBleConnect();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        // The device can be cleared while the request is in flight, for example by
                        // the unpair branch; the response is then dropped.
                        if (deviceController != null && deviceController.device == null) {
                            Log.d("MDeviceActivity", "crashlytics crash  - deviceController.device == null");
                            return;
                        }
                        // Stores the server status, recomputes the registered state, then redraws
                        // the screen.
                        deviceController.device.updateStatusResponse(result, deviceController.dbHelper.realm);
                        deviceController.updateRegistered();
                        refreshUi();
                        if (retryOnError) {
                            startBleConnect();
                        }
                    }
                });
    }

    public void openFeedback() {
        ZendeskManager.openSupport(this);
    }

    /**
     * A null status is ignored. navigatingAway is cleared so that BLE stays connected while the
     * screen is open. onActivityResult only handles request 3232, so nothing reacts to this
     * screen's result.
     */
    public void openLastGsmErrorScreen(GsmStatus gsmInfo) {
        if (gsmInfo == null) {
            return;
        }
        navigatingAway = false;
        final Intent intent = new Intent(getBaseContext(), UX2LastGsmErrorActivity.class);
        intent.putExtra("status", gsmInfo.status);
        intent.putExtra("gsm", gsmInfo.gsm);
        intent.putExtra("timestamp", gsmInfo.timestamp);
        startActivityForResult(intent, 2212);

    }

    protected void openChangePhone() {
        final Intent intent = new Intent(getBaseContext(), PhoneNumberActivity.class);
        intent.putExtra("isEditing", true);
        startActivity(intent);
    }

    /**
     * The info line and separator are hidden when the device supports changing the phone; with an
     * invalid device they are left as they were.
     */
    protected void updatePhoneViews() {
        if (deviceController.device != null && deviceController.device.isValid()) {
            phoneInfoView
                    .setVisibility(deviceController.device.supportsPhoneChange() ? View.GONE : View
                            .VISIBLE);
            phoneSeparatorLine
                    .setVisibility(deviceController.device.supportsPhoneChange() ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Expanding the ICCID panel triggers a server status refresh without sending to the cloud and
     * without a BLE retry.
     */
    @Override
    public void onContentExpanded() {
        refreshDeviceStatus(false, false);
    }


    /**
     * The BLE-only buttons appear only while connected, and the disconnected notice appears
     * otherwise. The firmware banner needs both a connection and an available update. Title, cloud
     * message, alarm label and ICCID panel are updated only for a valid device.
     */
    public void updateVisibility(Boolean connected) {
        settingsOption1Button.setVisibility(connected ? View.VISIBLE : View.GONE);
        keysButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        diagnosticButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        unpairButton.setVisibility(connected ? View.VISIBLE : View.GONE);
        disconnectedView.setVisibility(!connected ? View.VISIBLE : View.GONE);
        fwUpdateView.setVisibility((connected && fwUpdater.isUpdateAvailable()) ? View.VISIBLE : View.GONE);
        Device d = deviceController.device;
        if (d != null && d.isValid()) {
            setTitle(d.realmGet$name());
            // Hardware version 2 gets its own cloud explanation; all other versions share the
            // re-pairing message.
            cloudMessageTextView.setText(d.hwVersionNumber().equals(Integer.valueOf(2)) ? R.string.monimoto_cloud_explanation_hw2 : R.string.this_monimoto_has_been_registered_on_another_phone_or_app_was_reinstalled_to_adjust_device_settings_on_this_phone_connect_monimoto_to_usb_restore_default_parameters_and_pair_it_with_this_phone_again);
            forceAlarmButton.setText(getText(d.realmGet$forceAlarmStatus() == 0 ? R.string.delete_all_keys_amp_force_alarm : R.string.cancel_force_alarm));
            deviceInfoPanel.updateView();
        }


    }

    /**
     * Replaces every "{n}" in the template with the stored login.
     */
    protected void updatePhoneText() {
        String phoneTextFormat = getString(R.string.phone_text_settings);
        String email = FirebaseAuthManager.getInstance().getStoredLogin();
        phoneText.setText(phoneTextFormat.replace("{n}", email));
    }
    /**
     * The connect button is requested exactly when not connected; setConnectButtonVisible may
     * still hide it for devices without BLE.
     */
    void refreshUi() {
        updateVersionText(null);
        updateVisibility(deviceController.isConnected());
        setConnectButtonVisible(!deviceController.isConnected());
    }

    /**
     * 1 sets the force alarm and 0 cancels it. The local status changes only after the server
     * succeeds, so the button label flips only then.
     */
    public void setForceAlarm(final Integer arm) {
        ApiManager.getInstance(this).setDeviceAlarm(deviceController.device, arm,
                new JsonObjectListener() {

                    @Override
                    public void onError(ANError error) {
                        UX2MainSettingsActivity.this.showToast(error.getLocalizedMessage());
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        deviceController.device.updateForceAlarm(arm, DBHelper.getInstance(UX2MainSettingsActivity.this).realm);
                        showToast("Force Alarm succeeded");
                        refreshUi();
                    }
                });
    }

    @Override
    public void onUpdateStateChanged(Boolean flag) {
        refreshUi();
    }

    /**
     * Pulls the force alarm state from the server; it is skipped when there is no valid device,
     * and errors are shown as toasts.
     */
    public void refreshDeviceInfo() {
        if (deviceController.device == null || !deviceController.device.isValid()) {
            return;
        }
        ApiManager.getInstance(this).getDeviceAlarm(deviceController.device,
                new JsonObjectListener() {

                    @Override
                    public void onError(ANError error) {
                        UX2MainSettingsActivity.this.showToast(error.getLocalizedMessage());
                    }

                    @Override
                    public void onResponse(JSONObject result) {
                        deviceController.device.updateForceAlarm(result, DBHelper.getInstance(UX2MainSettingsActivity.this).realm);
                        refreshUi();
                    }
                });

    }


    /**
     * Expects versionText to be set already, which onCreate does first. Assigns connection before
     * anything that may call refreshDeviceStatus. Builds the collectors and update checkers, then
     * finishes with a first visibility pass.
     */
    protected void initViews() {
        connection = ApiManager.getInstance(UX2MainSettingsActivity.this);

        monimotoDeviceLabel = (TextView) findViewById(R.id.monimotoDeviceLabel);
        monimotoDeviceView = findViewById(R.id.monimotoDeviceView);

        settingsOption1Button = (Button) findViewById(R.id.settings_option1);

        keysButton = (Button) findViewById(R.id.settings_keys);
        diagnosticButton = (Button) findViewById(R.id.send_diagnostic_button);
        unpairButton = (Button) findViewById(R.id.unpair_button);
        disconnectedView = findViewById(R.id.disconnected_view);

        // Only the positive button of the yes/no dialog deletes; "no" just closes it.
        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteDevice(deviceController.device);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(UX2MainSettingsActivity.this);

                builder.setMessage(R.string.are_you_sure)
                        .
                                setPositiveButton(R.string.button_yes, dialogClickListener)
                        .
                                setNegativeButton(R.string.button_no, dialogClickListener).show();

            }
        });
        diagnosticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startDiagnostics();

            }
        });
        settingsOption1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                navigatingAway = false;
                final Intent intent = new Intent(getBaseContext(), UX2DeviceSettings.class);
                startActivity(intent);
            }
        });

        // The collector gets the "0000" key and this activity as its upload listener.
        diagnosticsCollector = new DiagnosticsCollector(this, deviceController.bleManager, "0000", this);
        simInfoReader = new IccidFetcher(this, deviceController.bleManager);
        cloudMessageTextView = (TextView) findViewById(R.id.cloudMessageTextView);


        // For BLE-capable devices the version is requested only if a link already exists;
        // otherwise the device section is hidden and the cloud message shown instead.
        if (deviceController.isBleConnectable()) {
            if (deviceController.isConnected()) {
                // request the version only while connected
                deviceController.bleManager.requestVersion();
            }
            cloudMessageTextView.setVisibility(View.GONE);
        } else {
            monimotoDeviceLabel.setVisibility(View.GONE);
            monimotoDeviceView.setVisibility(View.GONE);
            cloudMessageTextView.setVisibility(View.VISIBLE);
        }




        connectButton = (Button) findViewById(R.id.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UX2MainSettingsActivity.this.onConnectClicked();
            }
        });


        keysButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                navigatingAway = false;
                final Intent intent = new Intent(getBaseContext(), MDeviceActivity.class);
                intent.putExtra("standalone", 1);
                startActivity(intent);

            }
        });
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        forceAlarmButton = (Button) findViewById(R.id.forceAlarmButton);
        forceAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onForceAlarmClicked();
            }
        });

        ifStolenView = findViewById(R.id.ifStolenView);
        // The stolen-device section is shown only for firmware number 2 or higher; with an invalid
        // device it keeps its layout visibility.
        if (deviceController.device != null && deviceController.device.isValid()) {
            ifStolenView.setVisibility(deviceController.device.fwVersionNumber() < 2 ? View.GONE : View.VISIBLE);
        }

        // Expanding this panel calls back into onContentExpanded.
        deviceInfoPanel = new IccidSectionView(this, deviceController.device);
        deviceInfoPanel.listener = this;
        fwUpdateView = findViewById(R.id.fw_update_view);
        fwUpdateView.setVisibility(View.GONE);
        // Unlike the diagnostic updater, this one gets the banner view and a false flag, and its
        // callback only clears navigatingAway.
        fwUpdater = new FirmwareUpdateChecker(deviceController.device, false,
                                              fwUpdateView, this,
                                              this);

        fwUpdater.listener = new FirmwareUpdateCallback() {

            @Override
            public void onUpdateStarting() {
                navigatingAway = false;
            }

            @Override
            public void onUpdateAvailable() {
            }

        };

        updateVisibility(deviceController.isConnected());

        // Copies the IMEI only for a valid device whose IMEI passes isImeiOk. Returning false
        // otherwise lets the long press go unhandled. Versions below Honeycomb use the older text
        // clipboard API.
        versionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (deviceController != null && deviceController.device != null && deviceController.device.isValid() && deviceController.device.isImeiOk()) {
                    String imei = deviceController.device.realmGet$imei();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(imei);
                        Toast.makeText(UX2MainSettingsActivity.this, "IMEI succesfully coppied to Clipboard", Toast.LENGTH_LONG).show();
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Monimoto IMEI", imei);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(UX2MainSettingsActivity.this, getString(R.string.imei_copied_to_clipboard), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });

        diagnosticFwButton = (Button)  findViewById(R.id.button_diagnostic_fw);
        // Taps count only while connected. The fifth tap shows a hint, and the seventh resets the
        // count and opens the install dialog, so 1–4 and 6 do nothing visible.
        diagnosticFwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!deviceController.isConnected()) {
                    diagnosticTapCount = 0;
                    return;
                }
                diagnosticTapCount++;
                if (diagnosticTapCount == 5)  showSnackbarLong("Keep going...");
                else if (diagnosticTapCount == 7) {
                    diagnosticTapCount = 0;
                    showDiagnosticFwDialog();
                }

            }
        });



    }

    /**
     * The change-phone button is offered only for email logins; the phone info rows then follow
     * updatePhoneViews.
     */
    protected void initPhoneViews() {
        phoneInfoView = findViewById(R.id.phoneInfoView);
        phoneText = (TextView) findViewById(R.id.textViewPhoneText);
        updatePhoneText();
        phoneSeparatorLine = findViewById(R.id.phoneSeparatorLine);

        changePhoneButton = (Button) findViewById(R.id.settings_option_changephone);
        changePhoneButton.setVisibility(FirebaseAuthManager.getInstance().isEmailLogin() ? View.VISIBLE : View.GONE);
        changePhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openChangePhone();
            }
        });
        updatePhoneViews();
    }

    /**
     * Request 3232 comes from the device list. RESULT_OK with a devid of 0 or more selects that
     * device and opens the home screen, while a missing devid defaults to -1 and does nothing. Any
     * other result closes this screen when no devices remain.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case (3232) : {
                if (resultCode == Activity.RESULT_OK) {
                    Integer devid = data.getExtras().getInt("devid", -1);
                    if (devid >= 0) {
                        selectDevice(devid, true);
                        openHomeScreen(true);
                    }
                } else {
                    if (deviceController.dbHelper.devicesList().size() == 0) {
                        finish();
                    }
                }
                break;
            }
        }
    }

    /**
     * versionText is looked up before initViews because initViews attaches its long-press
     * listener. refreshRequested starts as true so that the first GSM reply can open the error
     * screen.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        versionText = (TextView) findViewById(R.id.version_text);

        logoutButton = (Button) findViewById(R.id.settings_option_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UX2MainSettingsActivity.this.showLogoutConfirmation();
            }
        });
        deleteAccountButton = (Button) findViewById(R.id.deleteAccountButton);
        deleteAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UX2MainSettingsActivity.this.confirmDeleteAccount();
            }
        });

        leaveFeedbackButton = (Button) findViewById(R.id.settings_option_leavefeedback);
        leaveFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UX2MainSettingsActivity.this.openFeedback();
            }
        });
        refreshRequested=true;
        initViews();
        initPhoneViews();
    }

    @Override
    public void onPause() {

        super.onPause();
        Log.d("MNSTG", "onStop");
    }

    /**
     * The spinner stops at once and the progress dialog shows the work instead. A BLE-capable
     * device that is not connected goes through the connect path; otherwise only the server status
     * is refreshed.
     */
    @Override
    public void onRefresh() {
        refreshRequested = true;
        swipeRefresh.setRefreshing(false);
        refreshDeviceInfo();
        if (deviceController.isBleConnectable() && !deviceController.isConnected()) {
            onConnectClicked();
        } else {
            refreshDeviceStatus(false, false);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("MNSTG", "restart");
    }

    /**
     * Resets navigatingAway and the tap counter for this visit. showProgressDialog(null) closes
     * any dialog left from before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDeviceInfo();
        refreshUi();
        navigatingAway = true;
        diagnosticTapCount = 0;
        Log.d("MNSTG", "onResume");
        refreshSettings();
        showProgressDialog(null);

        updatePhoneText();
    }

    /**
     * Disconnects BLE when the screen is left for anything other than the sub-screens that cleared
     * navigatingAway.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("MNSTG", "onStop");
        if (navigatingAway) {
            deviceController.disconnect();
        }
    }

    /**
     * Only the disconnected case acts; passing true changes nothing.
     */
    public void setConnectedState(Boolean connected) {
        if (!connected) {
            setConnectButtonVisible(!deviceController.isConnected());
        }
    }

    @Override
    public void setStatus(String statusMessage) {
        showProgressDialog(statusMessage);

    }

    /**
     * The button shows only when requested and a device exists, and not for a valid device that
     * cannot use BLE. For example, visible true with a valid cloud-only device gives GONE.
     */
    public void setConnectButtonVisible(Boolean visible) {
        Boolean visibleTest = visible && !(deviceController.device != null && deviceController.device.isValid() && !deviceController.device.isBleConnectable());
        visibleTest = visibleTest && (deviceController.device != null);
        connectButton.setVisibility(visibleTest ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears navigatingAway so the link survives while diagnostics run, then passes a null key to
     * the collector.
     */
    public void startDiagnostics() {
        navigatingAway = false;

        diagnosticsCollector.updateDeviceKey(null);

    }

    public void updateVersionText(String firmware) {
        if (firmware == null) firmware = firmwareText;
        if (deviceController.device != null && deviceController.device.isValid()) {
            final String logical = "["+ deviceController.device.fwLogicalVersion()+"]";
            firmware += logical;

            if(deviceController!=null) {
                if(deviceController.device!=null) {
                    if (deviceController.device.isValid()) {
                        versionText.setText(getVersionText()+deviceController.device.nameForSettings(this)+"\n"+firmware);
                        return;
                    }
                }
            }
            versionText.setText(getVersionText() +firmware);
        }

    }




    @Override
    public void showMessage(String message) {
        showSnackbarLong(message);
    }

    @Override
    public void onConnectionStateChanged(int newState, boolean success) {
        Log.i("MDeviceAct", "commandNotify " + Integer.toString(newState));
        // State 1002 is handled as a disconnect: the connect button comes back and the screen is
        // redrawn.
        if (newState == 1002) {
            Log.i("MDeviceAct", "device disconnected" + Integer.toString(newState));
            setConnectButtonVisible(true);
            setConnectedState(false);
            refreshUi();
        }

    }


}
