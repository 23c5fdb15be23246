/*
 * Retrofit interface for the assets endpoints: image and icon asset lists for a code, and the
 * basic asset list, each wrapped in ShellyResponse and emitted once as a Single.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.Asset
import com.velnelio.shelly.models.ShellyResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path

interface AssetsService {
    @GET("images/{code}")
    fun getImagesForCode(@Path("code") code: String): Single<ShellyResponse<List<Asset>>>

    @GET("icon/{code}")
    fun getIconForCode(@Path("code") code: String): Single<ShellyResponse<List<Asset>>>

    @GET("basic")
    fun getBasicAssets(): Single<ShellyResponse<List<Asset>>>
}
