/*
 * Mutable report model carrying an image string, attributes, type id, description, attachments,
 * location, icon and active time window.
 */
package com.velnelio.shelly.models

/**
 * All fields default, so Report() yields an empty report with isInPending false.
 */
data class Report(
    var imageB64: String? = null,
    var attributes: MutableList<Attributes> = mutableListOf(),
    var typeUid: String? = null,
    var description: String? = null,
    var attachments: List<Attachments> = mutableListOf(),
    var location: Location? = null,
    var iconCode: String? = null,
    var activeStart: Long? = null,
    var activeEnd: Long? = null,
    var isInPending: Boolean? = false,
    var notificationRadius: Int? = null,
)
