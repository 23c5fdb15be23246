/*
 * Wraps a nullable list of cards; when no argument is given, cards is null rather than empty.
 */
package com.velnelio.shelly.models

data class WalletResponse(
    var cards: List<WalletCard>? = null
)
