/*
 * Onboarding entry pairing a service string with Int title, image and text values.
 */
package com.velnelio.shelly.models

data class OnboardingContent(
    var service: String,
    var title: Int,
    var imageSrc: Int,
    var text: Int,
)
