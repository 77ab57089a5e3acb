// Stand-in for FirebaseUI's ErrorCodes: the codes a FirebaseUiException carries.
package com.firebase.ui.auth;

public final class ErrorCodes {

    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
