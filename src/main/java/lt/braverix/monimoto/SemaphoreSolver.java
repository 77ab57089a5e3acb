/*
 * Walks a device through six status checks in a fixed order, driven by responses arriving over the
 * Bluetooth link. restart resets to step 0 and sends a semaphore status request. Each status
 * response (command -126) carries an integer flag per step key. processResponse advances past each
 * successful flag by calling itself again on the same response, waits on a flag that is still
 * checking, and hands a failed flag to handleFailure. handleFailure shows a step-specific dialog:
 * retry or cancel, SIM PIN entry, or a fetch of APN settings that ends in an editable APN dialog.
 * When the device acknowledges a change, onSolvingDone runs the checks again, and finish reports
 * the outcome through the ResultCallback.
 */
package lt.braverix.monimoto;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.ASettings.ApnSettingsController;
import lt.braverix.monimoto.ux2.OnViewClickListener;

public class SemaphoreSolver {
    /**
     * Activity used for every dialog, snackbar and string lookup.
     */
    private BleParentActivity view;
    private DeviceController dataStore;
    public ResultCallback callback;
    /**
     * Index 0 to 5 into getCurrentStepKey. It reaches 6 once every flag has passed; at that point
     * hasMoreSteps is false and the step key is null.
     */
    private int step = 0;
    /**
     * Last status response that was not ignored because of busy. It is replayed into onSolvingDone
     * when the device acknowledges a command, so its status field decides whether to restart.
     */
    private Map lastResponse;
    /**
     * Set by startSolving when the APN dialog is opened directly. While it is set, pressing OK in
     * that dialog restarts the checks instead of saving.
     */
    private boolean retryFlag = false;
    private ApnSettingsController settings;

    public SemaphoreSolver(Context context, ResultCallback cb, BleParentActivity forView) {
        step = 0;
        view = forView;
        dataStore = DeviceController.getInstance(context);
        callback = cb;

        Handler handler = new Handler();

        settings = new ApnSettingsController(context, dataStore.bleManager, "0000");
        retryFlag = false;
    }

    /**
     * True while a failure dialog is waiting for the user. Status responses that arrive meanwhile
     * are acknowledged but not processed, so step cannot move under the open dialog. restart, and
     * onSolvingDone with flag true, clear it.
     */
    public Boolean busy = false;

    /**
     * Step numbers outside 0 to 5 return null, and the three flag checks then report false.
     */
    private String getCurrentStepKey() {
        switch (step) {
            case 0:
                return "blekeys";
            case 1:
                return "simcard";
            case 2:
                return "simpin";
            case 3:
                return "gsm";
            case 4:
                return "apn";
            case 5:
                return "proxy";
        }
        return null;
    }

