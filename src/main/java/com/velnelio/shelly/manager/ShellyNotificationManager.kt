/*
 * Shows Android notifications for map pins and follows chains of ghost pins, using check records
 * kept in the Realm store. notifyPin is the entry point. Ordinary pins become a tap-to-open
 * notification plus a ShellyNotification record. Ghost pins go to manageGhostPinTriggers instead,
 * which matches them against saved DirectionCheck records, fires notifications and server feedback
 * for matching steps, and moves or ends each chain. On Android O and later,
 * createNotificationChannels must run before any notification is posted. The object also keeps
 * shared state: audioMap rotates the highway sounds, and disposable holds the latest feedback
 * upload.
 */
package com.velnelio.shelly.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.format.DateUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.velnelio.shelly.BuildConfig
import com.velnelio.shelly.LocationEventReceiver
import com.velnelio.shelly.MainActivity
import com.velnelio.shelly.PIN_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.htmlToString
import com.velnelio.shelly.log
import com.velnelio.shelly.models.DirectionCheck
import com.velnelio.shelly.models.GhostPinFeedback
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.models.RegisterPosition
import com.velnelio.shelly.models.ShellyNotification
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.repositories.DeviceRepository
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.toast
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.queryAll

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Channel IDs **/
const val SHELLY_CHANNEL_ID = "com.velnelio.shelly.SHELLY_CHANNEL_ID"
/**
 * The three highway channels differ only in the sound that createNotificationChannels attaches to
 * them; ghostPinNotification uses long, then medium, then short.
 */
const val SHELLY_HIGHWAYS_CHANNEL_SHORT = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_SHORT"
const val SHELLY_HIGHWAYS_CHANNEL_MEDIUM = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_MEDIUM"
const val SHELLY_HIGHWAYS_CHANNEL_LONG = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_LONG"

object ShellyNotificationManager {
    private var TAG = "NOTIFICATION_MANAGER"
    /**
     * Holds the subscription of the most recent position upload; each sendPositionToServer call
     * with a known location replaces it.
     */
    private var disposable: Disposable? = null

    private fun createNotification(context: Context, notificationTitle: String, notificationText: String,
                                   pendingIntent: PendingIntent? = null, channel: String = SHELLY_CHANNEL_ID,
                                   audioUri: Uri? = null, image: Bitmap? = null): Notification {
        // The text may carry HTML markup. Android N and later parse it in legacy mode, and older
        // versions use the deprecated one-argument form.
        val styledText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(notificationText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(notificationText)
        }

        // On Android O and later the channel's sound applies and the audioUri set here is ignored.
        // Auto-cancel dismisses the notification when it is tapped.
        return NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notifications)
                .setLargeIcon(image)
                .setContentTitle(notificationTitle)
                .setContentText(styledText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(audioUri)
                .build()
    }

    /**
     * Posting again with an ID that is already showing replaces that notification instead of
     * adding a second one.
     */
    private fun launchNotification(context: Context, notificationId: Int, notification: Notification) {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    private fun removeNotification(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /**
     * After a reset, the next ghostPinNotification starts again with the long channel and its
     * first sound.
     */
    fun clearAudioMap() {
        audioMap.clear()
    }

    /**
     * Keys are highway channel IDs. A true value marks that channel as already used since the last
     * clearAudioMap.
     */
    private val audioMap: MutableMap<String, Boolean> = mutableMapOf()

    /**
     * Does nothing below Android O, where channels do not exist and ghostPinNotification passes
     * the sound with each notification instead. Re-creating a channel that already exists leaves
     * its sound unchanged, so a new sound needs a new channel ID.
     */
    fun createNotificationChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nChannel = NotificationChannel(SHELLY_CHANNEL_ID, "Pin notifications", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = context.resources.getString(R.string.notification_channel_description)
            }
            val nChannelLong = NotificationChannel(SHELLY_HIGHWAYS_CHANNEL_LONG, "Highways notifications long", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = context.resources.getString(R.string.notification_channel_description)
            }
            val nChannelMedium = NotificationChannel(SHELLY_HIGHWAYS_CHANNEL_MEDIUM, "Highways notifications medium", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = context.resources.getString(R.string.notification_channel_description)
            }
            val nChannelShort = NotificationChannel(SHELLY_HIGHWAYS_CHANNEL_SHORT, "Highways notifications short", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = context.resources.getString(R.string.notification_channel_description)
            }

            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()

            val audioUriFirst = audioUri(context, R.raw.audio_first)
            val audioUriSecond = audioUri(context, R.raw.audio_second)
            val audioUriThird = audioUri(context, R.raw.audio_third)

            nChannelLong.setSound(audioUriFirst, audioAttributes)
            nChannelMedium.setSound(audioUriSecond, audioAttributes)
            nChannelShort.setSound(audioUriThird, audioAttributes)

            NotificationManagerCompat
                    .from(context)
                    .run {
                        createNotificationChannel(nChannel)
                        createNotificationChannel(nChannelLong)
                        createNotificationChannel(nChannelMedium)
                        createNotificationChannel(nChannelShort)
                    }
        }
    }

