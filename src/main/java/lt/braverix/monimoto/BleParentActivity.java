/*
 * Base activity for screens that drive the shared BleController. onCreate takes the
 * DeviceController singleton and its controller and points the controller's activity at this
 * screen. onResume repeats that, enables Bluetooth and registers the adapter receiver, and onPause
 * unregisters the receiver. Controller callbacks such as onCommandResponse, handleCommandFinished
 * and updateProgress all work through the one progressDialog field, which is shown, updated or
 * dismissed according to the controller's keep-alive flag and keepDialog. Subclasses override
 * processSuccessfulCommand and processFailedCommand to act on results, and logout clears the
 * session before opening StartActivity.
 */
package lt.braverix.monimoto;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.ux2.StartActivity;

import org.json.JSONObject;

public class BleParentActivity extends BaseActivity {

    public BleController bleManager;
    /**
     * When true, handleCommandFinished leaves the progress dialog open; only that method resets it
     * to false, once the controller is not ready and the message is "Disconnected.".
     */
    public Boolean keepDialog = false;
    protected DeviceController deviceController;
    protected ProgressDialog progressDialog;
    /**
     * Read only when showProgressDialog builds a new dialog, so setCancelable must run before the
     * dialog appears for the Cancel button to be added.
     */
    protected Boolean cancelable = false;

    public void goToStart(){
        // Opened on top of the current task; this activity is not finished here.
        Intent i = new Intent(getBaseContext(), StartActivity.class);
        startActivity(i);
    }

