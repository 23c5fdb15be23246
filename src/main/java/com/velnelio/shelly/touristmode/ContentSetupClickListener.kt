/*
 * Handles a tap on a circular filter button. It shows the button's icon on the filter button,
 * restyles the previous and the new selection, hides both menus and records the tapped view as the
 * selection. Pins are fetched again at the map centre only when the tapped button was already the
 * selected one.
 */
package com.velnelio.shelly.touristmode

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.velnelio.shelly.R
import com.velnelio.shelly.models.TouristApi
import com.velnelio.shelly.views.RoundedImageButton
import com.velnelio.shelly.views.ShellyMapView

internal class ContentSetupClickListener(private val button: RoundedImageButton, private val activity: TouristModeActivity) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Returns before changing anything while the icon map is not filled yet or has no entry
        // for this button.
        val buttonIcon = activity.buttonIcons?.get(button) ?: return
        val drawable =
            ContextCompat.getDrawable(activity, buttonIcon) ?: return
        drawable.setTint(Color.WHITE)
        activity.findViewById<ImageView>(R.id.buttonFilter).setImageDrawable(drawable)

        activity.selectedCircularButton?.setBackgroundColor(Color.WHITE)
        activity.selectedCircularButton?.drawable?.setTint(
            ContextCompat.getColor(
                activity,
                R.color.circular_button_selected
            )
        )

        (view as RoundedImageButton).apply {
            setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.circular_button_selected
                )
            )
            // The clicked button's own drawable, not the filter icon above
            this.drawable?.setTint(Color.GREEN)
            this.drawable?.setTint(Color.WHITE)
            // selectedCircularButton still holds the previous choice here because it is reassigned
            // last, so a first tap on a different button only selects it.
            if (id == button.id && activity.selectedCircularButton?.id == button.id)
            {
                with(activity) {
                    // Passes the current quantity, so the repeated query stays the quantity one,
                    // matching the lastTouristApiCall set next.
                    refreshUnifiedPinsForQuantity(
                        tourismQuantity,
                        findViewById<ShellyMapView>(R.id.mapView).coordinates
                    )
                    lastTouristApiCall = TouristApi.REFRESH_UNIFIED_PINS_FOR_QUANTITY
                }
            }

        }

        activity.findViewById<CardView>(R.id.segmentedCardView).visibility = View.GONE

        activity.findViewById<ConstraintLayout>(R.id.circularMenu).visibility = View.GONE

        activity.selectedCircularButton = view
    }
}
