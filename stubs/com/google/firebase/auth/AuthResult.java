// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthResult: the user a sign-in or link produced.
package com.google.firebase.auth;

public final class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) { this.user = user; }

    public FirebaseUser getUser() { return user; }
}
