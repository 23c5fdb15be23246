/*
 * Data class pairing a Long timestamp with a mutable list of Icon entries.
 */
package com.velnelio.shelly.models

data class DefaultIconsResponse(
    var timestamp: Long,
    var icons: MutableList<Icon>
)
