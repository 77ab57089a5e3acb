// Stand-in for FirebaseUI's AuthMethodPickerLayout: the app's own layout for the sign-in method
// picker. The sign-in screen stand-in builds its views in code, so it uses neither the layout nor
// the button ids.
package com.firebase.ui.auth;

public class AuthMethodPickerLayout {

    private AuthMethodPickerLayout() {
    }

    public static class Builder {

        public Builder(int mainLayout) {
        }

        public Builder setGoogleButtonId(int googleButtonId) {
            return this;
        }

        public Builder setPhoneButtonId(int phoneButtonId) {
            return this;
        }

        public AuthMethodPickerLayout build() {
            return new AuthMethodPickerLayout();
        }
    }
}
