/*
 * Holds an optional file URL, name and description for one attachment.
 */
package com.velnelio.shelly.models

data class UnifiedAttachments(
    var fileUrl: String? = null,
    var name: String? = null,
    var description: String? = null

)
