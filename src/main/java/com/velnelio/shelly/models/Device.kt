package com.velnelio.shelly.models

/**
 *@Device Device info: uid, FCM token, brand, model and OS
 */
data class Device (
            var deviceUid: String?,

            var fcmToken: String?,

            var brand: String?,

            var model: String?,

            var os: String = "android")
