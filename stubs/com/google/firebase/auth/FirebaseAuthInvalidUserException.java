// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthInvalidUserException: an unknown or deleted user.
package com.google.firebase.auth;

public final class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    FirebaseAuthInvalidUserException(String message) { super(message); }
}