    /**
     * Builds an android.resource URI from the app package name and a raw resource ID, the form the
     * notification sound APIs accept.
     */
    private fun audioUri(context: Context, sound: Int) = Uri.parse("android.resource://${context.applicationContext.packageName}/${sound}")

    fun notifyPin(pin: Pin, context: Context) {
        // Ghost pins never get the regular notification or a ShellyNotification record.
        if (pin.isGhost()) {
            manageGhostPinTriggers(pin, context)
            return
        }

        val type = pin.type

        // Pins created by the current user are not shown but are still recorded below. A pin with
        // no creator is shown unless currentUid is also null.
        if (pin.createdBy?.userUid != UserRepository.currentUid) {
            val resultIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(PIN_UID, pin.uid)
                // PendingIntent matching ignores extras. With request code 0 and flags 0, a shared
                // action would return an earlier PendingIntent still carrying another pin's UID,
                // so each pin gets its own action.
                action = "PIN:${pin.uid}"
            }

            val pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0)

            val image = PinIconsManager.icon(context, type?.uid)
            val title = type?.displayName ?: "Shelly"
            val description = pin.description?.htmlToString() ?: ""

            val notification = createNotification(
                    context = context,
                    notificationTitle = title,
                    notificationText = description,
                    pendingIntent = pendingIntent,
                    image = image)

