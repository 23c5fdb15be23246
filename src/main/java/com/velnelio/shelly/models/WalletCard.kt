/*
 * Every property has a default, so WalletCard() yields isDisabled false and every other field
 * null.
 */
package com.velnelio.shelly.models

data class WalletCard(
    var fullCardBackgroundUrl: String? = null,
    var isDisabled: Boolean = false,
    var title: String? = null,
    var info: String? = null,
    var data: CardData? = null,
    var button: CardButton? = null,
    var externalLink: String? = null
)
