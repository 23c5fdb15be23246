// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseUser: one user of the in-memory store, with linked providers and profile.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseUser {
    // Linking, changing the password and deleting need a sign-in within this time, as in the real service.
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000;

    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    final Map<String, String> providers = new LinkedHashMap<>(); // provider id -> e-mail, phone number or account id
    String password, signInProvider;
    long signedInAt;
    private String email, phoneNumber, displayName;
    private Uri photoUrl;

    FirebaseUser() {}

    public String getEmail() { synchronized (FirebaseAuth.class) { return email; } }

    public String getPhoneNumber() { synchronized (FirebaseAuth.class) { return phoneNumber; } }

    public String getDisplayName() { synchronized (FirebaseAuth.class) { return displayName; } }

    public Uri getPhotoUrl() { synchronized (FirebaseAuth.class) { return photoUrl; } }

    public List<String> getProviders() { synchronized (FirebaseAuth.class) { return new ArrayList<>(providers.keySet()); } }

    /**
     * Completes at once (the token is made here, so Tasks.await on another thread never waits for the
     * main looper): an unsigned JWT "base64url(header).base64url(payload)." whose payload holds iss,
     * user_id, email, provider (of the last sign-in), iat and exp (seconds); the backend stub reads it.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // The forceRefresh flag is ignored and a new token is made on every call, unlike Firebase,
        // which hands back a cached token until it nears expiry and fetches a fresh one from the
        // server only when forceRefresh is true or it has expired.
        synchronized (FirebaseAuth.class) {
            if (!FirebaseAuth.USERS.contains(this)) return Tasks.forException(notFound());
            long now = System.currentTimeMillis() / 1000;
            try {
                JSONObject payload = new JSONObject().put("iss", "firebase-stand-in").put("user_id", uid)
                        .put("email", email == null ? JSONObject.NULL : email).put("provider", signInProvider)
                        .put("iat", now).put("exp", now + 3600);
                return Tasks.forResult(new GetTokenResult(base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64Url(payload.toString()) + "."));
            } catch (JSONException e) {
                return Tasks.forException(e);
            }
        }
    }

    public Task<Void> reload() {
        // Only checks that the user is still in the store, whereas Firebase's reload fetches the
        // user's profile from the server.
        return FirebaseAuth.later(() -> { alive(); return null; });
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            alive();
            recentLogin();
            String key = credential.key();
            if (providers.containsKey(credential.provider))
                throw new FirebaseAuthException("User has already been linked to the given provider.");
            if (FirebaseAuth.owner(credential.provider, key) != null)
                throw new FirebaseAuthUserCollisionException("This credential is already associated with a different user account.");
            link(credential, key);
            return new AuthResult(this);
        });
    }

    public Task<AuthResult> unlink(String provider) {
        return FirebaseAuth.later(() -> {
            alive();
            if (providers.remove(provider) == null)
                throw new FirebaseAuthException("User was not linked to an account with the given provider.");
            if (EmailAuthProvider.PROVIDER_ID.equals(provider)) email = password = null;
            if (PhoneAuthProvider.PROVIDER_ID.equals(provider)) phoneNumber = null;
            return new AuthResult(this);
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.later(() -> {
            alive();
            if (request.setsDisplayName) displayName = request.displayName;
            if (request.setsPhotoUri) photoUrl = request.photoUri;
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.later(() -> {
            alive();
            recentLogin();
            checkStrength(password);
            this.password = password;
            return null;
        });
    }

    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            alive();
            recentLogin();
            FirebaseAuth.USERS.remove(this);
            FirebaseAuth.signOut(this);
            return null;
        });
    }

    void link(AuthCredential credential, String key) throws FirebaseAuthException {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            checkStrength(credential.secret);
            email = key;
            password = credential.secret;
        } else if (PhoneAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            phoneNumber = key;
        }
        providers.put(credential.provider, key);
    }

    static FirebaseAuthInvalidUserException notFound() {
        return new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private void alive() throws FirebaseAuthException {
        if (!FirebaseAuth.USERS.contains(this)) throw notFound();
    }

    private void recentLogin() throws FirebaseAuthException {
        if (SystemClock.elapsedRealtime() - signedInAt > RECENT_LOGIN_MS)
            throw new FirebaseAuthRecentLoginRequiredException("This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
    }

    private static void checkStrength(String password) throws FirebaseAuthException {
        // A short password gives the base invalid-credentials exception here, whereas Firebase
        // throws its FirebaseAuthWeakPasswordException subclass, so a catch on that subclass
        // misses it.
        if (password == null || password.length() < 6)
            throw new FirebaseAuthInvalidCredentialsException("The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
