/*
 * Shows a pin's details as a two-row list: a header with date, title, address, organisation logo
 * and name, then a row with the HTML description. The pin travels as Moshi JSON in the fragment
 * arguments, written by newinstance and parsed back in onCreate. A tourist-mode flag travels with
 * it and only changes the title colour. onViewCreated attaches InfoAdapter. The adapter picks row
 * types by position and uses layout ids as view-type codes, so onCreateViewHolder and
 * onBindViewHolder can switch on the same values.
 */
package com.velnelio.shelly.pinDetail

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.models.UnifiedPin
import com.velnelio.shelly.setImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Key for the flag in the arguments; the pin's key lives privately in the companion.
 */
private const val ARG_TOURIST_MODE = "tourist_mode"

class InfoFragment : Fragment() {
    /**
     * Set in onCreate from the arguments that newinstance writes.
     */
    private lateinit var unifiedPin: UnifiedPin
    /**
     * Stays false until onCreate reads it from the arguments.
     */
    private var touristMode: Boolean = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the arguments from newinstance: requireArguments throws when no arguments are set,
        // and the two !! throw if the pin string is missing or parses to null.
        unifiedPin = Client.moshi.adapter(UnifiedPin::class.java).fromJson(requireArguments().getString(ARG_PIN)!!)!!
        touristMode = requireArguments().getBoolean(ARG_TOURIST_MODE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter receives the parsed pin, while touristMode is read from the fragment through
        // the inner class.
        val infoAdapter = InfoAdapter(unifiedPin = unifiedPin)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = infoAdapter
    }

    companion object {
        private const val ARG_PIN = "unified_pin"

        /**
         * The pin (as JSON) and flag go into arguments, which the framework restores when it
         * recreates the fragment.
         */
        fun newinstance(unifiedPin: UnifiedPin, touristMode: Boolean = false) : InfoFragment {
            val infoFragment = InfoFragment()
            infoFragment.arguments = Bundle().apply {
                putString(ARG_PIN, Client.moshi.adapter(UnifiedPin::class.java).toJson(unifiedPin))
                putBoolean(ARG_TOURIST_MODE, touristMode)
            }
            return infoFragment
        }
    }

    /**
     * Declared inner so that it can use the fragment's context for inflating rows and its
     * touristMode when binding the header.
     */
    inner class InfoAdapter(val unifiedPin: UnifiedPin) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            // viewType is a layout id returned by getItemViewType; any value other than the header
            // layout falls through to the description row.
            return when(viewType) {
                R.layout.view_holder_detail_header -> {
                    val view = LayoutInflater.from(context)
                        .inflate(R.layout.view_holder_detail_header, parent, false)
                    DetailHeaderViewHolder(view)
                } else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.view_holder_detail_info, parent, false)
                InfoViewHolder(view)
            }
            }
        }

        override fun getItemCount(): Int {
            // Always two rows: position 0 is the header and position 1 is the description.
            return 2
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            when(holder.itemViewType) {
                // The cast matches because onCreateViewHolder creates a DetailHeaderViewHolder for
                // exactly this view type, and an InfoViewHolder for every other type.
                R.layout.view_holder_detail_header -> (holder as DetailHeaderViewHolder).bind(unifiedPin, touristMode)
                else -> (holder as InfoViewHolder).bind(unifiedPin)
            }
        }

        override fun getItemViewType(position: Int): Int {

            // For example, position 0 gives the header layout id, and position 1 (or any higher
            // position) gives the info layout id.
            return when(position) {
                0 ->  R.layout.view_holder_detail_header
                else ->  R.layout.view_holder_detail_info
            }
        }
    }

    class InfoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(unifiedPin: UnifiedPin) {
            val fullDesc = unifiedPin.fullDesc
            // The two-argument fromHtml with a mode flag exists from API 24 (N) on; older devices
            // use the deprecated one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                itemView.findViewById<TextView>(R.id.descriptionTextView).text = Html.fromHtml(fullDesc, Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                itemView.findViewById<TextView>(R.id.descriptionTextView).text = Html.fromHtml(fullDesc)
            }
        }
    }
    class DetailHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(unifiedPin: UnifiedPin, touristMode: Boolean = false) {
            val startDate = unifiedPin.activeStart
            val address = unifiedPin.address
            val title = unifiedPin.title
            val orgName = unifiedPin.orgName


            if (startDate != null) {
                // Date(Long) treats activeStart as milliseconds since the epoch; the pattern
                // prints day, month, four-digit year and 24-hour time in the device's default time
                // zone.
                val date = Date(startDate)
                val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ITALY)
                itemView.findViewById<TextView>(R.id.dateTextView).text = format.format(date)
            } else {
                // Without a start date the date line is removed from the layout rather than left
                // empty.
                itemView.findViewById<TextView>(R.id.dateTextView).visibility = View.GONE
            }

            // A null, empty or whitespace-only title hides the view; otherwise it is made visible
            // again before the text is set.
            if (title.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.titleTextView).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.titleTextView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.titleTextView).text = title

                // The light blue colour is applied only in tourist mode; otherwise the layout's
                // own title colour stays.
                if (touristMode) {
                    itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(ContextCompat.getColor(itemView.context, R.color.shelly_blue_light))
                }
            }

            // Address and organisation name follow the same rule as the title: a blank value hides
            // the view.
            if (address.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.addressTextView).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.addressTextView).text = address
            }

            val logoUrl = unifiedPin.orgLogoUrl
            // The logo URL is passed as it is, even when null, to the project's setImage
            // extension.
            itemView.findViewById<ImageView>(R.id.logoImageView).setImage(logoUrl)

            if (orgName.isNullOrBlank()) {
                itemView.findViewById<TextView>(R.id.orgNameTextView).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.orgNameTextView).text = orgName
            }

        }
    }
}
