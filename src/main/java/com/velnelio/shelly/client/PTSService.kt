/*
 * Retrofit API for position tracking. It posts a LogPosition, which returns a float, and fetches
 * the nearby tiles for a latitude and longitude.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.LogPosition
import com.velnelio.shelly.models.PTSResponse
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PTSService {

    @POST("tracking/position/")
    fun sendPosition(@Body position: LogPosition): Single<ShellyResponse<Float>>

    /**
     * Coordinates go in the query string as lat and lng, like the other location lookups.
     */
    @GET("nearby-tiles/")
    fun tilesFetch(@Query("lat") lat: Double, @Query("lng") lng: Double): Single<ShellyResponse<PTSResponse>>
}
