// Stand-in for FirebaseUI's AuthUI: makes the intent for the sign-in screen stand-in
// (KickoffActivity), which signs the user in to the FirebaseAuth stand-in, and signs out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static AuthUI instance;

    private AuthUI() {
    }

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // Already complete here; FirebaseUI's task finishes only after its provider sign-outs
        // finish.
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class PhoneBuilder {
            public IdpConfig build() {
                return new IdpConfig(KickoffActivity.PHONE_PROVIDER);
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig(KickoffActivity.GOOGLE_PROVIDER);
            }
        }
    }

    public class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            // Duplicates are kept, whereas FirebaseUI throws when a provider is set twice.
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.getProviderId());
            }
            return this;
        }

        /**
         * The stand-in screen builds its own views, so the layout is not used.
         */
        public SignInIntentBuilder setAuthMethodPickerLayout(AuthMethodPickerLayout layout) {
            return this;
        }

        /**
         * The stand-in keeps no saved credentials, so there is nothing to turn on or off.
         */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public Intent build() {
            Intent intent = new Intent(FirebaseApp.getInstance().getApplicationContext(), KickoffActivity.class);
            // With no providers set, every login is refused; FirebaseUI instead defaults to e-mail
            // sign-in.
            intent.putStringArrayListExtra(KickoffActivity.EXTRA_PROVIDERS, providers);
            return intent;
        }
    }
}
