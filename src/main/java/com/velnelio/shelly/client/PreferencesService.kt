/*
 * Retrofit API that reads and writes Preferences at the same me path: GET returns them, and POST
 * sends a Preferences body and returns the stored result.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.Preferences
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PreferencesService {
    @GET("me")
    fun getPreferences(): Single<ShellyResponse<Preferences>>

    @POST("me")
    fun updatePreferences(@Body userPreferences: Preferences): Single<ShellyResponse<Preferences>>
}
