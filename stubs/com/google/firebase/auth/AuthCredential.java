// Stand-in for Firebase Auth's AuthCredential: what FirebaseAuth.signInWithCredential takes.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }

    /**
     * The login this credential signs in, or null when it names no one.
     */
    abstract String getLogin();
}
