/*
 * Signs a user in with a phone number through Firebase Auth. The start button checks the number
 * and calls verifyPhoneNumber. The callbacks then either store the verification id and resend
 * token when a code is sent, or deliver a credential directly. The verify button turns the stored
 * id and the typed code into a credential for signInWithCredential. Every outcome passes an int
 * state to applyUiState, which sets the controls for that step and then shows the signed-in or
 * signed-out panel depending on whether a user is given.
 */
package lt.braverix.monimoto.connect;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.monimoto.android.R;

import java.util.concurrent.TimeUnit;

public class DigitsActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "PhoneAuthActivity";

    private ViewGroup phoneAuthFields;

    private ViewGroup signedInButtons;

    private TextView statusText;
    private TextView detailText;

    private EditText phoneField;
    private EditText codeField;

    private Button startButton;
    private Button verifyButton;
    private Button resendButton;
    private Button signOutButton;

    private FirebaseAuth auth;

    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthProvider.ForceResendingToken resendToken;
    private String verificationId;
    /**
     * True from the start of verification until a callback completes or fails it; saved under
     * "key_verify_in_progress" so it survives recreation.
     */
    private boolean verifyInProgress = false;

    private void setViewsDisabled(View... vs) {
        for (View v : vs)
            v.setEnabled(false);
    }

    private void setViewsEnabled(View... vs) {
        for (View v : vs)
            v.setEnabled(true);
    }

    private void resendVerificationCode(String phoneNumber,
                                        PhoneAuthProvider.ForceResendingToken token) {
        // Passing the token from onCodeSent forces a new SMS to the same number, with the same
        // 60-second timeout.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks,
                token);
    }

    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = task.getResult().getUser();
                            // State 6 with the signed-in user hides the phone fields and shows the
                            // user's uid.
                            updateUiForUser(6, user);
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // A rejected code marks the code field; every failure then shows
                                // state 5 and keeps the current user.
                                codeField.setError("Invalid code.");
                            }
                            updateUiState(5);
                        }
                    }
                });
    }

    private void signOut() {
        auth.signOut();
        updateUiState(1);
    }

    private void startPhoneVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks);
        // Set after the request, so onStart can repeat it if the activity is recreated before a
        // callback arrives.
        verifyInProgress = true;
    }

    private void updateUiState(int uiState) {
        // Takes the user from FirebaseAuth, so after sign-out this is null and the signed-out
        // panel is shown.
        applyUiState(uiState, auth.getCurrentUser(), null);
    }

    private void updateUiForCredential(int uiState, PhoneAuthCredential credential) {
        // Passes no user, so state 4 is shown on the signed-out panel until sign-in completes.
        applyUiState(uiState, null, credential);
    }

    private void updateUiForCurrentUser(FirebaseUser user) {
        if (user != null) {
            updateUiForUser(6, user);
        } else {
            updateUiState(1);
        }
    }

    private void updateUiForUser(int uiState, FirebaseUser user) {
        applyUiState(uiState, user, null);
    }

    private boolean validatePhoneNumber() {
        String phoneNumber = phoneField.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneField.setError("Invalid phone number.");
            return false;
        }

        return true;
    }

    private void verifyCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_start_verification:
                if (!validatePhoneNumber()) {
                    return;
                }

                startPhoneVerification(phoneField.getText().toString());
                break;
            case R.id.button_verify_phone:
                String code = codeField.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    codeField.setError("Cannot be empty.");
                    return;
                }

                // Uses the id stored by onCodeSent; the verify button is enabled in state 2, and
                // in state 3 only once an id exists.
                verifyCode(verificationId, code);
                break;
            case R.id.button_resend:
                resendVerificationCode(phoneField.getText().toString(), resendToken);
                break;
            case R.id.sign_out_button:
                signOut();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore instance state
        setContentView(R.layout.activity_digits);
        if (savedInstanceState != null) {
            // Called here, before onStart, so verifyInProgress is restored by the time onStart
            // checks it; the framework's own call comes only after onStart.
            onRestoreInstanceState(savedInstanceState);
        }

        // Assign views
        phoneAuthFields = findViewById(R.id.phone_auth_fields);

        signedInButtons = findViewById(R.id.signed_in_buttons);

        statusText = findViewById(R.id.status);
        detailText = findViewById(R.id.detail);

        phoneField = findViewById(R.id.field_phone_number);
        codeField = findViewById(R.id.field_verification_code);

        startButton = findViewById(R.id.button_start_verification);
        verifyButton = findViewById(R.id.button_verify_phone);
        resendButton = findViewById(R.id.button_resend);
        signOutButton = findViewById(R.id.sign_out_button);

        // Assign click listeners
        startButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);

        auth = FirebaseAuth.getInstance();

        // Initialize phone auth callbacks
        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "onVerificationCompleted:" + credential);

                verifyInProgress = false;

                // Verification finished without a typed code, either instantly or by
                // auto-retrieval, so state 4 fills the code field and sign-in follows at once.
                updateUiForCredential(4, credential);

                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.w(TAG, "onVerificationFailed", e);

                verifyInProgress = false;

                // Only invalid-number and quota errors get a specific message; every failure ends
                // in state 3.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    phoneField.setError("Invalid phone number.");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar.make(findViewById(android.R.id.content),
                            "Quota exceeded.", Snackbar.LENGTH_SHORT).show();
                }

                updateUiState(3);
            }

            @Override
            public void onCodeSent(String vId, PhoneAuthProvider.ForceResendingToken token) {
                Log.d(TAG, "onCodeSent:" + vId);

                // Both values are kept for verifyCode and resendVerificationCode.
                verificationId = vId;
                resendToken = token;

                updateUiState(2);
            }
        };
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        verifyInProgress = savedInstanceState.getBoolean(
                "key_verify_in_progress");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_verify_in_progress", verifyInProgress);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = auth.getCurrentUser();
        updateUiForCurrentUser(currentUser);

        // Resumes a verification that recreation interrupted, but only if the phone field still
        // holds a number.
        if (verifyInProgress && validatePhoneNumber()) {
            startPhoneVerification(phoneField.getText().toString());
        }

    }


    private void applyUiState(int uiState, FirebaseUser user, PhoneAuthCredential credential) {
        // States: 1 is ready for a number, 2 means a code was sent, 3 means verification failed, 4
        // means verification succeeded, 5 means sign-in failed, and 6 is signed in, which changes
        // nothing here.
        switch (uiState) {
            case 1:
                setViewsEnabled(startButton, phoneField);
                setViewsDisabled(verifyButton, resendButton, codeField);
                detailText.setText(null);
                break;
            case 2:
                setViewsEnabled(verifyButton, resendButton, phoneField, codeField);
                setViewsDisabled(startButton);
                detailText.setText(R.string.status_code_sent);
                break;
            case 3:
                setViewsEnabled(startButton, resendButton, phoneField, codeField);
                // A code can be verified only after one was sent.
                verifyButton.setEnabled(verificationId != null);
                detailText.setText(R.string.status_verification_failed);
                break;
            case 4:
                setViewsDisabled(startButton, verifyButton, resendButton,
                        phoneField, codeField);
                detailText.setText(R.string.status_verification_succeeded);

                if (credential != null) {
                    if (credential.getSmsCode() != null) {
                        // An auto-retrieved SMS code is shown; when there is none, a placeholder
                        // string marks instant validation.
                        codeField.setText(credential.getSmsCode());
                    } else {
                        codeField.setText(R.string.instant_validation);
                    }
                }
                break;
            case 5:
                detailText.setText(R.string.status_sign_in_failed);
                break;
            case 6:
                break;
        }

        // Runs after the state switch, so a signed-in user always overrides the panel, status and
        // detail text that the state set.
        if (user == null) {
            // Signed out
            phoneAuthFields.setVisibility(View.VISIBLE);
            signedInButtons.setVisibility(View.GONE);

            statusText.setText(R.string.signed_out);
        } else {
            // Signed in
            phoneAuthFields.setVisibility(View.GONE);
            signedInButtons.setVisibility(View.VISIBLE);

            // Enables and clears both fields, so they start empty after a later sign-out.
            setViewsEnabled(phoneField, codeField);
            phoneField.setText(null);
            codeField.setText(null);

            statusText.setText(R.string.signed_in);
            detailText.setText(getString(R.string.firebase_status_fmt, user.getUid()));
        }
    }
}
