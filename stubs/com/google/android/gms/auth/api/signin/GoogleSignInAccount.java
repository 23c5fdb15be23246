// Stand-in for play-services-auth's com.google.android.gms.auth.api.signin.GoogleSignInAccount: a signed-in Google account (none exist here).
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}
