/*
 * Collects and saves the user's phone number as a login credential, and acts as a base whose hooks
 * subclasses override. onCreate inflates getLayoutId, reads the isEditing extra and wires the
 * views, then calls configureInput and populateFields. The save button runs isValidInput and, if
 * it passes, submit, which converts the text to E.164 without the plus sign and sends it through
 * FirebaseAuthManager.updateCredentials. The optional logout button logs off through ApiManager
 * and clears local session and device state whether the server call succeeds or fails.
 */
package lt.braverix.monimoto.ux2;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.monimoto.android.R;

import lt.braverix.monimoto.DeviceController;
import lt.braverix.monimoto.MyApplication;
import lt.braverix.monimoto.connect.ApiManager;
import lt.braverix.monimoto.connect.FirebaseAuthManager;
import lt.braverix.monimoto.connect.JsonObjectListener;

import org.json.JSONObject;

public class PhoneNumberActivity extends AppCompatActivity {

    protected Button saveButton;
    protected TextView titleView;
    protected EditText phoneField;
    protected Button logoutButton;
    /**
     * Assigned in onCreate before any hook runs, so submit can rely on it; logout fetches it
     * again.
     */
    protected ApiManager manager;
    /**
     * Read from the isEditing extra, defaulting to false. When true, populateFields prefills the
     * stored login and hides logout.
     */
    Boolean editing;

    /**
     * isValidInput shows its own toast when it fails, so invalid input simply does nothing more
     * here.
     */
    protected void saveIfValid() {
        if (isValidInput()) {
            submit();
        }
    }

    public void submit() {

        // Example: "+370 612 34567" goes through formatE164 to "+37061234567", then the plus is
        // stripped, giving "37061234567".
        String e164String = normalizeNumber(phoneField.getText().toString());

        // Email is null, so only the phone credential is updated.
        FirebaseAuthManager.getInstance().updateCredentials(e164String, null, manager, new JsonObjectListener() {
            @Override
            public void onError(final ANError error) {
                PhoneNumberActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PhoneNumberActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(JSONObject response) {
                PhoneNumberActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PhoneNumberActivity.this, getString(R.string.phone_succesfully_saved_toast), Toast.LENGTH_SHORT).show();
                        // Closes only on success; after an error the number stays in the field for
                        // another try.
                        PhoneNumberActivity.this.finish();
                    }
                });
            }
        });
    }

    public void populateFields() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // prefill the phone number depending on the country
        final FirebaseAuthManager auth = FirebaseAuthManager.getInstance();
        phoneField.setHint(auth.getFormattedPhoneNumber(this));

        if (editing) {
            if (logoutButton != null) logoutButton.setVisibility(View.GONE);
            // parse below gets an empty default region, so the number only parses in international
            // form with a leading plus. If parsing still fails, formatE164 returns the string
            // unchanged and that is what is shown.
            String storedLogin = "+" + auth.getStoredLogin();// add the + sign back
            String displayNumber = formatE164(storedLogin);
             phoneField.setText(displayNumber);
        }
    }

    public void configureInput() {
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        // The watcher reformats while the user types, so the field may contain spaces or dashes;
        // parse accepts these.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    public Boolean isValidInput() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String number = phoneField.getText().toString();
        try {
            // With an empty region the number must begin with "+" and a country code. A
            // national-form number makes parse throw, and that case gets the same toast as an
            // invalid number.
            if (phoneUtil.isValidNumber(phoneUtil.parse(number, ""))) {
                return true;
            } else {
                Toast.makeText(this, getString(R.string.enter_valid_phonenumber), Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (NumberParseException e) {
            Toast.makeText(this, getString(R.string.enter_valid_phonenumber), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId is overridable. Any layout must provide editTextPhone, savePhoneButton and
        // textViewTitle; logoutButton may be absent.
        this.setContentView(getLayoutId());
        Intent intent = getIntent();
        this.editing = intent.getBooleanExtra("isEditing", false);
        this.manager = ApiManager.getInstance(this);
        phoneField = (EditText) findViewById(R.id.editTextPhone);

        // configureInput runs after phoneField is found. populateFields comes last because it also
        // needs titleView and logoutButton.
        configureInput();

        saveButton = (Button) findViewById(R.id.savePhoneButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PhoneNumberActivity.this.saveIfValid();
            }
        });

        logoutButton = (Button) findViewById(R.id.logoutButton);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PhoneNumberActivity.this.logout();
                }
            });
        }

        titleView = (TextView) findViewById(R.id.textViewTitle);

        populateFields();
    }

    public void closeScreen() {
        this.finish();
    }

    public void logout() {
        this.manager = ApiManager.getInstance(this);
        if (this.manager != null) {
            this.manager.logoff(new JsonObjectListener() {
                // Both outcomes clear the local session and close the screen, so logout finishes
                // locally even when the server call fails.
                public void onError(ANError anError) {
                    PhoneNumberActivity.this.clearSession();
                    PhoneNumberActivity.this.closeScreen();
                }

                public void onResponse(JSONObject jsonObject) {
                    PhoneNumberActivity.this.clearSession();
                    PhoneNumberActivity.this.closeScreen();
                }
            });
        }
    }

    /**
     * Clears three pieces of state in turn: the application's default device, the database login,
     * and the controller's current device.
     */
    public void clearSession() {
        ((MyApplication) getApplication()).clearDefaultDevice();
        DeviceController deviceController = DeviceController.getInstance(this);
        deviceController.dbHelper.logout(this);
        deviceController.clearDevice();
    }

    public String normalizeNumber(String number) {
        String e164String = formatE164(number);
        // If parsing failed in formatE164, the raw text is returned and only loses any "+"
        // characters.
        return e164String.replace("+","");
    }

    protected String formatE164(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String formattedNumber = number;

        try {
            // NumberParseException is swallowed, so the method returns either the E.164 string or
            // the input unchanged.
            formattedNumber = phoneUtil.format(phoneUtil.parse(number, ""), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {}

        return formattedNumber;
    }


    /**
     * Overridable so subclasses can supply their own layout with the same view ids.
     */
    public int getLayoutId() {
        return R.layout.activity_phone_number;
    }


}
