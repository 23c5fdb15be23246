// Stand-in for Firebase Authentication's com.google.firebase.auth.PhoneAuthCredential: a verification id and the SMS code typed for it.
package com.google.firebase.auth;

public final class PhoneAuthCredential extends AuthCredential {
    PhoneAuthCredential(String verificationId, String smsCode) { super(PhoneAuthProvider.PROVIDER_ID, verificationId, smsCode); }

    /** The verified phone number, when the code is the one PhoneAuthProvider sent for this verification id. */
    @Override String key() throws FirebaseAuthException {
        String[] sent = PhoneAuthProvider.SENT.get(id);
        if (sent == null)
            throw new FirebaseAuthInvalidCredentialsException("The verification ID used to create the phone auth credential is invalid.");
        if (!sent[1].equals(secret))
            throw new FirebaseAuthInvalidCredentialsException("The SMS verification code used to create the phone auth credential is invalid. Please resend the verification code SMS and be sure to use the verification code provided by the user.");
        return sent[0];
    }
}
