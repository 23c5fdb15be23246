/*
 * Shows one map pin as a card with a title, an optional start time, an image, an official shield
 * and up to four flag icons. newinstance packs the values into the arguments Bundle, and onCreate
 * unpacks them. onCreateView then inflates the layout and wires the click handlers, and
 * onViewCreated fills in the text, image and icons. Each tap goes to the CardClickListener taken
 * in onAttach, with the pin uid and either a sender constant or the tapped icon's flag string.
 */
package com.velnelio.shelly.map.Cards

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velnelio.shelly.R
import com.velnelio.shelly.SENDER_BUTTON
import com.velnelio.shelly.SENDER_CARD
import com.velnelio.shelly.SENDER_IMAGE
import com.velnelio.shelly.manager.PinIconsManager
import com.velnelio.shelly.setImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Argument keys
internal const val ARG_TITLE = "title"
internal const val ARG_ACTIVE_START = "active_start"
internal const val ARG_CONTENT = "content"
internal const val ARG_IMAGE_URL = "image_url"
internal const val ARG_PIN_UID = "pin_uid"
internal const val ARG_ICON_FLAGS = "icon_flags"

/**
 * Unlike the other keys, this one is read in onViewCreated rather than in onCreate.
 */
internal const val ARG_TOURIST_MODE = "tourist_mode"

internal const val ARG_IS_OFFICIAL = "arg_is_official"

class PinCardFragment : Fragment() {
    /**
     * While this is null, every click handler below returns without calling the listener.
     */
    private var pinUid: String? = null
    private var title: String = ""
    /**
     * Passed to Date(long), so it is epoch milliseconds. A value of zero or less hides the date
     * row.
     */
    private var activeStart: Long = 0
    private var content: String = ""
    private var imageUrl: String? = null
    private var touristMode: Boolean = false
    private var isOfficial: Boolean = false

    /**
     * Its size alone decides which of the four icon views stay visible and clickable.
     */
    private var iconFlags: List<String> = emptyList()
    private val iconImages = mutableListOf<ImageView>()
    /**
     * Holds the flags that were actually drawn, in the same order as icon1 to icon4. It is
     * appended in onViewCreated, so the icon handlers index into it only after it has been filled.
     */
    private var pinFlags = mutableListOf<String?>()

    /**
     * Assigned in onAttach, so a listener set before the fragment attaches is replaced there.
     */
    var listener: CardClickListener? = null

