/*
 * Backend login API. auth exchanges a Firebase token in an AuthRequest for AuthData, and refresh
 * exchanges a refresh token. RefreshTokenInterceptor stores the returned tokens in UserRepository.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.AuthData
import com.velnelio.shelly.models.AuthRequest
import com.velnelio.shelly.models.RefreshRequest
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface UserIdentityService {
    @POST("refresh")
    fun refresh(@Body refreshToken: RefreshRequest): Single<ShellyResponse<AuthData>>

    @POST("firebase/auth")
    fun auth(@Body authRequest: AuthRequest): Single<ShellyResponse<AuthData>>
}
