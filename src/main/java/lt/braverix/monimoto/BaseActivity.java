/*
 * Gives subclasses helpers for toasts, snackbars and alert dialogs, limits the system font scale
 * before the context is attached, and ties the ApiManager singleton to the activity in the
 * foreground. The dialog helpers replace a null button label with the OK or Cancel string resource
 * before building. All of them except showCancelableDialog build dialogs that cannot be cancelled,
 * so the user must press a button. onResume registers this activity with ApiManager and onPause
 * clears it. The empty connectivity methods are hooks for subclasses to override.
 */
package lt.braverix.monimoto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.monimoto.android.R;

import lt.braverix.monimoto.bluetoothgattperipheral.BoundServiceActivity;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.ux2.OnViewClickListener;

public class BaseActivity extends BoundServiceActivity {
    protected ApiManager connection;

    public BaseActivity() {
    }

    /**
     * Wraps the toast in runOnUiThread, so this helper may be called from any thread. The snackbar
     * helpers below have no such wrapping and are meant to be called on the UI thread.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this,message,Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showSnackbarLong(String message) {
        // Anchors the snackbar to the window's content root, android.R.id.content, so it works
        // whatever layout the subclass uses.
        Snackbar snackbar = Snackbar.make(BaseActivity.this.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.setAction("Action", null);
        snackbar.show();
    }

    public void showSnackbarShort(String message) {
        Snackbar snackbar = Snackbar.make(BaseActivity.this.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        snackbar.setAction("Action", null);
        snackbar.show();
    }

    /**
     * The layout is inflated with no parent view. Callers read its fields in their click listeners
     * through findViewById on the AlertDialog passed to them, as SemaphoreSolver does. The Integer
     * layout is unboxed, so a null layout throws a NullPointerException.
     */
    public void showCustomDialog(Integer layout, String positiveButtonText, DialogInterface.OnClickListener positiveButtonClick, String negativeButtonText, DialogInterface.OnClickListener negativeButtonClick) {
        if (positiveButtonText == null) {
            positiveButtonText = getString(R.string.button_ok);
        }
        if (negativeButtonText == null) {
            negativeButtonText = getString(R.string.button_cancel);
        }

        LayoutInflater layoutInflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setView(layoutInflater.inflate(layout, null));
        builder.setNegativeButton(negativeButtonText, negativeButtonClick);
        builder.setPositiveButton(positiveButtonText, positiveButtonClick);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Works like showCustomDialog, except that the inflated view is first handed to initCallback.
     * This lets the caller prefill or enable fields before the dialog is built and shown. A null
     * initCallback skips that step.
     */
    public void showCustomDialogWithInit(Integer layout, String positiveButtonText, DialogInterface.OnClickListener positiveButtonClick, String negativeButtonText, DialogInterface.OnClickListener negativeButtonClick, OnViewClickListener initCallback) {
        if (positiveButtonText == null) {
            positiveButtonText = getString(R.string.button_ok);
        }
        if (negativeButtonText == null) {
            negativeButtonText = getString(R.string.button_cancel);
        }

        View cl = getLayoutInflater().inflate(layout, null);
        if (initCallback != null) {
            initCallback.onClick(cl);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setView(cl);
        builder.setNegativeButton(negativeButtonText, negativeButtonClick);
        builder.setPositiveButton(positiveButtonText, positiveButtonClick);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Passes a null callback, so pressing the button only dismisses the dialog.
     */
    public void showSimpleDialog(String title, String message, String positiveButtonName) {
        showDialogWithOk(title, message, positiveButtonName, null);
    }

    public void showDialogWithOk(String title, String message, String positiveButtonName, DialogInterface.OnClickListener callback) {
        if (positiveButtonName == null) {
            positiveButtonName = getString(R.string.button_ok);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonName, callback);
        builder.setCancelable(false);
        builder.show();
    }

    public void showTwoButtonDialog(String title, String message, String positiveButtonName, DialogInterface.OnClickListener positiveCallback, String negativeButtonName, DialogInterface.OnClickListener negativeCallback) {
        if (positiveButtonName == null) {
            positiveButtonName = getString(R.string.button_ok);
        }
        if (negativeButtonName == null) {
            negativeButtonName = getString(R.string.button_cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(negativeButtonName, negativeCallback);
        builder.setPositiveButton(positiveButtonName, positiveCallback);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The Boolean cancelable is unboxed for setCancelable, so a null value throws a
     * NullPointerException.
     */
    public void showCancelableDialog(String title, String message, String positiveButtonName, Boolean cancelable, DialogInterface.OnClickListener callback) {
        if (positiveButtonName == null) {
            positiveButtonName = getString(R.string.button_ok);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonName, callback);
        builder.setCancelable(cancelable);
        builder.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Cap the font scale at 1.3.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());

        // Example: a system scale of 1.5 is lowered to 1.3. A scale of 1.15 leaves the
        // configuration untouched and applies no override. The override is applied before
        // super.attachBaseContext, before any resources are loaded from this context.
        if (override.fontScale > 1.3){
            override.fontScale = 1.3f;
            applyOverrideConfiguration(override);
        }

        super.attachBaseContext(newBase);
    }

    // MARK: Connectivity


    public void onConnectionStateChanged(int newState, boolean updatePanel) {
    }

    /**
     * This method and onConnectionStateChanged above do nothing here; subclasses override them to
     * react.
     */
    public void onIdle() {
    }

    @Override
    protected void onPause() {
        // Clears the registration before super.onPause, so ApiManager does not keep this activity
        // as its target while it is paused.
        ApiManager manager = ApiManager.getInstance(this);
        manager.setActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Registers after super.onResume, so ApiManager only targets this activity once it is
        // resumed.
        super.onResume();
        ApiManager manager = ApiManager.getInstance(this);
        manager.setActivity(this);

    }
}
