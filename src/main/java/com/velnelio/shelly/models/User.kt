/*
 * Mutable data class where only uid is non-null; the three nullable flags default to false.
 */
package com.velnelio.shelly.models

data class User
    (
    var uid: String,
    var name: String?,
    var email: String?,
    var phone: String?,
    var address: String?,
    var isDisabled: Boolean? = false,
    var wasDeclined: Boolean? = false,
    var isSystemAdmin: Boolean? = false,
    var orgs: List<Organization>?)
