/*
 * Shows the last GSM connection error passed in the starting intent and lets the user run a device
 * check to clear it. onCreate reads the GsmStatus and binds the views; onStart and a cancelled
 * progress dialog refill them. The try now button creates a SemaphoreSolver, and a non-null
 * semaphoreRunner marks a check in progress: command results from the BLE parent are routed to it,
 * and a timeout, a cancel or a failed finish clears it so another try can start. A successful
 * finish resets the stored GSM info and closes the screen.
 */
package lt.braverix.monimoto.ux2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.monimoto.android.R;

import java.util.Map;

import lt.braverix.monimoto.BleParentActivity;
import lt.braverix.monimoto.ResultCallback;
import lt.braverix.monimoto.SemaphoreSolver;
import lt.braverix.monimoto.common.ExtendedLevel;
import lt.braverix.monimoto.connect.RemoteConfigManager;

public class UX2LastGsmErrorActivity extends BleParentActivity implements ResultCallback {
    private SemaphoreSolver semaphoreRunner;
    /**
     * Null when the intent carried no error, in which case updateErrorViews leaves the views with
     * their layout defaults.
     */
    GsmStatus lastGsmError;

    TextView errorTextView;
    TextView tryAgainTextView;
    TextView lastConnectionTextView;

    ImageButton infoButton;
    ImageButton closeButton;
    Button tryNowButton;

    ImageView errorImageView;
    ImageView monimotoStatusImageView;
    ImageView networkStatusImageView;

    void bindViews(){
        closeButton = findViewById(R.id.closeImageButton);
        tryNowButton = findViewById(R.id.tryNowButton);
        errorImageView = findViewById(R.id.errorImageView);
        monimotoStatusImageView = findViewById(R.id.monimotoStatusImageView);
        networkStatusImageView= findViewById(R.id.networkStatusImageView);
        errorTextView = findViewById(R.id.errorTextView);
        tryAgainTextView = findViewById(R.id.tryAgainTextView);
        lastConnectionTextView = findViewById(R.id.lastConnectionTextView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                UX2LastGsmErrorActivity.this.finish();
            }
        });
        tryNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                UX2LastGsmErrorActivity.this.startSemaphoreCheck();
            }
        });
        infoButton = findViewById(R.id.infoImageButton);
        infoButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page address comes from remote config under the noping key.
                String url = RemoteConfigManager.getInstance().getLink("noping", UX2LastGsmErrorActivity.this);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });
        setCancelable(true);
    }

    void updateErrorViews(){
        if (lastGsmError == null) {
            return;
        }

        // Icons, error text and both attempt texts all come from the GsmStatus; the next-attempt
        // text also needs the device's normal ping timeout, so a device must be loaded.
        errorImageView.setImageResource(lastGsmError.getStatusIcon());
        monimotoStatusImageView.setImageResource(lastGsmError.getErrorIcon());
        networkStatusImageView.setImageResource(lastGsmError.getOkIcon());
        errorTextView.setText(lastGsmError.getErrorText());

        lastConnectionTextView.setText(lastGsmError.getLastAttemptText(this));
        tryAgainTextView.setText(lastGsmError.getNextAttemptText(this, deviceController.device.realmGet$normalpingtimout()));
    }

    @Override
    @de.halfbit.tinybus.Subscribe
    public void onBleTimeout(ExtendedLevel error) {
        // A timeout ends the check: the dialog is dismissed and the runner dropped so a new try
        // can begin.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        semaphoreRunner = null;
    }

    @Override
    public void onProgressCanceled() {
        super.onProgressCanceled();
        semaphoreRunner = null;
        updateErrorViews();
    }

    @Override
    public void processFailedCommand(Map codeBundle) {
        // Results that arrive while no check is running are ignored.
        if (semaphoreRunner != null) {
            semaphoreRunner.handleCommandCode(codeBundle);
        }
    }

    @Override
    public void processSuccessfulCommand(Map responseBundle) {
        if (semaphoreRunner != null) {
            // The progress text is refreshed only when the runner accepts the response and is not
            // busy; the runner is checked again as it may have been cleared in the meantime.
            if (semaphoreRunner.processResponse(responseBundle)) {
                Log.d("ADMON", "update sema status string");
                if ((semaphoreRunner != null) && (!semaphoreRunner.busy)) {
                    showProgressDialog(semaphoreRunner.getStepProgressText());
                    return;
                }
            }
        }
    }

    public void startSemaphoreCheck() {
        // A second tap while a check is running does nothing.
        if (semaphoreRunner != null) {
            return;
        }

        semaphoreRunner = new SemaphoreSolver(this, this, this);
        Log.d("ADMon", "startingsemaphores");
        semaphoreRunner.restart((byte) 1);
        // The progress dialog opens right after the restart, showing the text of the current step.
        showProgressDialog(semaphoreRunner.getStepProgressText());
    }

    @Override
    public void onFinished(boolean success) {
        if (success){
            // Stored GSM info is reset only when a device is loaded, but the toast and finish
            // happen either way.
            if (deviceController.hasDevice()) {
                deviceController.device.resetLastGsmInfo(deviceController.dbHelper.realm);
            }
            showToast(getString(R.string.last_gsm_problems_solved_toast));
            finish();
        } else {
            // Clearing the runner lets the user tap try now again.
            semaphoreRunner = null;
            showToast(getString(R.string.last_gsm_could_not_solve_toast));
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ux2_last_gsm_error);
        lastGsmError = GsmStatus.fromIntent(getIntent());
        bindViews();
    }


    @Override
    public void onStart() {
        super.onStart();
        updateErrorViews();
    }

    @Override
    public void onConnectionStateChanged(int state, boolean timeout){
        String controllerState;
        controllerState = Integer.toString(state);
        Log.i("ADMon", "commandNotify " + controllerState);
        // State 1002 is handled as a disconnect, which closes the screen with a toast; any other
        // state is only logged.
        if (state == 1002) {
            Log.i("ADMon", "device disconnected" + controllerState);
            showProgressDialog(null);
            showToast(getString(R.string.snack_something_went_wrong_mm_disconnected));
            finish();
        }
    }

}
