/*
 * Describes an organization with its category, an optional permission list and an admin flag that
 * defaults to true.
 */
package com.velnelio.shelly.models

data class Organization(
        var orgUid: String,
        var orgName: String?,
        var orgDesc: String?,
        var isOrgAdmin: Boolean? = true,
        var orgCategory: String,
        var permissionsOrg: List<PermissionsOrg>?

)
