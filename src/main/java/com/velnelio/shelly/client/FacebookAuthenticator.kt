/*
 * Drives Facebook login for an activity and reports the outcome to an optional FacebookListener.
 * startAuth calls showLoading and asks LoginManager for email and public_profile read permissions.
 * The activity must then pass its activity result to handleAuthResult, which feeds it to the
 * CallbackManager registered in init. On success the current Firebase user's photo URI is set to
 * the Facebook picture URL for that user id, and the listener gets the access token. Cancel and
 * error call dismissLoading and report failure, with a null message on cancel.
 */
package com.velnelio.shelly.client

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.log
import com.velnelio.shelly.showLoading

class FacebookAuthenticator(var listener: FacebookListener? = null) {
    val TAG = "FACEBOOK_AUTHENTICATOR"
    private val mPermissions = listOf("email", "public_profile")
    private val mCallbackManager = CallbackManager.Factory.create()

    init {
        // The callback is tied to mCallbackManager, so it only runs when a result is forwarded
        // through handleAuthResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, object : FacebookCallback<LoginResult> {

            override fun onSuccess(result: LoginResult) {
                val fbToken = result.accessToken.token
                // Set user image right away
                val profilePic =
                    "http://graph.facebook.com/" + result.accessToken.userId + "/picture?width=1280&height=1280"
                // With no signed-in Firebase user the safe calls skip the photo update. The
                // listener is notified without waiting for it, and a failed update is not
                // reported.
                FirebaseAuth.getInstance().currentUser?.updateProfile(
                    UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse(profilePic))
                        .build()
                )?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "User profile updated.")
                    }
                }

                // No dismissLoading is needed here because handleAuthResult already called it
                // before dispatching.
                listener?.onFacebookAuthSuccess(fbToken)
            }

            override fun onCancel() {
                dismissLoading()
                listener?.onFacebookAuthFailure(null)
                Log.i(TAG, "onCancel()")
            }

            override fun onError(error: FacebookException) {
                dismissLoading()
                listener?.onFacebookAuthFailure(error.message)
                log(error)
            }
        })
    }

    fun startAuth(activity: AppCompatActivity) {
        activity.showLoading()
        LoginManager.getInstance()
            .logInWithReadPermissions(activity, mPermissions)
    }

    fun handleAuthResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This runs before the callback manager dispatches, so the success path depends on it to
        // clear the loading indicator.
        dismissLoading()
        mCallbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
