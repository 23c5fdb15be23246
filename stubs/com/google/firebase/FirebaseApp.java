// Stand-in for Firebase's com.google.firebase.FirebaseApp (a Google service, not rebuilt here): a named app holding its options.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public final class FirebaseApp {
    private FirebaseApp() {}

    // Unlike the real one it accepts null options (no google_app_id resource) and a repeated name,
    // since the host creates the Application again in one process; no service here needs the options.
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Log.i("FirebaseApp", "initialized \"" + name + "\" with " + options);
        return new FirebaseApp();
    }
}
