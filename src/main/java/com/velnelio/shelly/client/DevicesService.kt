/*
 * Retrofit interface posting a Device as the JSON body to me, emitting the server's wrapped
 * Device.
 */
package com.velnelio.shelly.client

import com.velnelio.shelly.models.Device
import com.velnelio.shelly.models.ShellyResponse

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.POST

interface DevicesService {
    @POST("me")
    fun postDevice(@Body device: Device): Single<ShellyResponse<Device>>
}
