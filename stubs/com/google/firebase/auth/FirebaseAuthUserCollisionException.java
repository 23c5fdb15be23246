// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthUserCollisionException: an e-mail or credential that belongs to another user.
package com.google.firebase.auth;

public final class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    FirebaseAuthUserCollisionException(String message) { super(message); }
}
