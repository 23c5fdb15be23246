/*
 * Keeps the backend JWT in UserRepository fresh before each request, and lets a rejected request
 * be retried once. intercept passes requests through untouched while more than ten minutes of
 * validity remain. Otherwise it tries the refresh token, or logs in again by sending the Firebase
 * ID token to the auth endpoint. Every network call here blocks the calling thread and writes the
 * new jwt and refreshToken into UserRepository. The request itself is never changed; it proceeds
 * exactly once per intercept call.
 */
package com.velnelio.shelly.client

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.velnelio.shelly.log
import com.velnelio.shelly.models.AuthRequest
import com.velnelio.shelly.models.RefreshRequest
import com.velnelio.shelly.repositories.UserRepository
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

object RefreshTokenInterceptor : Interceptor, Authenticator {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Ten minutes. Example: expiration 1000 s and now 500 s leave 500 seconds, which is below
        // 600, so a refresh is attempted.
        val secondsDelay = 10 * 60
        val secondsNow = System.currentTimeMillis() / 1000
        val secondsLeft = UserRepository.jwtExpiration - secondsNow

        if (secondsLeft > secondsDelay.toLong()) {
            return chain.proceed(request)
        }

        // Logs in again with the Firebase ID token; the request itself proceeds once, below.
        fun fallback(e: Throwable? = null) {
            val user = FirebaseAuth.getInstance().currentUser
            user?.let {
                // Blocks up to ten seconds for the Firebase ID token; false lets Firebase return
                // its cached token.
                val tokenResponse = Tasks.await(user.getIdToken(false), 10, TimeUnit.SECONDS)
                tokenResponse.token?.also { t ->
                    val response = Client.userIdentityService.auth(AuthRequest(token = t)).blockingGet()
                    if (response.error == null) {
                        val data = response.data
                        if (data != null) {
                            UserRepository.jwt = data.token
                            UserRepository.refreshToken = data.refreshToken
                        }
                    } else {
                        log(Throwable(response.error))
                    }
                }
            }
        }

        val refreshToken = UserRepository.refreshToken

        // Refresh is used only when the token is still valid and under ten minutes from expiry. An
        // expired token, a missing refresh token, or exactly 600 seconds left (which fails both
        // comparisons) all go to fallback instead.
        if (
            secondsLeft > 0 && secondsLeft < secondsDelay && refreshToken != null
        ) {
            val response = Client
                .userIdentityService
                .refresh(RefreshRequest(refreshToken)).blockingGet()
            if (response.error == null) {
                val data = response.data
                // If the refresh reports no error but has no data, nothing is stored and no
                // fallback runs; the request still proceeds below.
                if (data != null) {
                    UserRepository.jwt = data.token
                    UserRepository.refreshToken = data.refreshToken
                    return chain.proceed(request)
                }
            } else {
                // A refresh error switches to a full Firebase re-login before proceeding.
                fallback(Throwable(response.error))
                return chain.proceed(request)
            }
        } else {
            fallback()
        }

        return chain.proceed(request)
    }

    /**
     * Returning the failed request asks OkHttp to retry it. Null stops retrying, as after a
     * retry that was refused too.
     */
    override fun authenticate(route: Route?, response: Response): Request? {
        return try {
            if (response.priorResponse() != null) null else response.request()
        } catch (t: Throwable) {
            null
        }
    }
}
