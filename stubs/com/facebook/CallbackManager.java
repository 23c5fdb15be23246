// Stand-in for the Facebook SDK's com.facebook.CallbackManager: the handle a login callback is registered with.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
    private CallbackManager() {}

    public static final class Factory {
        private Factory() {}

        public static CallbackManager create() { return new CallbackManager(); }
    }

    /** The stand-in's login starts no Facebook activity (LoginManager answers directly), so no result is Facebook's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
