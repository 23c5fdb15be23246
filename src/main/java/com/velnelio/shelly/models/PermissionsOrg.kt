/*
 * Pairs one action with one feature to form a single organization permission.
 */
package com.velnelio.shelly.models

data class PermissionsOrg(
            var action: Action,
            var feature: Feature

)
