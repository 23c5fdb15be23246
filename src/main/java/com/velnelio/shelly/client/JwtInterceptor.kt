/*
 * Adds the default locale as Accept-Language to every request, and a Bearer Authorization header
 * whenever UserRepository holds a JWT.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.repositories.UserRepository
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response

object JwtInterceptor: Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder().addHeader("Accept-Language", Locale.getDefault().toString())
        // Without a JWT the request still proceeds, just without Authorization.
        UserRepository.jwt?.let { jwt ->
            builder.addHeader("Authorization", "Bearer $jwt")
        }
        return chain.proceed(builder.build())
    }
}
