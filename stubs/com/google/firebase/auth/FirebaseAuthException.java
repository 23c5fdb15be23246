// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthException: the base of its errors.
package com.google.firebase.auth;

public class FirebaseAuthException extends com.google.firebase.FirebaseException {
    FirebaseAuthException(String message) { super(message); }
}
