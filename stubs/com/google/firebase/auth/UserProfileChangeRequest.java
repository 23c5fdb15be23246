// Stand-in for Firebase Authentication's com.google.firebase.auth.UserProfileChangeRequest: the display name and photo to set.
package com.google.firebase.auth;

import android.net.Uri;

public final class UserProfileChangeRequest {
    /**
     * These package-private fields stand in for Firebase's public getDisplayName and getPhotoUri,
     * which this stub lacks.
     */
    final String displayName;
    final Uri photoUri;
    final boolean setsDisplayName, setsPhotoUri;

    private UserProfileChangeRequest(Builder b) {
        displayName = b.displayName;
        photoUri = b.photoUri;
        setsDisplayName = b.setsDisplayName;
        setsPhotoUri = b.setsPhotoUri;
    }

    public static final class Builder {
        private String displayName;
        private Uri photoUri;
        private boolean setsDisplayName, setsPhotoUri;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            setsDisplayName = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            setsPhotoUri = true;
            return this;
        }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(this); }
    }
}
