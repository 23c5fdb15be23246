/*
 * Keeps the local Realm copy of pins in step with the server. ptsFetch loads data around a
 * location and stores the response, and it ignores calls while a request is still active.
 * handleNotification applies one push payload: create or edit stores a decoded Pin and then checks
 * the location, while delete removes the pin and the notifications that share its uid.
 */
package com.velnelio.shelly.repositories

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.velnelio.shelly.LocationEventReceiver
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.log
import com.velnelio.shelly.models.PTSResponse
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.ShellyNotification
import com.velnelio.shelly.models.ShellyResponse
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object PTSRepository {
    private var mDisposable: Disposable? =null
    private var TAG = "PTSRepository"
    fun ptsFetch(lat: Double, lng: Double) {
        if(mDisposable!=null && !mDisposable!!.isDisposed)
            return
        Log.i(TAG,"PTSRepository fetch request")
        mDisposable = Client.ptsService.tilesFetch(lat, lng)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onPTSSuccess, ::onPTSFailure)
    }

    fun handleNotification(context: Context,data: Map<String, String>) {
        // Payloads are ignored when no Firebase user is signed in.
        FirebaseAuth.getInstance().currentUser
            ?: return

        // A missing action or key, pin JSON that decodes to null, or any action other than the
        // three handled ends the method with no changes.
        val action = data["action"] ?: return

        when (action) {
            "create", "edit" -> {
                val pinJSON = data["pinJSON"] ?: return
                val pin = Client.moshi.adapter(Pin::class.java).fromJson(pinJSON) ?: return
                pin.createOrUpdate()
                // Called only after the pin has been stored.
                LocationEventReceiver.checkLocation(context)
            }

            "delete" -> {
                val pinUid = data["pinUid"] ?: return
                Pin().delete {
                    equalTo("uid", pinUid)
                }
                // Notifications are matched on the pin's uid, so a delete removes the pin and its
                // notifications together.
                ShellyNotification().delete { equalTo("uid", pinUid) }
            }
        }

    }

    private fun onPTSSuccess(response: ShellyResponse<PTSResponse>){
        Log.i(TAG, "Request success")
        // A response whose data is null stores nothing.
        response.data?.createOrUpdate()
    }

    private fun onPTSFailure(throwable: Throwable){
        Log.e(TAG, "Request failed", throwable)
        log(throwable)
    }
}
