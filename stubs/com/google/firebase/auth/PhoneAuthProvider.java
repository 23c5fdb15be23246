// Stand-in for Firebase Authentication's com.google.firebase.auth.PhoneAuthProvider: "sends" a 6-digit code by logging it (tag "PhoneAuth") and checks it later.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";
    // verification id -> {phone number, code}; guarded by FirebaseAuth.class
    static final Map<String, String[]> SENT = new HashMap<>();
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private PhoneAuthProvider() {}

    public static PhoneAuthProvider getInstance() { return INSTANCE; }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /** Each call (a resend too) sends a new code under a new verification id; the log line ends with the code. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        // The timeout, unit, activity and resend token are ignored, and onVerificationCompleted is
        // never called, unlike Firebase, which can verify instantly or by SMS auto-retrieval and
        // uses the timeout for that.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
                callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                        "The format of the phone number provided is incorrect. Please enter the phone number in the E.164 format."));
                return;
            }
            String verificationId = UUID.randomUUID().toString();
            String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
            synchronized (FirebaseAuth.class) { SENT.put(verificationId, new String[] {phoneNumber, code}); }
            Log.i("PhoneAuth", "SMS to " + phoneNumber + ": verification code " + code);
            callbacks.onCodeSent(verificationId, new ForceResendingToken());
        });
    }

    public static final class ForceResendingToken {
        ForceResendingToken() {}
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {}
    }
}
