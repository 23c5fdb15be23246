/*
 * Holds one pin's data, mostly as nullable fields with null defaults, covering location, type,
 * contacts, fuels, images, links and a list of UnifiedAttachments. Only action and iconsFlags have
 * no default, so every construction must pass both, though either may be null.
 */
package com.velnelio.shelly.models

import io.realm.annotations.PrimaryKey

/**
 * The uid field carries Realm's PrimaryKey annotation and has a default, so callers may omit it.
 */
data class UnifiedPin(
     @PrimaryKey
     var uid: String = "",
     var action: String?,
     var activeStart: Long? = null,
     var address: String? = null,
     var location: Location? = null,
     var type: PinType? = null,
     var attributes: List<Attributes>? = null,
     var fullDesc: String? = null,
     var contacts: Contacts? = null,
     var descExcerpt: String? = null,
     var fuels: List<Fuel>? = null,
     var imageUrl: String? = null,
     var secondaryImages: List<String>? = null,
     var isOfficial: Boolean?= null,
     var links: List<Link>? = null,
     var attachments: List<UnifiedAttachments>? = null,
     var openingHours: String?= null,
     var orgLogoUrl: String?= null,
     var orgName: String?= null,
     var phoneNumber: String?= null,
     var title: String?= null,
     var iconCode: String?= null,
     var iconsFlags: List<String>?
)
