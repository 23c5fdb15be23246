/*
 * Fetches the menu for a latitude and longitude and saves it to Realm. menuFetch starts the
 * request on the IO scheduler and delivers the result on the main thread to one of two handlers.
 * It keeps the subscription so that a second call is ignored while one is still running.
 */
package com.velnelio.shelly.repositories

import android.util.Log
import com.velnelio.shelly.log
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.models.MenuResponse
import com.velnelio.shelly.models.ShellyResponse
import com.vicpin.krealmextensions.createOrUpdate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object HomeRepository {
    private var disposable: Disposable? =null
    private var TAG = "HomeRepository"
    fun menuFetch(lat: Double,lng: Double) {
        // Returns early while the previous subscription is not disposed, so overlapping calls with
        // other coordinates are dropped, not queued.
        if(disposable!=null && !disposable!!.isDisposed)
            return
        Log.i(TAG,"HomeRepository fetch request")
        disposable = Client.menuService.getMenu(lat,lng)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onMenuFetchSuccess, ::onMenuFetchFailure)
    }

    private fun onMenuFetchSuccess(response: ShellyResponse<MenuResponse>){
        Log.i(TAG, "Request success")
        Log.i("MENU_RESPONSE: ", response.data?.toString())
        // A response whose data is null writes nothing.
        response.data?.createOrUpdate()
    }

    private fun onMenuFetchFailure(throwable: Throwable){
        Log.e(TAG, "Request failed", throwable)
        log(throwable)
    }
}
