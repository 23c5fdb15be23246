package com.velnelio.shelly.account

import com.google.firebase.auth.FirebaseUser

private const val REQUEST_GOOGLE_AUTH = 2004
private const val REQUEST_LOGIN = 2005

/**
 * A null user or null provider list gives false instead of throwing; each string is a Firebase
 * provider id.
 */
val FirebaseUser?.hasFacebook: Boolean
    get() {
        return this?.providers?.contains("facebook.com") == true
    }

val FirebaseUser?.hasPhoneNumber: Boolean
    get() {
        return this?.providers?.contains("phone") == true
    }

val FirebaseUser?.hasGoogle: Boolean
    get() {
        return this?.providers?.contains("google.com") == true
    }

/**
 * Email sign-in is reported under the password provider id.
 */
val FirebaseUser?.hasEmail: Boolean
    get() {
        return this?.providers?.contains("password") == true
    }
