package com.velnelio.shelly.pinDetail

/**
 * Argument key for a GalleryFragment's image URL, shared within the module.
 */
internal const val ARG_IMAGE_URL = "image_url"
