/*
 * Retrofit API for pins and reports. The "." path targets the service's base URL itself; it is
 * used to create a pin from a Report and to list pins near a point, optionally filtered by
 * category. Deleting a report and looking up a pin type put the uid into the path.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.PinType
import com.velnelio.shelly.models.Report
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ReportsService {

    @POST(".")
    fun createPin(@Body report: Report): Single<ShellyResponse<Pin>>

    @GET(".")
    fun getPins(@Query("lat") lat: Double, @Query("lng") lng: Double): Single<ShellyResponse<List<Pin>>>

    /**
     * Same endpoint as getPins; the extra categories query parameter narrows the list.
     */
    @GET(".")
    fun getPinsForCategory(@Query("categories") category: String, @Query("lat") lat: Double, @Query("lng") lng: Double): Single<ShellyResponse<List<Pin>>>

    @DELETE("{uid}")
    fun deleteReport(@Path("uid") uid: String): Single<ShellyResponse<Boolean>>

    @GET("types/{uid}")
    fun getPinType(@Path("uid") uid: String): Single<ShellyResponse<PinType>>
}