    public void attachBleController() {
        if (this.bleManager != null) {
            this.bleManager.checkBluetooth(this);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Dropping the reference makes the next showProgressDialog call with text build a
            // fresh dialog instead of updating a dismissed one.
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is recognised, and its result is just logged.
        switch (requestCode) {
            case 1:
                Log.d("PBLECPA", "resultcode " + String.valueOf(resultCode));
                break;
        }
    }

    public void handleCommandFinished(String string) {
        Log.d("PBLECPA", "command finished : " + string);
        if (this.bleManager == null) return;
        if (this.bleManager.getKeepAlive()) {
            Log.d("PBLECPA", "paring is possible - don't close dialog");
        }

        // A disconnect while the controller is not ready overrides keepDialog. Example: keepDialog
        // true, isReady false and "Disconnected." set it to false, and if keep-alive is off the
        // dialog is then dismissed below.
        if (!this.bleManager.isReady() && string.equals("Disconnected.")) {
            keepDialog = false;
        }

        // The dialog survives while the controller keeps the connection alive or keepDialog is
        // set.
        if (progressDialog != null && !this.bleManager.getKeepAlive() && keepDialog == false) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        string.length();
    }

    // BLEController general protocol
    public void onCommandResponse(String messageId, byte[] bufferArray, Map result) {
        Log.d("PBLECPA", "command finished -" + messageId);
        // Closes the dialog through showProgressDialog(null) when neither keep-alive nor
        // keepDialog holds it; that method also needs a controller with keep-alive off before it
        // dismisses anything.
        if (progressDialog != null && ((this.bleManager != null && !this.bleManager.getKeepAlive()) || this.bleManager == null) && keepDialog == false) {
            showProgressDialog(null);
        }
        // A 0 routes to processSuccessfulCommand and any other value to processFailedCommand; when
        // there is no "success" entry, neither is called.
        Integer successCode = (Integer)result.get("success");
        if (successCode == null) {
            return;
        }
        if (successCode != 0) {
            processFailedCommand(result);
        } else {
            processSuccessfulCommand(result);
        }
    }

    public void onStatusUpdate(String status) {

    }

    public void updateProgress(String string) {
        showProgressDialog(string);
    }

    public void onPreparationFinished(boolean success) {
        Log.d("PBLECPA", "parent device preparationFinished");
    }

    @Override
    public void onStart() {
        super.onStart();
        // register(this) here and unregister(this) in onStop are paired over the started lifetime.
        de.halfbit.tinybus.TinyBus.from(getApplicationContext()).register(this);
    }

    @Override
    protected void onStop() {
        de.halfbit.tinybus.TinyBus.from(getApplicationContext()).unregister(this);
        super.onStop();
    }

    /**
     * The session is cleared and StartActivity opened whether the server answers or fails, so
     * logout completes locally once an ApiManager exists; with none, nothing happens.
     */
    public void performLogout() {
        connection = ApiManager.getInstance(this);
        if (connection != null) {
            connection.logoff(new JsonObjectListener() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    BleParentActivity.this.clearSession();
                    goToStart();
                }
                @Override
                public void onError(ANError anError) {
                    BleParentActivity.this.clearSession();
                    goToStart();
                }
            });
        }
    }

    public void showLogoutConfirmation() {
        // Only the logout button acts; the cancel listener is empty, so that button just closes
        // the dialog.
        showTwoButtonDialog(getString(R.string.logout_title),
                getString(R.string.logout_are_you_sure),
                getString(R.string.button_logout_capitals),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performLogout();
                    }
                },
                getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Clears the application's default device, logs out through the database helper, then clears
     * the controller's device, which also resets its cached access key and registered flag.
     */
    public void clearSession() {
        ((MyApplication) this.getApplication()).clearDefaultDevice();

        deviceController.dbHelper.logout(BleParentActivity.this);

        deviceController.clearDevice();
    }

    // EVENT grabbers //
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(final ExtendedLevel bleTimeout) {
        Log.d("mBus", "BLEControllerParentActivity onTBTimeout");
    }

    public void onProgressCanceled() {
        Log.d("process", "manually canceled");
        // The button click has already closed the dialog, so only the reference is dropped and the
        // next call with text builds a new one.
        progressDialog = null;
    }

    public void processFailedCommand(Map result) {
        // override in child //
        Log.d("PBLECPA", "override in child processFailedCommand");

        // Shows the map's "errorstring" entry as a short toast unless a subclass overrides this
        // method.
        Toast.makeText(this, (String) result.get("errorstring"), Toast.LENGTH_SHORT).show();
    }

    public void processSuccessfulCommand(Map result) {
        // override in child //
        Log.d("PBLECPA", "override in child processSuccessfulCommand");
    }

    public void setCancelable(Boolean value) {
        this.cancelable = value;
    }

    public void showProgressDialog(String string) {
        if (string == null) {
            Log.d("SHOW", "closing progressDialog");
            // Closing is skipped while keep-alive is on or no controller is attached.
            if (progressDialog != null && this.bleManager != null && !this.bleManager.getKeepAlive()) {
                progressDialog.dismiss();
                progressDialog = null;
                Log.d("SHOW", "progressDialog closed!!!");
            }
        } else if (progressDialog != null) {
            Log.d("SHOW", "existing " + string);
            progressDialog.setMessage(string);

        } else {
            Log.d("SHOW", "new " + string);
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("");
            progressDialog.setMessage(string);
            // Back presses and outside touches cannot close it, so it ends only through a dismiss
            // call or the optional Cancel button.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //See if the cancelable button must be shown or not
            if (cancelable) {
                String cancelTxt = getString(R.string.button_cancel);
                progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, cancelTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int button) {
                        if (button == ProgressDialog.BUTTON_POSITIVE) {
                            onProgressCanceled();
                        }

                    }
                });
            }
            progressDialog.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.deviceController = DeviceController.getInstance(this);
        this.bleManager = deviceController.bleManager;
        // Points the controller's callbacks at this screen; onResume sets this again when the
        // screen returns to the foreground.
        this.bleManager.activity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.bleManager != null) {
            // Paired with registerAdapterReceiver in onResume, so the receiver is registered only
            // while this screen is in the foreground.
            this.bleManager.unregisterAdapterReceiver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("PBLECPA", "onResume");

        if (this.bleManager != null) {
            bleManager.activity = this;
            // A screen that paused the controller has left it; Bluetooth is back on for this one.
            bleManager.enable();
            this.bleManager.registerAdapterReceiver();
        }
    }
}
