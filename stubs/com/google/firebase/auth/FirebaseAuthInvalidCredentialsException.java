// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthInvalidCredentialsException: a malformed credential, wrong password or code, or weak password.
package com.google.firebase.auth;

public final class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
