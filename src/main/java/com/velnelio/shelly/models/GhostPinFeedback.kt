/*
 * Carries check code, parent uid, position data and notification code.
 */
package com.velnelio.shelly.models

data class GhostPinFeedback(
  var checkCode :String? = null,
  var parentUid :String? = null,
  var data: RegisterPosition? =null,
  var notificationCode: String? = null)
