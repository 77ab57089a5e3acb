// Stand-in for FirebaseUI's sign-in screen: one field and a "Sign in" button, built in code. A phone
// number ("+" and digits; offered with the phone provider) or an e-mail address (offered with the
// Google provider) signs that user in to the FirebaseAuth stand-in, and the screen finishes with
// RESULT_OK and an IdpResponse. Back finishes with RESULT_CANCELED and no response.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

public class KickoffActivity extends Activity {

    static final String EXTRA_PROVIDERS = "extra_providers";
    static final String PHONE_PROVIDER = "phone";
    static final String GOOGLE_PROVIDER = "google.com";

    private EditText loginField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ArrayList<String> providers = getIntent().getStringArrayListExtra(EXTRA_PROVIDERS);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        loginField = new EditText(this);
        loginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        loginField.setHint("Phone number (+...) or e-mail");
        layout.addView(loginField);

        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(providers);
            }
        });
        layout.addView(signInButton);

        setContentView(layout);
    }

    private void signIn(ArrayList<String> providers) {
        String login = loginField.getText().toString().trim();
        String provider;
        if (login.startsWith("+")) {
            login = login.replaceAll("[\\s()-]", "");
            provider = login.matches("\\+[0-9]+") ? PHONE_PROVIDER : null;
        } else {
            provider = Patterns.EMAIL_ADDRESS.matcher(login).matches() ? GOOGLE_PROVIDER : null;
        }
        if (provider == null || providers == null || !providers.contains(provider)) {
            loginField.setError("Enter a phone number starting with + or an e-mail address");
            return;
        }

        FirebaseAuth.getInstance().signInWithLogin(login);
        setResult(RESULT_OK, new IdpResponse(provider).toIntent());
        finish();
    }
}
