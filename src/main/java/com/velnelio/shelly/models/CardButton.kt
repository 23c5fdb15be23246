/*
 * Data class pairing an optional label with an optional external link string.
 */
package com.velnelio.shelly.models

data class CardButton(
    var label: String? = null,
    var externalLink: String? = null
)
