// Stand-in for Firebase Authentication's com.google.firebase.auth.EmailAuthProvider: e-mail and password credentials.
package com.google.firebase.auth;

import android.util.Patterns;
import java.util.Locale;

public final class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {}

    /**
     * A null e-mail is accepted here; Firebase throws IllegalArgumentException.
     */
    public static AuthCredential getCredential(String email, String password) {
        boolean valid = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        return new AuthCredential(PROVIDER_ID, valid ? email.toLowerCase(Locale.ROOT) : null, password);
    }
}