    // Flag values: 0 = successful, 1 = still checking, 2 = failed
    private boolean isFlagFailed(Map map) {
        // The looked-up value is cast to Integer and unboxed. A missing key therefore throws a
        // NullPointerException, and a value of another type throws a ClassCastException. The same
        // holds in the two checks below.
        String key = getCurrentStepKey();
        if (key != null) {
            Integer flag = (Integer)map.get(key);
            if (flag == 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isFlagChecking(Map map) {
        String key = getCurrentStepKey();
        if (key != null) {
            Integer flag = (Integer)map.get(key);
            Log.d("SEMA", "flagIsChecking " + key + " " + flag.toString());
            if (flag == 1) {
                return true;
            }
        }
        return false;
    }

    private boolean isFlagSuccessful(Map map) {
        String key = getCurrentStepKey();
        if (key != null) {
            Integer flag = (Integer)map.get(key);
            Log.d("SEMA", "flagSuccesful " + key + " " + flag.toString());
            if (flag == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes null text to the progress dialog before reporting. callback must be non-null.
     */
    public void finish(boolean complete) {
        updateStatus(null, 0);
        callback.onFinished(complete);
    }

    public Boolean handleSuccessfulCommand(Map response) {
        Log.i("UnbindSettings", "processSuccessfulCommand");

        // Codes are compared as signed bytes. For example, an Integer 128 gives byteValue -128,
        // and 127 stays 127.
        Integer command = (Integer)response.get("command");
        // APN settings data received
        if (command.byteValue() == 127) {
            // Each 127 response carries part of the stored APN settings. The dialog opens only
            // once the controller reports that all three blocks have arrived.
            settings.onDataReceived(response);
            if(settings.hasReceivedAll()){
                updateStatus(null,0);
                showApnDialog(settings.receivedBlockOne, settings.receivedBlockTwo, settings.receivedBlockThree);
            }
            return true;
        } else if (command.byteValue() == -128) {
            // APN settings chunk acknowledged
            settings.onChunkAcknowledged(response);
            // After the last saved chunk is acknowledged, the checks are run again from
            // lastResponse. The method returns false while chunks are still pending or if no
            // status response has been seen yet.
            if (settings.isSendComplete()) {
                updateStatus(null,0);
                if (lastResponse == null) {
                    return false;
                }
                onSolvingDone(lastResponse, true);
                return true;
            }
        }
        return false;
    }

    /**
     * True while step is 0 to 5.
     */
    public boolean hasMoreSteps() {
        return step < 6;
    }

    /**
     * Treats codes -128, -125 and 127 as a finished command and reruns the checks from
     * lastResponse. Unlike processResponse, it does not pass 127 or -128 to the APN settings
     * controller.
     */
    public boolean handleCommandCode(Map response) {
        Integer command = (Integer)response.get("command");
        byte commandCode = command.byteValue();
        if (commandCode == -128 || commandCode == -125 || commandCode == 127) {
            if (lastResponse == null) {
                return false;
            }
            onSolvingDone(lastResponse, true);
            return true;
        }

        return false;
    }

    /**
     * Returns true when the command code is one this class consumes (-126, 127, -128, or -125 with
     * a known lastResponse), and false so the caller can handle anything else.
     */
    public boolean processResponse(Map response) {
        String key = getCurrentStepKey();
        Log.d("SEMA", "process " + ((key == null) ? "NOTHING" : key) + " " + response.toString() );

        Integer command = (Integer)response.get("command");
        byte commandCode = command.byteValue();

        switch (commandCode) {
            // semaphore status response
            case -126:
                // While a failure dialog is open, the response is consumed without updating
                // lastResponse.
                if(busy) {
                    Log.d("Semaphore", "Still solving");
                    return true;
                }

                Log.d("SEMA", "processing semaphore response");

                lastResponse = response;
                // A checking flag leaves step unchanged and waits for a later status response.
                if (isFlagChecking(response)) {
                    Log.d("SEMA", "waiting for process");
                    return true;
                }

                if (isFlagSuccessful(response)) {
                    Log.d("SEMA", "flag done");
                    dataStore.device.updateSemaphores(response, dataStore.dbHelper.realm);

                    // Example: with blekeys 0, simcard 0 and simpin 2, steps 0 and 1 pass through
                    // recursion and step 2 goes to handleFailure. With all six flags at 0, step
                    // reaches 6 and finish(true) runs. A flag value other than 0, 1 or 2 stops
                    // here with nothing done.
                    step = step + 1;
                    if (step == 6) {
                        Log.d("SEMA", "all flags done");

                        finish(true);
                    } else {
                        // Re-examines the same response for the next step's key. The recursion is
                        // at most six calls deep.
                        processResponse(response);
                    }
                } else if (isFlagFailed(response)) {
                    Log.d("SEMA", "flag failed");

                    handleFailure(response);
                }

                return true;
            case 127:
            case -128:
                handleSuccessfulCommand(response);
                return true;
            case -125:
                // Command -125 reruns the checks from lastResponse, if one has been stored.
                if (lastResponse == null) {
                    return false;
                }
                onSolvingDone(lastResponse, true);
                return true;
        }
        return false;
    }

    /**
     * A missing status, or a status of 0, counts as success; any other value does not.
     */
    public Boolean isStatusOk(Map data) {
        Integer status = (Integer)data.get("status");
        if (status == null || status == 0) {
            return true;
        }
        return false;
    }

    /**
     * Only text is used; timeToShow is ignored.
     */
    public void updateStatus(String text, Integer timeToShow) {
        view.showProgressDialog(text);
    }

    /**
     * Sets busy so later status responses are ignored while the user decides. Steps 0, 1, 3 and 5
     * offer retry or cancel, and retry sends the failed response into onSolvingDone. Step 2 asks
     * for the SIM PIN, and step 4 requests the APN settings from the device. response is null only
     * when startSolving enters at step 4, which does not read it.
     */
    public void handleFailure(Map response) {
        busy = true;
        view.showProgressDialog(null);

        switch (step) {
            case 0:
            case 1:
            case 3:
            case 5:
                view.showTwoButtonDialog(getStepTitle(), getStepMessage(), "RETRY", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onSolvingDone(response, true);
                            }
                        },
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish(false);
                            }
                        });
                break;
            case 2: {
                if (dataStore.device != null && dataStore.device.isValid()) {
                    // With no PIN attempts left, the SIM is reported as blocked and solving ends
                    // with finish(false).
                    if (dataStore.device.realmGet$pinattempt() == 0) {
                        view.showDialogWithOk(view.getString(R.string.sim_card_blocked_title), view.getString(R.string.your_sim_card_has_been_blocked), view.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish(false);
                            }
                        });
                    } else {
                        view.showCustomDialog(R.layout.password_alertdialog_view, view.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TextView pinEditText = (TextView) ((AlertDialog) dialog).findViewById(R.id.editTextPinCode);
                                        // The PIN must be exactly 4 characters. Example: "123"
                                        // shows a snackbar and reopens this dialog through
                                        // handleFailure.
                                        if (pinEditText.getText().toString().length() != 4) {
                                            view.showSnackbarShort(view.getString(R.string.pincode_should_be_four_chars_long));
                                            handleFailure(response);
                                        } else {
                                            // Sends a bind request carrying the PIN. busy stays
                                            // true until a device acknowledgement reaches
                                            // onSolvingDone.
                                            byte[] msg = MonimotoMessages.buildBindRequest(pinEditText.getText().toString());
                                            dataStore.bleManager.sendCommand(msg, getStepProgressText());
                                        }
                                    }
                                },
                                "Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish(false);
                                    }
                                }
                        );
                    }
                }
            }
            break;
            case 4:
                // The replies arrive as command 127 and are collected in handleSuccessfulCommand,
                // which opens showApnDialog once all blocks are in.
                settings.requestSettings("0000");
                break;
        }
    }

    public void showApnDialog(String apnName, String apnUser, String apnPassword) {
        // Solving ends with finish(false) when there is no valid device record or the device is
        // already registered.
        if (dataStore.device == null || !dataStore.device.isValid() || dataStore.device.isRegistered()) {
            finish(false);
            return;
        }

        view.showCustomDialogWithInit(R.layout.apn_alertdialog_view,
                view.getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When the dialog was opened directly by startSolving, OK only restarts
                        // the checks.
                        if (retryFlag) {
                            restart((byte) 1);
                            return;
                        }

                        AlertDialog cl = (AlertDialog) dialog;
                        TextView nameTextView = cl.findViewById(R.id.apnNameEditText);
                        String newApnName = nameTextView.getText().toString();
                        if (newApnName == null) {
                            newApnName = "";
                        }

                        TextView userTextView = cl.findViewById(R.id.apnUserTextView);
                        String newApnUser = userTextView.getText().toString();
                        if (newApnUser == null) {
                            newApnUser = "";
                        }

                        TextView passwordEditText = cl.findViewById(R.id.apnPasswordTextView);
                        String newApnPassword = passwordEditText.getText().toString();
                        if (newApnPassword == null) {
                            newApnPassword = "";
                        }

                        // Acknowledgements of the saved chunks arrive as command -128. Once
                        // sending is complete, they rerun the checks.
                        saveApn(newApnName, newApnUser, newApnPassword);
                    }
                },
                view.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish(false);
                    }
                },
                new OnViewClickListener() {
                    @Override
                    public void onClick(View cl) {
                        TextView apnNameEditText = (TextView) cl.findViewById(R.id.apnNameEditText);
                        TextView apnUserEditText = (TextView) cl.findViewById(R.id.apnUserTextView);
                        TextView apnPasswordEditText = (TextView) cl.findViewById(R.id.apnPasswordTextView);

                        apnNameEditText.setText(apnName);
                        apnUserEditText.setText(apnUser);
                        apnPasswordEditText.setText(apnPassword);

                        if (dataStore.device == null || !dataStore.device.isValid()) {
                            return;
                        }

                        // The three fields are editable only when the stored registered value is
                        // non-zero.
                        boolean registered = dataStore.device.realmGet$registered() != 0;
                        apnNameEditText.setEnabled(registered);
                        apnUserEditText.setEnabled(registered);
                        apnPasswordEditText.setEnabled(registered);
                    }
                });
    }

    public void onSolvingDone(Map data, Boolean flag) {
        // Passing true clears busy, so status responses are processed again.
        busy = !flag;

        if (isStatusOk(data)) {
            Log.d("Sempaphore", "solvingDone Restarting");

            // restart resets step to 0 before getStepProgressText runs, so the progress text shown
            // is the one for step 0. With a non-OK status, step is kept and only the current
            // step's text is shown.
            restart((byte) 1);
            updateStatus(getStepProgressText(), 1000);
        } else {
            Log.d("Sempaphore", "solvingDone not restarting");
            updateStatus(getStepProgressText(), 1000);
        }
    }

    /**
     * Returns an empty string for a step outside 0 to 5.
     */
    public String getStepMessage() {
        String text = "";
        switch (step) {
            case 0:
                text = view.getString(R.string.solving_blekeys);
                break;
            case 1:
                text = view.getString(R.string.solving_sim_card);
                break;
            case 2: {
                String attemptsString = "";
                if (dataStore.device != null) {
                    //We have the nr of attempts the user has left
                    attemptsString = String.format(view.getString(R.string.x_attempts_remaining), dataStore.device.realmGet$pinattempt());
                }

                // At step 2 the remaining PIN attempts from the device record are formatted into
                // the message and appended.
                text = view.getString(R.string.solving_etner_sim_card_pin) + attemptsString;
            }
            break;
            case 3:
                text = view.getString(R.string.solving_gsm_network);
                break;
            case 4:
                text = view.getString(R.string.solving_apn_settings_title);
                break;
            case 5:
                text = view.getString(R.string.solving_proxy);
                break;
        }

        return text;
    }

    public String getStepTitle() {
        String title = "";
        switch (step) {
            case 0:
                title = view.getString(R.string.semaphore_no_keys_title_capitals);
                break;
            case 1:
                title = view.getString(R.string.semaphore_no_sim_card_title_capitals);
                break;
            case 2:
                title = view.getString(R.string.semaphore_reset_sim_pin_title_capitals);
                break;
            case 3:
                title = view.getString(R.string.semaphore_no_gsm_title_capitals);
                break;
            case 4:
                title = view.getString(R.string.semaphore_wrong_apn_title_capitals);
                break;
            case 5:
                title = view.getString(R.string.semaphore_cloud_fail_title_capitals);
                break;
        }

        return title;
    }

    /**
     * Passes null as the first argument and the user's three values unchanged.
     */
    public void saveApn(String apnName, String apnUser, String apnPassword) {
        settings.saveSettings(null, apnName, apnUser, apnPassword);
    }

    /**
     * Clears retryFlag and busy and returns to step 0 before sending the status request with the
     * given reason. The progress text is therefore the one for step 0.
     */
    public void restart(byte reason) {
        retryFlag = false;
        busy = false;
        step = 0;
        dataStore.bleManager.sendCommand(MonimotoMessages.buildGetStatusSemaphore(reason), getStepProgressText());
    }

    /**
     * With showApnDialog true, it skips the status request, jumps to step 4 and fetches the APN
     * settings at once. retryFlag then makes the dialog's OK restart the checks instead of saving.
     */
    public void startSolving(byte reason, boolean showApnDialog) {
        retryFlag = showApnDialog;
        if (showApnDialog) {
            step = 4;
            handleFailure(null);
        } else {
            restart(reason);
        }
    }

    /**
     * Returns null for a step outside 0 to 5.
     */
    public String getStepProgressText() {
        switch (step) {
            case 0:
                return view.getString(R.string.semphore_configuring_keys_);
            case 1:
                return view.getString(R.string.sempahore_checking_sim_card_);
            case 2:
                return view.getString(R.string.semaphore_checking_sim_card_pin);
            case 3:
                return view.getString(R.string.semaphore_checking_gsm_network_);
            case 4:
                return view.getString(R.string.semaphore_checking_apn_settings_);
            case 5:
                return view.getString(R.string.semaphore_checking_cloud_settings_);
        }
        return null;
    }
}
