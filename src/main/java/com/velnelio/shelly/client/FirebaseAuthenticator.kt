package com.velnelio.shelly.client

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.velnelio.shelly.models.AuthRequest
import com.velnelio.shelly.repositories.UserRepository
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp calls this after an authentication challenge. It blocks the network thread while it
 * trades a fresh Firebase token for a server JWT.
 */
object FirebaseAuthenticator: Authenticator {

    private const val TAG = "FirebaseAuthenticator"

    override fun authenticate(route: Route?, response: Response): Request? {
        Log.w(TAG, "Server Login")
        // Forces a token refresh and waits at most 5 seconds. A timeout throws instead of
        // returning null.
        val idToken = Tasks.await(FirebaseAuth.getInstance().getAccessToken(true), 5, TimeUnit.SECONDS)
        // Returns null, so OkHttp gives up, when no token or JWT is obtained. Otherwise the new
        // JWT is stored and the request is rebuilt with it for a retry.
        return idToken?.token?.let { t ->
            val data = Client.userIdentityService.auth(AuthRequest(token = t)).blockingGet()?.data
            data?.token?.let { jwt ->
                UserRepository.jwt = jwt
                return response.request().newBuilder().header("Authorization", "Bearer $jwt").build()
            }
        }
    }
}
