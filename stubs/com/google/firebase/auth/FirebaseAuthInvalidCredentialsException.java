// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a credential or phone
// number that cannot be used.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    /**
     * Firebase Auth's version also takes an error code.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
