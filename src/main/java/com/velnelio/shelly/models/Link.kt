package com.velnelio.shelly.models

/**
 *@Link data class
 *@   Link with url and title
 */
data class Link(
    var url: String? = null,
    var title: String? = null
)