            // The notification ID comes from the pin UID hash, so a repeat for the same pin
            // replaces its earlier notification.
            launchNotification(context, pin.uid.hashCode(), notification)
        }

        Log.i(TAG, ": enter in ${pin.uid}")
        ShellyNotification(pin.uid, pin.createdBy, type?.displayName, System.currentTimeMillis(), type?.uid).createOrUpdate()
    }

    /**
     * A DirectionCheck records a chain started by a ghost pin that has directions, along with the
     * checkCode expected next. Each arriving pin first advances any check waiting for its code. If
     * it has directions of its own, it then starts a new chain.
     */
    private fun manageGhostPinTriggers(pin: Pin, context: Context) {
        // Helpers
        val removeCheck = { check: DirectionCheck ->
            Log.i("GHOST_PIN", "REMOVE: ${check.uid}")
            DirectionCheck().delete { equalTo("uid", check.uid) }
        }

        // expiresAt is in minutes, so a value of 5 gives now + 300000 ms. A missing value gives 0,
        // which the filter treats as never expiring. A next pin without a checkCode ends the
        // chain.
        val advanceCheck = { check: DirectionCheck, next: Pin ->
            Log.i("GHOST_PIN", "NEXT: ${pin.uid} - check: ${pin.checkCode}")
            check.expiration = (next.expiresAt?.let { System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * it }
                    ?: 0L)
            val checkCode = next.checkCode
            if (checkCode != null) {
                check.nextCode = checkCode
                check.lastPin = pin
                check.createOrUpdate()
            } else {
                removeCheck(check)
            }

        }

        // Notification and feedback are independent: a trigger may produce both, one or neither.
        val triggerPin = { trigger: Pin, firstPinUid: String ->
            Log.i("GHOST_PIN", "TRIGGER: ${trigger.uid} - check: ${trigger.checkCode}")

            val notificationCode = trigger.notificationCode
            if (notificationCode != null && !notificationCode.isBlank()) {
                ghostPinNotification(context, trigger)
            }
            if (trigger.feedback == true) {
                sendPositionToServer(trigger, firstPinUid)
            }

            if (BuildConfig.FLAVOR == "development") {
                context.toast("${trigger.uid} - ${trigger.checkCode}")
            }
        }

        DirectionCheck()
                .queryAll()
                .filter {
                    // A check matches only if it waits for this pin's code and has not expired.
                    pin.checkCode == it.nextCode && (it.expiration == 0L || it.expiration > System.currentTimeMillis())
                }
                .forEach { directionCheck ->
                    val firstPin = directionCheck.firstPin ?: run {
                        // Only this check is dropped; later checks and the chain start below still
                        // run for this pin.
                        removeCheck(directionCheck)
                        return@forEach
                    }

                    val directions = firstPin.directions ?: run {
                        removeCheck(directionCheck)
                        return@forEach
                    }

                    // If no direction carries the awaited code, index is -1. The check is then
                    // pointed at the first direction again, or removed if the list is empty.
                    val index = directions.indexOfFirst { it.checkCode == directionCheck.nextCode }

                    triggerPin(pin, firstPin.uid)

                    // With three directions, a match at index 1 advances the check to
                    // directions[2]. A match at index 2 satisfies 2 >= 2, so the chain ends and
                    // the check is removed.
                    if (index >= directions.size - 1) {
                        removeCheck(directionCheck)
                    } else {
                        advanceCheck(directionCheck, directions[index + 1])
                    }
                }

        // The starting pin itself is never triggered here; only later matching pins are. Because
        // this runs after the loop, a new check cannot match the same pin in this call.
        pin.directions?.let { children ->
            if (!children.isEmpty()) {
                Log.i("GHOST_PIN", "START: ${pin.uid} - check: ${pin.checkCode} - children: ${children.size}")

                // The check is saved first. If the first child has no checkCode, advanceCheck
                // deletes it again at once.
                val newCheck = DirectionCheck(pin.uid, pin, pin)
                newCheck.createOrUpdate()
                advanceCheck(newCheck, children.first())

                if (BuildConfig.FLAVOR == "development") {
                    context.toast("${pin.uid} - ${pin.checkCode}")
                }
            }
        }
    }

    /**
     * Only pins with this exact notificationCode produce a sound notification. Every other code
     * returns without posting anything.
     */
    internal fun ghostPinNotification(context: Context, pin: Pin) {
        if (pin.notificationCode != "brennerLEC") {
            return
        }
        // The first call uses the long channel and the second the medium. Every later call uses
        // the short channel until clearAudioMap runs.
        val pinChannelId = when {
            audioMap[SHELLY_HIGHWAYS_CHANNEL_LONG] != true -> SHELLY_HIGHWAYS_CHANNEL_LONG.also { audioMap[SHELLY_HIGHWAYS_CHANNEL_LONG] = true }
            audioMap[SHELLY_HIGHWAYS_CHANNEL_MEDIUM] != true -> SHELLY_HIGHWAYS_CHANNEL_MEDIUM.also { audioMap[SHELLY_HIGHWAYS_CHANNEL_MEDIUM] = true }
            else -> SHELLY_HIGHWAYS_CHANNEL_SHORT
        }
        val notificationMessage = context.getString(R.string.audio_notification_message)
        var sound: Uri? = null

        // Before Android O there are no channel sounds, so the matching raw sound is set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            when (pinChannelId) {
                SHELLY_HIGHWAYS_CHANNEL_LONG -> sound = audioUri(context, R.raw.audio_first)
                SHELLY_HIGHWAYS_CHANNEL_MEDIUM -> sound = audioUri(context, R.raw.audio_second)
                else -> sound = audioUri(context, R.raw.audio_third)
            }
        }

        val notification = createNotification(context,
                notificationTitle = "BRENNERLEC",
                notificationText = notificationMessage,
                channel = pinChannelId,
                audioUri = sound)

        // Shares the UID-hash ID scheme with notifyPin, so it replaces any notification already
        // shown for this pin.
        launchNotification(context, pin.uid.hashCode(), notification)
    }

    /**
     * Nothing is sent when no last location is known. parentUid links the feedback to the pin that
     * started the chain.
     */
    internal fun sendPositionToServer(pin: Pin, firstPinUid: String) {
        LocationEventReceiver.lastLocation?.let { location ->
            val position = RegisterPosition(
                    uid = UserRepository.currentUid,
                    os = "android",
                    lat = location.latitude,
                    lng = location.longitude,
                    model = Build.MODEL,
                    brand = Build.BRAND,
                    speed = location.speed,
                    source = "dorbefen",
                    altitude = location.altitude,
                    appVersion = BuildConfig.VERSION_NAME,
                    appDeviceUid = DeviceRepository.lastId)

            val feedback = GhostPinFeedback(
                    checkCode = pin.checkCode,
                    parentUid = firstPinUid,
                    data = position,
                    notificationCode = pin.notificationCode
            )

            // The request runs on the IO scheduler, and the result callbacks run on the main
            // thread.
            disposable = Client.feedbackService.registerPosition(feedback)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::sendPositionSuccess, this::sendPositionFailure)
        }
    }

    /**
     * Only prints the returned flag; nothing else depends on success.
     */
    private fun sendPositionSuccess(response: ShellyResponse<Boolean>) {
        print("FEEDBACK: position registered ${response.data}")
    }

    /**
     * Failures are only logged; there is no retry.
     */
    private fun sendPositionFailure(error: Throwable) {
        error.log()
    }
}
