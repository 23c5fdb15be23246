// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: a login that succeeds at once as a local Facebook user.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.UUID;

public final class LoginManager {
    /** For tests: the Facebook user id logins return (one random id per process); null makes the user cancel. */
    public static volatile String loginAs = String.valueOf(100_000_000_000_000L + new SecureRandom().nextInt(Integer.MAX_VALUE));
    private static final LoginManager INSTANCE = new LoginManager();
    private volatile FacebookCallback<LoginResult> callback;

    private LoginManager() {}

    public static LoginManager getInstance() { return INSTANCE; }

    /** The callback registered last gets the next login's outcome. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Answers on the main looper, with the token "fb.USERID.NONCE" (FacebookAuthProvider reads the user id from it). */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        String userId = loginAs;
        Log.i("FacebookLogin", (userId == null ? "cancelled" : "user " + userId) + ", permissions " + permissions);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) return;
            if (userId == null) target.onCancel();
            else target.onSuccess(new LoginResult(new AccessToken("fb." + userId + "." + UUID.randomUUID(), userId)));
        });
    }
}
