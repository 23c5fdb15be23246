// Stand-in for Firebase Authentication's com.google.firebase.auth.GoogleAuthProvider: credentials from a Google id token.
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, accessToken);
    }
}
