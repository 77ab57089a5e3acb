// Stand-in for Firebase's FirebaseTooManyRequestsException: a request refused for its rate.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
