/*
 * Registers this device's push token and instance id with the backend. update either uses the
 * instance id it is given or asks Firebase for one, and both paths end in sendDevice, which posts
 * a Device record on the IO scheduler. lastToken and lastId hold the last pair sent, so repeat
 * calls with the same pair send nothing until clearDeviceCredentials resets them.
 */
package com.velnelio.shelly.repositories

import android.os.Build
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.log
import com.velnelio.shelly.models.Device
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

object DeviceRepository {
    private var lastToken: String? = null
    private var disposable: Disposable? = null
    var lastId: String? = null
        private set

    /**
     * With a null instanceId the send happens later, and only if the asynchronous Firebase lookup
     * succeeds; a failed lookup is only logged.
     */
    fun update(fcmToken: String, instanceId: String? = null) {
        if (instanceId != null) {
            sendDevice(fcmToken, instanceId)
        } else {
            fetchInstanceId(fcmToken)
        }
    }

    private fun fetchInstanceId(fcmToken: String) {
        FirebaseInstanceId.getInstance().instanceId.apply {
            addOnSuccessListener {
                sendDevice(fcmToken, it!!.id)
            }
            addOnFailureListener { log(it) }
        }
    }

    internal fun sendDevice(fcmToken: String, instanceId: String) {
        // Both values must match to skip, so a new token with the same id, or the reverse, is
        // still sent.
        if (fcmToken == lastToken && instanceId == lastId) return

        Log.i("FCMToken", "token updated")
        Log.i("DeviceId", instanceId)
        // The pair is stored before the request runs, so a pair whose request fails still counts
        // as sent until the credentials are cleared.
        lastId = instanceId
        lastToken = fcmToken
        val device = Device(instanceId, fcmToken, Build.MANUFACTURER, Build.MODEL)

        disposable = Client.devicesService.postDevice(device)
            .subscribeOn(Schedulers.io()).subscribe({
                Log.i("SEND DEVICE", "Device update: ${it.data?.deviceUid}")
            },{
                Log.i("SEND DEVICE", "Device update: ${it.localizedMessage}")
                log(it)
            })
    }

    fun clearDeviceCredentials(){
        lastToken=null
        lastId=null
    }
}
