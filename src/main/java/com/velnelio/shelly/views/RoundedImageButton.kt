package com.velnelio.shelly.views

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider

import androidx.appcompat.widget.AppCompatImageButton

/**
 * An image button clipped to the largest circle that fits its bounds, so its background colour
 * shows as a round button.
 */
class RoundedImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs) {

    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val size = minOf(view.width, view.height)
                outline.setOval((view.width - size) / 2, (view.height - size) / 2, (view.width + size) / 2, (view.height + size) / 2)
            }
        }
        clipToOutline = true
    }
}
