/*
 * Retrofit interface fetching any given URL as a raw, unconverted ResponseBody.
 */
package com.velnelio.shelly.client

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Url

interface DownloadService {
    @GET
    fun downloadFromUrl(@Url url: String?): Single<ResponseBody>
}
