// Stand-in for Firebase Authentication's com.google.firebase.auth.AuthCredential: a provider id with the account it names.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider, id, secret;

    /** id: the normalised account (e-mail, Facebook user id, Google id token) or, for phone, the verification id; null if malformed. */
    AuthCredential(String provider, String id, String secret) {
        this.provider = provider;
        this.id = id;
        this.secret = secret;
    }

    /** The account this credential proves, the key the store links it under. */
    String key() throws FirebaseAuthException {
        if (id != null) return id;
        throw new FirebaseAuthInvalidCredentialsException(EmailAuthProvider.PROVIDER_ID.equals(provider)
                ? "The email address is badly formatted." : "The supplied auth credential is malformed or has expired.");
    }
}
