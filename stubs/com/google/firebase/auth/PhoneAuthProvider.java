// Stand-in for Firebase Auth's PhoneAuthProvider: verifyPhoneNumber makes a verification id for a
// phone number and reports it through onCodeSent; the credential from getCredential(id, code) signs
// in the number that id was made for. No SMS is sent and no code is checked.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    private static final Map<String, String> phoneNumbers = new HashMap<>();
    private static PhoneAuthProvider instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private PhoneAuthProvider() {
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /**
     * Spaces, dashes and brackets are dropped; what is left must be "+" and digits. The callbacks
     * run later on the main thread.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        // timeout, unit, activity and the resend token are unused, so no auto-retrieval timeout
        // fires and onVerificationCompleted is never called, whereas Firebase Auth may verify
        // instantly or read the SMS itself.
        final String number = phoneNumber.replaceAll("[\\s()-]", "");
        if (!number.matches("\\+[0-9]+")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        synchronized (phoneNumbers) {
            phoneNumbers.put(verificationId, number);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        synchronized (phoneNumbers) {
            return new PhoneAuthCredential(phoneNumbers.get(verificationId), smsCode);
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
