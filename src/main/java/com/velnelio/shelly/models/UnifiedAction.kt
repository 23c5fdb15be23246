/*
 * Three action kinds whose constants use lowercase names.
 */
package com.velnelio.shelly.models

/**
 * action is not kept as a property, so only name is readable.
 */
enum class UnifiedAction(action: String) {
    call("call"),
    expand("expand"),
    standard("standard")
}