    companion object {
        /**
         * The Bundle stores the flags as an ArrayList, so the list is copied into one. touristMode
         * and isOfficial default to false.
         */
        fun newinstance(
            title: String,
            activeStart: Long,
            content: String,
            imageUrl: String,
            pinUid: String,
            iconFlags: List<String>,
            touristMode: Boolean = false,
            isOfficial: Boolean = false
        ): PinCardFragment {
            val fragment = PinCardFragment()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putLong(ARG_ACTIVE_START, activeStart)
            args.putString(ARG_CONTENT, content)
            args.putString(ARG_IMAGE_URL, imageUrl)
            args.putString(ARG_PIN_UID, pinUid)
            args.putBoolean(ARG_TOURIST_MODE, touristMode)
            args.putBoolean(ARG_IS_OFFICIAL, isOfficial)
            args.putStringArrayList(ARG_ICON_FLAGS, ArrayList(iconFlags))
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, every field keeps its default. Missing title and content strings
        // become empty, while imageUrl and pinUid stay null.
        arguments?.let {
            title = it.getString(ARG_TITLE).orEmpty()
            activeStart = it.getLong(ARG_ACTIVE_START)
            content = it.getString(ARG_CONTENT).orEmpty()
            imageUrl = it.getString(ARG_IMAGE_URL)
            pinUid = it.getString(ARG_PIN_UID)
            iconFlags = it.getStringArrayList(ARG_ICON_FLAGS) ?: emptyList()
            isOfficial = it.getBoolean(ARG_IS_OFFICIAL, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pin_card, container, false)
        iconImages.add(view.findViewById(R.id.icon1))
        iconImages.add(view.findViewById(R.id.icon2))
        iconImages.add(view.findViewById(R.id.icon3))
        iconImages.add(view.findViewById(R.id.icon4))


        // A tap anywhere on the card that no child view consumes is reported with SENDER_CARD.
        view.setOnClickListener {
            val uid = pinUid
            if (uid != null) {
                listener?.onPinCardClick(uid, SENDER_CARD)
            }
        }

        view.findViewById<Button>(R.id.cardButton).setOnClickListener {
            val uid = pinUid
            if (uid != null) {
                listener?.onPinCardClick(uid, SENDER_BUTTON)
            }
        }

        view.findViewById<ImageView>(R.id.imageView).setOnClickListener {
            val uid = pinUid
            if (uid != null) {
                listener?.onPinCardClick(uid, SENDER_IMAGE)
            }
        }

        // For example, two flags leave icon1 and icon2 clickable and set icon3 and icon4 to GONE.
        if (iconFlags.isNotEmpty()) {
            view.findViewById<ImageView>(R.id.icon1).setOnClickListener{
                val uid = pinUid
                // The tapped flag string itself is passed as the sender. A blank or null flag
                // sends nothing.
                if (uid != null && iconFlags.isNotEmpty() && !pinFlags[0].isNullOrBlank()) {
                    listener?.onPinCardClick(uid, pinFlags[0].toString())
                }
            }
        }
        else view.findViewById<ImageView>(R.id.icon1).visibility = View.GONE

        // Same pattern as icon1, shifted by one index: the icon shows only when at least two flags
        // exist, and it reports pinFlags[1].
        if(iconFlags.size < 2) view.findViewById<ImageView>(R.id.icon2).visibility = View.GONE
        else view.findViewById<ImageView>(R.id.icon2).setOnClickListener {
            val uid = pinUid
            if (uid != null && iconFlags.size >= 2 && !pinFlags[1].isNullOrBlank()) {
                listener?.onPinCardClick(uid, pinFlags[1].toString())
            }
        }
        // The third icon needs at least three flags and reports pinFlags[2].
        if(iconFlags.size < 3) view.findViewById<ImageView>(R.id.icon3).visibility = View.GONE
        else view.findViewById<ImageView>(R.id.icon3).setOnClickListener {
            val uid = pinUid
            if (uid != null && iconFlags.size >= 3 && !pinFlags[2].isNullOrBlank()) {
                listener?.onPinCardClick(uid, pinFlags[2].toString())
            }
        }
        // The fourth icon needs four flags and reports pinFlags[3].
        if(iconFlags.size < 4) view.findViewById<ImageView>(R.id.icon4).visibility = View.GONE
        else view.findViewById<ImageView>(R.id.icon4).setOnClickListener {
            val uid = pinUid
            if (uid != null && iconFlags.size >= 4 && !pinFlags[3].isNullOrBlank()) {
                listener?.onPinCardClick(uid, pinFlags[3].toString())
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Mostra lo scudo solo se official
        if (isOfficial) {
            requireView().findViewById<ImageView>(R.id.shieldImageView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.shieldImageView).visibility = View.GONE
        }

        requireView().findViewById<ImageView>(R.id.imageView).setImage(imageUrl)

        requireView().findViewById<TextView>(R.id.titleTextView).text = title

        // Formatted as day.month.year hours:minutes on a 24-hour clock, using the Italian locale
        // and the device time zone.
        if (activeStart > 0) {
            val date = Date(activeStart)
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ITALY)
            requireView().findViewById<TextView>(R.id.dateTextView).text  = sdf.format(date)
        } else requireView().findViewById<TextView>(R.id.dateTextView).visibility = View.GONE

        // Carica le bandiere
        val context = view.context
        val icons = listOf(
            requireView().findViewById<ImageView>(R.id.icon1),
            requireView().findViewById<ImageView>(R.id.icon2),
            requireView().findViewById<ImageView>(R.id.icon3),
            requireView().findViewById<ImageView>(R.id.icon4)
        )

        // take caps the flags at the four icon views, so any extra flags are neither drawn nor
        // recorded in pinFlags. Each bitmap is requested from PinIconsManager with the size
        // argument 40.
        iconFlags.take(icons.size).forEachIndexed { idx, flag ->
            pinFlags.add(flag)
            val bmp = PinIconsManager.icon(context, flag, 40)
            icons[idx].setImageBitmap(bmp)
        }

        // Tourist mode gives the card button the blue gradient background and colors the title
        // with the light blue shade.
        touristMode = arguments?.getBoolean(ARG_TOURIST_MODE, false) ?: false
        if( context != null && touristMode) {
            val btn = requireView().findViewById<Button>(R.id.cardButton)
            btn.background = ContextCompat.getDrawable(context, R.drawable.blue_gradient)
            if( touristMode ){
                requireView().findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(context, R.color.shelly_blue_light))
            }

        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host context does not implement CardClickListener, the safe cast yields null and
        // card taps are ignored.
        listener = context as? CardClickListener
    }
}
