/*
 * Data class of a required label and value string pair, compared by value.
 */
package com.velnelio.shelly.models

data class CardData(var label: String, var value: String)
