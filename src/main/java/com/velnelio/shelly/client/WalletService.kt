/*
 * Retrofit API fetching the list of WalletCard items with a GET on the service's base path.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.WalletCard
import io.reactivex.Single
import retrofit2.http.GET

interface WalletService {
    @GET(".")
    fun fetchCards(): Single<ShellyResponse<List<WalletCard>>>
}
