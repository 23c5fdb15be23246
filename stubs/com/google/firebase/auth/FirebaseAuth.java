// Stand-in for Firebase Authentication's com.google.firebase.auth.FirebaseAuth (a Google service, not rebuilt here): users kept in memory for the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    // The user store; it and every user's fields are guarded by FirebaseAuth.class.
    static final List<FirebaseUser> USERS = new ArrayList<>();
    private static FirebaseUser current;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() { return INSTANCE; }

    /** For tests: forgets every user, the signed-in one and the phone codes sent. */
    public static void resetForTests() {
        synchronized (FirebaseAuth.class) {
            USERS.clear();
            current = null;
            PhoneAuthProvider.SENT.clear();
        }
    }

    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) { return current; }
    }

    public Task<AuthResult> signInAnonymously() {
        return later(() -> signIn(current != null && current.providers.isEmpty() ? current : add(new FirebaseUser()), "anonymous"));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);
        return later(() -> {
            String key = credential.key();
            if (owner(credential.provider, key) != null)
                throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
            FirebaseUser user = new FirebaseUser();
            user.link(credential, key);
            return signIn(add(user), credential.provider);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    /** An unknown e-mail fails; an unknown Facebook, Google or phone account becomes a new user. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The stub takes a Facebook credential on the user id parsed from its token alone, with no
        // check against Facebook such as Firebase's backend makes.
        return later(() -> {
            String key = credential.key();
            FirebaseUser user = owner(credential.provider, key);
            if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                if (user == null) throw FirebaseUser.notFound();
                if (!user.password.equals(credential.secret))
                    throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
            } else if (user == null) {
                user = add(new FirebaseUser());
                user.link(credential, key);
            }
            return signIn(user, credential.provider);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        AuthCredential credential = EmailAuthProvider.getCredential(email, null);
        return later(() -> {
            String key = credential.key();
            if (owner(credential.provider, key) == null) throw FirebaseUser.notFound();
            Log.i("FirebaseAuth", "Password reset e-mail for " + key + " (a stand-in: nothing is sent)");
            return null;
        });
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = getCurrentUser();
        return user != null ? user.getIdToken(forceRefresh)
                : Tasks.forException(new FirebaseAuthInvalidUserException("Please sign in before trying to get a token."));
    }

    public void signOut() {
        synchronized (FirebaseAuth.class) { current = null; }
    }

    static FirebaseUser owner(String provider, String key) {
        for (FirebaseUser user : USERS) if (key.equals(user.providers.get(provider))) return user;
        return null;
    }

    static void signOut(FirebaseUser user) {
        if (current == user) current = null;
    }

    private static FirebaseUser add(FirebaseUser user) {
        USERS.add(user);
        return user;
    }

    private static AuthResult signIn(FirebaseUser user, String provider) {
        user.signInProvider = provider;
        user.signedInAt = SystemClock.elapsedRealtime();
        current = user;
        return new AuthResult(user);
    }

    /** Runs op against the store on the main looper, like the real SDK's answers, and completes the task with it. */
    static <T> Task<T> later(Callable<T> op) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // Nothing runs until the main looper handles this post, so under a paused Robolectric
        // looper the task stays incomplete until the test idles it; the real SDK does this work
        // over the network.
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                synchronized (FirebaseAuth.class) { result = op.call(); }
            } catch (Exception e) {
                source.setException(e);
                return;
            }
            source.setResult(result);
        });
        return source.getTask();
    }
}
