/*
 * Retrofit API that POSTs a GhostPinFeedback body to the feedback path and returns a boolean
 * ShellyResponse.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.GhostPinFeedback
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackService {
    @POST("feedback")
    fun registerPosition(@Body ghostPinFeedback: GhostPinFeedback): Single<ShellyResponse<Boolean>>
}
