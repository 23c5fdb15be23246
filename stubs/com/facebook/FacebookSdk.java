// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (a network login service, not rebuilt here): the app signature hash.
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import java.security.MessageDigest;

public final class FacebookSdk {
    private FacebookSdk() {}

    /** Base64 (URL-safe) of the SHA-1 of the app's first signing certificate, or null when there is none. */
    @SuppressWarnings("deprecation")
    public static String getApplicationSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return null;
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            return Base64.encodeToString(sha1, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
