@file:JvmName("LoginActivityKt")

package com.velnelio.shelly.login

/**
 * Boolean result extra. When true, the spinner stays up after returning.
 */
const val SHOW_LOADING = "SHOW_LOADING"
/**
 * Pass false to get a result back instead of opening home.
 */
const val EXTRA_LAUNCH_HOME = "com.velnelio.shelly.login.EXTRA.LAUNCH_HOME"
