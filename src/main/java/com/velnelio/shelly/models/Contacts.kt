/*
 * Data class holding non-null email and phone strings, each optional in the constructor.
 */
package com.velnelio.shelly.models

data class Contacts(
    var email: String = "",
    var phone: String = ""
)
