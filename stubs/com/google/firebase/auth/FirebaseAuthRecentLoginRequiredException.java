// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException: a sensitive change long after sign-in.
package com.google.firebase.auth;

public final class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    FirebaseAuthRecentLoginRequiredException(String message) { super(message); }
}
