// Stand-in for Firebase Authentication's com.google.firebase.auth.FacebookAuthProvider: credentials from a Facebook access token.
package com.google.firebase.auth;

public final class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {}

    /** The account is the Facebook user id inside the stand-in's token "fb.USERID.NONCE" (see com.facebook.login.LoginManager). */
    public static AuthCredential getCredential(String accessToken) {
        String[] parts = accessToken == null ? new String[0] : accessToken.split("\\.");
        return new AuthCredential(PROVIDER_ID, parts.length == 3 && parts[0].equals("fb") && !parts[1].isEmpty() ? parts[1] : null, accessToken);
    }
}
