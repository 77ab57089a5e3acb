// Stand-in for Firebase Auth's FirebaseAuth: a sign-in service on this device. Signing in keeps the
// user's login in this stand-in's SharedPreferences, so a later start of the app still has the user
// until signOut. It checks no password or SMS code. signInWithLogin is this stand-in's own entry
// point for the sign-in screen stand-in (com.firebase.ui.auth) and for tests.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {

    private static final String PREFERENCES = "com.google.firebase.auth";
    private static final String KEY_LOGIN = "login";

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    private final SharedPreferences preferences;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        this.preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String login = preferences.getString(KEY_LOGIN, null);
        return login == null ? null : new FirebaseUser(login);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String login = credential.getLogin();
        if (login == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The verification ID used to create the phone auth credential is invalid."));
        }
        // The returned task is already complete, whereas Firebase Auth's finishes only after the
        // server answers.
        return signInWithLogin(login);
    }

    /**
     * Signs in the user a phone number ("+" and digits) or e-mail address names.
     */
    public Task<AuthResult> signInWithLogin(String login) {
        preferences.edit().putString(KEY_LOGIN, login).commit();
        final FirebaseUser user = new FirebaseUser(login);
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        // Only the stored login is removed; Firebase Auth also notifies its auth state listeners.
        preferences.edit().remove(KEY_LOGIN).commit();
    }
}
