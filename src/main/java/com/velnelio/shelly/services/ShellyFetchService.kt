/*
 * Fetches pin types in the background on the IntentService worker thread and stores the results in
 * the local Realm database. Callers start it through the companion fetchPinType, which packs the
 * action and uid into an Intent. onHandleIntent dispatches on that action and calls the reports
 * service. The subscription sends a response to the save step and any error to the log.
 */
package com.velnelio.shelly.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.velnelio.shelly.PIN_TYPE_UID
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.log
import com.velnelio.shelly.models.PinType
import com.velnelio.shelly.models.ShellyResponse
import com.vicpin.krealmextensions.createOrUpdate
import io.reactivex.disposables.Disposable

private const val ACTION_PIN_TYPE = "com.velnelio.shelly.services.action.FETCH_PIN_TYPE"

class ShellyFetchService : IntentService("ShellyFetchService") {

    private var disposable: Disposable? = null

    /**
     * Intents with another action or with no uid extra are dropped without any work.
     */
    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_PIN_TYPE -> {
                intent.getStringExtra(PIN_TYPE_UID)?.let {
                    fetchPinType(it)
                }
            }
        }
    }

    /**
     * Fetches a pin type and stores it.
     * @param uid the uid of the pin type to fetch.
     */
    private fun fetchPinType(uid: String) {
        // Each call replaces the stored subscription handle.
        disposable = Client.reportsService.getPinType(
            uid
        ).subscribe({
            onPinTypeSuccess(it)
        }, {
            onFetchFailure(it)
        })
    }

    private fun onPinTypeSuccess(response: ShellyResponse<PinType>) {
        // A response without data saves nothing.
        response.data?.createOrUpdate()
    }

    private fun onFetchFailure(error: Throwable) {
        log(error)
    }

    companion object {
        @JvmStatic
        fun fetchPinType(context: Context, uid: String) {
            Intent(context, ShellyFetchService::class.java).apply {
                action = ACTION_PIN_TYPE
                putExtra(PIN_TYPE_UID, uid)
                context.startService(this)
            }
        }
    }
}
