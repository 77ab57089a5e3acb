/*
 * Reuses the phone-number entry screen to collect an email address: it overrides the title, input
 * type, validation and normalization hooks of PhoneNumberActivity, so the inherited onCreate and
 * save button drive the same flow. On save, the address with spaces removed is sent through
 * FirebaseAuthManager.updateCredentials with a null phone, and the outcome is shown on the UI
 * thread.
 */
package lt.braverix.monimoto.ux2;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.androidnetworking.error.ANError;
import com.monimoto.android.R;

import lt.braverix.monimoto.connect.FirebaseAuthManager;
import lt.braverix.monimoto.connect.JsonObjectListener;

import org.json.JSONObject;

public class EmailEntryActivity extends PhoneNumberActivity {

   @Override
    public void submit() {

        // normalizeNumber is overridden below, so this only strips spaces and does no E.164
        // formatting.
        String email = normalizeNumber(phoneField.getText().toString());

        // Passing null as the first argument means only the email credential is sent. Both
        // callbacks post to runOnUiThread before showing a Toast or finishing, so they work on
        // whatever thread the listener is invoked.
        FirebaseAuthManager.getInstance().updateCredentials(null, email, manager, new JsonObjectListener() {
            @Override
            public void onError(final ANError error) {
                EmailEntryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EmailEntryActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(JSONObject response) {
                EmailEntryActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EmailEntryActivity.this, getString(R.string.phone_succesfully_saved_toast), Toast.LENGTH_SHORT).show();
                        // The screen closes only on success; on error it stays open with the typed
                        // address so the user can retry.
                        EmailEntryActivity.this.finish();
                    }
                });
            }
        });

    }

    @Override
    public void populateFields() {
        titleView.setText(R.string.email_request_info);
        // Unlike the parent, this does not prefill a stored value when editing. logoutButton is
        // optional in the layout, hence the null check.
        if (logoutButton != null) logoutButton.setVisibility(View.GONE);
    }

    @Override
    public void configureInput() {
        // The parent's PhoneNumberFormattingTextWatcher is not attached here, because super is not
        // called.
        phoneField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    public Boolean isValidInput() {
        String emailText = phoneField.getText().toString();

        // Validation runs on the raw text, before normalizeNumber strips spaces. An empty field
        // and a string like "name@" both fail, show the toast and block submit.
        if (TextUtils.isEmpty(emailText) || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            Toast.makeText(this, getString(R.string.enter_valid_emailaddress), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
     public String normalizeNumber(String number) {

       if (TextUtils.isEmpty(number)) {
            return number;
        }

        return number.replace(" ", "");
    }
}
