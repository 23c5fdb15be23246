/*
 * Receives a Facebook login result; on cancel the failure message is null.
 */
package com.velnelio.shelly.client

interface FacebookListener {
    fun onFacebookAuthSuccess(facebookToken: String)
    fun onFacebookAuthFailure(message: String?)
}
