/*
 * Decides where the app goes at launch: it refreshes an existing login, syncs the device list and
 * opens the default device, falling back to the intro or the welcome button. onStart calls
 * onLaunch, which logs in again through ApiManager when already signed in. loginRefreshCallback
 * then loads devices, or sends phone-only accounts to PhoneNumberActivity. skipLaunch is set when
 * an openUrl extra is handled or when startLogin does not log in at once, and it makes the next
 * onLaunch do nothing one time. firstTimeAfterLaunch is kept across recreation through the saved
 * state, so openDefaultDevice shows the intro only once before falling back to the welcome button.
 */
package lt.braverix.monimoto.ux2;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.snackbar.Snackbar;
import com.monimoto.android.R;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.IntroActivity;
import lt.braverix.monimoto.MDeviceActivity;
import lt.braverix.monimoto.MyApplication;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.FirebaseAuthManager;
import lt.braverix.monimoto.connect.JsonArrayListener;
import lt.braverix.monimoto.connect.JsonObjectListener;
import lt.braverix.monimoto.rdb.DBHelper;
import lt.braverix.monimoto.rdb.Device;
import lt.braverix.monimoto.support.ZendeskManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    Button welcomeButton;
    Button contactButton;
    ProgressBar loginProgress;
    ImageButton settingsButton;
    TextView copyrightView;
    ApiManager manager;
    /**
     * Taken from the "imei" extra in onCreate or onNewIntent and passed to findDefaultDevice to
     * pick which device opens; it may be null.
     */
    String imei;

    // first time after launch
    int firstTimeAfterLaunch = 0;

    /**
     * A one-shot flag: onLaunch resets it to false the first time it skips.
     */
    Boolean skipLaunch = false;

    /**
     * Shared by every relogin call: onLaunch, startLogin and a successful sign-in result.
     */
    protected JsonObjectListener loginRefreshCallback = new JsonObjectListener() {

            @Override
            public void onError(ANError anError) {
                Log.d("MDList", "login refresh FAILED");
                // The progress bar is hidden and the welcome button shown first, so the user has a
                // way forward in either error branch. On 409 no device is opened.
                loginProgress.setVisibility(View.INVISIBLE);
                welcomeButton.setVisibility(View.VISIBLE);
                if (anError.getErrorCode() == 409) {
                     Log.d("StartActivity", "wrong login");
                     manager.clearSession();//If wrong login was used clean everything
                 }
                // Even if server request fails we still can probably work offline
                else {
                    Log.d("DBHelperDefD", "APIManagerCallbackInterface onError " + imei);
                    Device dev = ((MyApplication) getApplication()).findDefaultDevice(imei);
                    if (dev != null) {
                        openDevice(dev);
                    }
                }
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("MDList", "login refresh ok");
                if (jsonObject == null) {
                    Log.d("MDList", "Already logged in");
                }

                loginProgress.setVisibility(View.INVISIBLE);

                // Accounts for which hasOnlyPhoneLogin is true go to PhoneNumberActivity instead
                // of loading devices. No isEditing extra is sent, so it opens in non-editing mode
                // with logout left visible.
                if (!FirebaseAuthManager.getInstance().hasOnlyPhoneLogin())
                    loadDevices();
                else
                    openPhoneNumber();
            }
        };


    private void openPhoneNumber() {
        Intent intent = new Intent(getBaseContext(), PhoneNumberActivity.class);
        startActivity(intent);
    }

    /**
     * Returns true only when an openUrl extra exists, after starting ACTION_VIEW for it. Callers
     * store the result in skipLaunch, so the following onLaunch does not relogin over the opened
     * link.
     */
    private Boolean handleOpenUrl(Bundle extras) {
        if (extras == null) {
            return false;
        }
        if (extras.containsKey("openUrl")) {

            String url = (String)extras.get("openUrl");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }
        return false;
    }

    private void loadDevices() {
        manager.getDevices(new JsonArrayListener() {
            @Override
            public void onError(ANError anError) {
                Log.d("Start", "could not retrieve devices list");
                // will open default device
                openDefaultDevice();
            }

            @Override
            public void onResponse(JSONArray jsonArray) {
                // The controller's current device is checked for validity only when
                // updateDeviceList returns true. Either way openDefaultDevice follows, just as on
                // a network error.
                if (DBHelper.getInstance(StartActivity.this).updateDeviceList(jsonArray)) {
                    DeviceController controller = DeviceController.getInstance(StartActivity.this);
                    if (controller.device != null) {
                        if (!controller.device.isValid()) {
                            // device has changed in database - reset controller
                            controller.setDevice(null);
                        }
                    }
                }
                Log.d("DBHelperDefD", "apiManager.devices " + imei);
                openDefaultDevice();
            }
        });
    }

        private void readImeiExtra() {
            Log.d("DBHelperDefD", "checkingStartImei " + imei);
            if (getIntent().getExtras() != null) {
                imei = getIntent().getExtras().getString("imei");
                Log.d("DBHelperDefD", "checkedStartImei " + imei);
            }
        }

        private void openContactUs() {
            ZendeskManager.openSupport(this);
        }

        protected void onLaunch() {
            // Consumes the flag, so only the first onLaunch after it was set is skipped.
            if (skipLaunch)
            {
                skipLaunch = false;
                logStartup("Launch: skippopen");
                return;
            }

            FirebaseAuthManager firebaseManager = FirebaseAuthManager.getInstance();

            if (firebaseManager.isLoggedIn()) { // if already logged in refresh the login
                logStartup("Launch: firebase.isLoggedin -> refreshLogin");
                Log.d("IDP-rLogin", "launch - digits isLoggedin");
                manager.relogin(loginRefreshCallback);
            } else { // not logged in so we should show login button
                loginProgress.setVisibility(View.INVISIBLE);
                welcomeButton.setVisibility(View.VISIBLE);
                logStartup("Launch: firebase.isLoggedin FALSE");
            }
        }

        protected void startLogin() {
            welcomeButton.setVisibility(View.INVISIBLE);
            loginProgress.setVisibility(View.VISIBLE);

            FirebaseAuthManager firebaseAuth = FirebaseAuthManager.getInstance();

            // When requireLogin returns true, the login is refreshed at once. Otherwise skipLaunch
            // is set so the next onStart does not relogin; on a successful sign-in result,
            // onActivityResult calls relogin instead.
            if (firebaseAuth.requireLogin(this))
            {
                Log.d("IDP-rLogin", "login() -> loginif needed");
                manager.relogin(loginRefreshCallback);
            } else {
                skipLaunch = true;
            }
        }

        /**
         * Tries in order: the default device for imei, then the intro once, then the welcome
         * button. Example: with no device and firstTimeAfterLaunch 0, the intro opens and the
         * counter becomes 1; the next pass with no device shows the welcome button. Tapping
         * welcome resets the counter to 0.
         */
        protected void openDefaultDevice() {
            Log.d("DBHelperDefD", "openDefaultDevice start " + imei);
            Device dev = ((MyApplication) getApplication()).findDefaultDevice(imei);
            if (dev != null) {
                Log.d("DBHelperDefD", "openDefaultDevice dev!=null " + dev.realmGet$imei());
                openDevice(dev);
                return;
            }
            // Check if we skipped first time screen
            if (firstTimeAfterLaunch == 0)
            {
                Log.d("STST", "openDefaultDevice firstTimeAfterLaunch == 0");
                firstTimeAfterLaunch = 1;
                openIntro();
                return;
            }
            Log.d("STST", "openDefaultDevice firstTimeAfterLaunch != 0");
            loginProgress.setVisibility(View.INVISIBLE);
            welcomeButton.setVisibility(View.VISIBLE);
        }

        protected void openDevice(Device device) {
            // Compatible devices open UX2DeviceHome with just the id. Others open MDeviceActivity
            // with four extras in a cleared task, started for result 999, which onActivityResult
            // handles.
            if (device.isDeviceHome2Compatable()) {
                Intent intent = new Intent(getBaseContext(), UX2DeviceHome.class);
                if (device != null) {
                    intent.putExtra("id", device.realmGet$id());
                }
                startActivity(intent);
            } else {
                Intent intent = new Intent(getBaseContext(), MDeviceActivity.class);
                intent.putExtra("deviceid", device.realmGet$deviceid());
                intent.putExtra("devicetype", device.realmGet$clouddevice());
                intent.putExtra("devicename", device.realmGet$name());
                intent.putExtra("id", device.realmGet$id());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 999);
            }
        }

        void openSettings() {
            Intent intent = new Intent(getBaseContext(), UX2SimpleSettingsActivity.class);
            startActivityForResult(intent, 0);
        }

        public void logStartup(String message) {
            // Posts the log call to the UI thread; message is captured by the Runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("STARTUPINFO", message);
                }
            });
        }


    protected void openIntro() {
        Intent intent = new Intent(getBaseContext(), IntroActivity.class);
        // NO_HISTORY keeps the intro out of the back stack, and CLEAR_TOP with NEW_TASK starts it
        // on top of a cleared task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 10);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // Only the device screen (999) and sign-in (23458) request codes are acted on; other
            // codes fall through with nothing done.
            switch (requestCode) {
                case 999:
                    if (resultCode == RESULT_OK) {
                        Log.d("startact", "onActivityResult result NOT OK - go back");
                        // A RESULT_OK from the device screen makes this screen go back too,
                        // leaving the start screen; any other result keeps it open.
                        onBackPressed();
                    }
                    else {
                        Log.d("startact", "onActivityResult result ok");
                    }
                    break;

                case 23458: // sign-in flow result
                    // response may be null when the sign-in flow returns no data. That case is
                    // checked before getError is used.
                    IdpResponse response = IdpResponse.fromResultIntent(data);

                    // Successfully signed in
                    if (resultCode == RESULT_OK) {
                        Log.d("IDP-rLogin", "onactivityResult");
                        manager.relogin(loginRefreshCallback);
                        return;
                    } else {
                        // Sign in failed
                        if (response == null) {
                            loginProgress.setVisibility(View.INVISIBLE);
                            welcomeButton.setVisibility(View.VISIBLE);
                            return;
                        } else if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                            loginProgress.setVisibility(View.INVISIBLE);
                            welcomeButton.setVisibility(View.VISIBLE);
                            Snackbar snackbar = Snackbar
                                    .make(findViewById(R.id.fullView), R.string.no_internet_connction, Snackbar.LENGTH_LONG);

                            snackbar.setAction("Action", null);
                            snackbar.show();
                            return;
                        }
                        else {
                            loginProgress.setVisibility(View.INVISIBLE);
                            welcomeButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Read before anything that looks up a device, so findDefaultDevice sees the launch extra.
        readImeiExtra();
        Log.d("DBHelperDefD", "StartActivity " + imei);

        welcomeButton = (Button) findViewById(R.id.welcomeButton);
        welcomeButton.setVisibility(View.INVISIBLE);
        welcomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear The first time after launch flag as we are loggin again from main screen
                firstTimeAfterLaunch = 0;
                startLogin();
            }
        });

        loginProgress = (ProgressBar) findViewById(R.id.loginProgressBar);
        // The progress bar stays visible, with welcome hidden, until onLaunch or a callback
        // decides what to show.
        loginProgress.setVisibility(View.VISIBLE);

        settingsButton = (ImageButton) findViewById(R.id.settingsImageButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        manager = ApiManager.getInstance(this);

        copyrightView = (TextView) findViewById(R.id.cTextView);

        copyrightView.setVisibility(CopyrightInfo.isHidden() ? View.GONE : View.VISIBLE);

        copyrightView.setText(CopyrightInfo.getText(this));


        if (savedInstanceState != null) {
            // Restoring the counter stops the intro from being shown again after the activity is
            // recreated, e.g. on rotation.
            firstTimeAfterLaunch = savedInstanceState.getInt("firsttimeafterlaunch", 0);
            Log.d("STST", "onCreate firstTimeAfterLaunch = " + firstTimeAfterLaunch);
        }



        Log.d("VVV", "RELEASE " + Build.VERSION.RELEASE);//current version string. Ex "1.0" or "2.3.4.5"
        Log.d("VVV", "SDK_INT " + Build.VERSION.SDK_INT);//The SDK version of the software currently running on this hardware device. This value never changes while a device is booted, but it may increase when the hardware manufacturer provides an OTA update
        Log.d("VVV", "INCREMETNAL " + Build.VERSION.INCREMENTAL);

        Bundle extras = getIntent().getExtras();
        // Set here and consumed by onLaunch, which onStart runs after onCreate.
        skipLaunch = handleOpenUrl(extras);

        contactButton = (Button) findViewById(R.id.buttonContacUs);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactUs();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("DBHelperDefD", "onNewIntent " + imei);

        // A new intent resets skipLaunch as well. When extras exist but lack "imei", getString
        // returns null and replaces the old imei.
        skipLaunch = handleOpenUrl(intent.getExtras());
        if (intent.getExtras() != null) {
            imei = intent.getExtras().getString("imei");
            Log.d("DBHelperDefD", "onNewIntent checkedStartImei " + imei);
        }
    }

    @Override
    protected void onPause() {
        // ApiManager holds this activity only while it is resumed; onResume registers it again.
        ApiManager.getInstance(this).setActivity(null);
        super.onPause();
    }


        @Override
        protected void onResume() {
            super.onResume();
            ApiManager.getInstance(this).setActivity(this);
            Log.d("DBHelperDefD", "onResume firstTimeAfterLaunch = " + firstTimeAfterLaunch);
            // Visibility is refreshed here as well as in onStart, so it follows login changes made
            // while the screen was paused.
            settingsButton.setVisibility(ApiManager.getInstance(this).isLoggedIn() ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void onSaveInstanceState(Bundle savedInstanceState) {
            // Saved so onCreate can restore it.
            savedInstanceState.putInt("firsttimeafterlaunch", firstTimeAfterLaunch);
            Log.d("STST", "onSaveInstanceState firstTimeAfterLaunch = " + firstTimeAfterLaunch);
            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        protected void onStart() {
            // onStart runs every time the screen becomes visible again, e.g. after the intro or
            // settings. Each time, the relogin check is repeated unless skipLaunch is set.
            super.onStart();

            //  toggle visibility of the settings button depending on login status
            settingsButton.setVisibility(ApiManager.getInstance(this).isLoggedIn() ? View.VISIBLE : View.GONE);

            // onLaunch (if skiplauch not triggered by openUrl or relogin() called from button press
            onLaunch();
        }
}
