/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message's data map is passed to
 * PTSRepository for handling and then logged, and a refreshed registration token is forwarded to
 * DeviceRepository.
 */
package com.velnelio.shelly.services

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velnelio.shelly.repositories.DeviceRepository
import com.velnelio.shelly.repositories.PTSRepository
import com.velnelio.shelly.repositories.UserRepository
import io.reactivex.disposables.Disposable

/**
 * Escucha y maneja eventos de fcm
 */
class ShellyMessagingService : FirebaseMessagingService() {

    private var disposable: Disposable? = null
    private val TAG = "MESSAGING_SERVICE"

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.i("SHELLY: ", "TASK KILLED")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PTSRepository.handleNotification(this, message.data).also {
            Log.i(TAG, message.data.toString())
        }

    }

    override fun onNewToken(token: String) {
        // The token is sent only while a stored JWT has an exp that has not passed and an iat that
        // is not in the future; otherwise this method does nothing with it.
        if (UserRepository.authenticated) {
            DeviceRepository.update(token)
        }
    }
}
