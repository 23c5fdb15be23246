// Stand-in for Firebase's com.google.firebase.FirebaseOptions: the project ids read from string resources by name.
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

public final class FirebaseOptions {
    private final String applicationId, apiKey, projectId;

    private FirebaseOptions(String applicationId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    /** Null when the google_app_id string resource is missing, as in the real SDK. */
    public static FirebaseOptions fromResource(Context context) {
        String appId = string(context, "google_app_id");
        return appId == null ? null : new FirebaseOptions(appId, string(context, "google_api_key"), string(context, "project_id"));
    }

    private static String string(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : res.getString(id);
    }

    @Override public String toString() {
        return "FirebaseOptions{applicationId=" + applicationId + ", apiKey=" + apiKey + ", projectId=" + projectId + "}";
    }
}
