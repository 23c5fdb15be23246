/*
 * Retrofit API for unified pins: listing them near a point with optional tourism filters, or
 * fetching one by uid.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.UnifiedPin
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface UnifiedService {

    /**
     * Categories defaults to tourism. Retrofit omits null query values, so each tourism parameter
     * is sent only when the caller supplies it.
     */
    @GET(".")
    fun getPins(
        @Query("lat") lat: Double,
        @Query("lng") lng: Double,
        @Query("categories") category: String = "tourism",
        @Query("tourismQuantity") tourismQuantity: String? = null,
        @Query("tourismFilter") tourismTypes: String? = null,
        @Query("tourismType") tourismType: String? = null
    ): Single<ShellyResponse<List<UnifiedPin>>>

    @GET("{uid}")
    fun getPin(@Path("uid") uid: String): Single<ShellyResponse<UnifiedPin>>
}
