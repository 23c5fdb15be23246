package com.velnelio.shelly.pinDetail

/**
 * Intent extra key for the list of image URLs shown by GalleryActivity.
 */
internal const val ARG_SECONDARY_IMAGES = "secondary_images"
