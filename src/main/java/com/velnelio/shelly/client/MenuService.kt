/*
 * Retrofit API fetching a MenuResponse with a GET on menu/, passing the coordinates as lat and lng
 * query parameters.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.MenuResponse
import com.velnelio.shelly.models.ShellyResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface MenuService {
    @GET("menu/")
    fun getMenu(@Query("lat") lat: Double, @Query("lng") lng: Double): Single<ShellyResponse<MenuResponse>>
}
