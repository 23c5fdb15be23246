/*
 * Shows a pin's details as a scrolling list: a header row with the pin's date, title, address and
 * organization, then one tappable row per link that opens in a Custom Tab. newinstance turns the
 * pin into JSON with the shared Moshi adapter. onCreate parses it back, and onViewCreated hands
 * the parsed pin to LinkAdapter, so onCreate must run before the view is built. LinkAdapter uses
 * layout resource ids as view types, which puts the header at position 0 and shifts every link row
 * by one. Tourist mode only changes the header title's color.
 */
package com.velnelio.shelly.pinDetail

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.correctUrl
import com.velnelio.shelly.models.UnifiedPin
import com.velnelio.shelly.setImage
import kotlinx.android.synthetic.main.fragment_link.view.*
import kotlinx.android.synthetic.main.view_holder_detail_header.view.*
import kotlinx.android.synthetic.main.view_holder_detail_link.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val ARG_TOURIST_MODE = "tourist_mode"

class LinksFragment : Fragment() {

    companion object {
        private const val ARG_PIN = "unified_pin"

        /**
         * The pin (as JSON) and flag go into arguments, which the framework restores when it
         * recreates the fragment; onCreate reads them back.
         */
        fun newinstance(unifiedPin: UnifiedPin, touristMode: Boolean = false): LinksFragment {
            val instance = LinksFragment()
            instance.arguments = Bundle().apply {
                // Storing the pin as a JSON string means the Bundle holds only a String, and
                // onCreate parses it back with the same adapter type.
                putString(ARG_PIN, Client.moshi.adapter(UnifiedPin::class.java).toJson(unifiedPin))
                putBoolean(ARG_TOURIST_MODE, touristMode)
            }
            return instance
        }
    }

    private var touristMode: Boolean = false
    private lateinit var unifiedPin: UnifiedPin

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both !! throw if the argument is missing or the JSON parses to null, so the fragment has
        // to be created through newinstance.
        unifiedPin = Client.moshi.adapter(UnifiedPin::class.java).fromJson(requireArguments().getString(ARG_PIN)!!)!!
        touristMode = requireArguments().getBoolean(ARG_TOURIST_MODE)
    }

    /**
     * The class is inner so it can call requireContext() and read the fragment's touristMode. Its
     * own unifiedPin property shadows the fragment's field of the same name.
     */
    inner class LinkAdapter(val unifiedPin: UnifiedPin) :
            androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
            // viewType is the layout id returned by getItemViewType, so any id other than the
            // header layout is built as a link row.
            return when (viewType) {
                R.layout.view_holder_detail_header -> {
                    DetailHeaderViewHolder(LayoutInflater.from(
                            requireContext()).inflate(R.layout.view_holder_detail_header, parent, false))
                }
                else -> {
                    LinkViewHolder(LayoutInflater.from(requireContext()).inflate(
                            R.layout.view_holder_detail_link,
                            parent, false))
                }
            }
        }

        // One header row plus one row per link
        override fun getItemCount(): Int {
            return (unifiedPin.links?.size ?: 0) + 1
        }

        override fun onBindViewHolder(
                holder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
                position: Int
        ) {
            // The holder's type matches the one onCreateViewHolder built for the same view type,
            // which is why each cast holds.
            when (holder.itemViewType) {
                R.layout.view_holder_detail_header -> {
                    (holder as LinksFragment.DetailHeaderViewHolder).bind(unifiedPin, touristMode)
                }
                else -> {
                    (holder as LinksFragment.LinkViewHolder).bind(unifiedPin, position)
                }
            }
        }

        /**
         * For example, with 3 links the list has positions 0 to 3: 0 is the header, and 1, 2 and 3
         * are link rows.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> R.layout.view_holder_detail_header
                else -> R.layout.view_holder_detail_link
            }
        }
    }

    class DetailHeaderViewHolder(itemView: View) :
            androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        /**
         * A field that is null or blank hides its view. Only the title view is explicitly set back
         * to VISIBLE when it has text.
         */
        fun bind(unifiedPin: UnifiedPin, touristMode: Boolean = false) {
            unifiedPin.apply {
                if (activeStart != null) {
                    // Date(Long) reads activeStart as epoch milliseconds. SimpleDateFormat then
                    // renders it as two-digit day, two-digit month and four-digit year, separated
                    // by dots, in the default time zone.
                    val date = Date(activeStart!!)
                    val format = SimpleDateFormat("dd.MM.yyyy", Locale.ITALY)
                    itemView.dateTextView.text = format.format(date)
                } else {
                    itemView.dateTextView.visibility = View.GONE
                }

                if (title.isNullOrBlank()) {
                    itemView.titleTextView.visibility = View.GONE
                } else {
                    itemView.titleTextView.visibility = View.VISIBLE
                    itemView.titleTextView.text = title
                    if (touristMode) {
                        // In tourist mode the title switches to shelly_blue_light; otherwise it
                        // keeps the color from the layout.
                        itemView.titleTextView.setTextColor(
                                ContextCompat.getColor(
                                        itemView.context,
                                        R.color.shelly_blue_light
                                )
                        )
                    }
                }
                if (address.isNullOrBlank()) {
                    itemView.addressTextView.visibility = View.GONE
                } else {
                    itemView.addressTextView.text = address
                }
                itemView.logoImageView.setImage(orgLogoUrl)
                if (orgName.isNullOrBlank()) {
                    itemView.orgNameTextView.visibility = View.GONE
                } else {
                    itemView.orgNameTextView.text = orgName
                }
            }
        }
    }

    class LinkViewHolder(itemView: View) :
            androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        // Position 0 is the header, so links start at index position - 1
        fun bind(unifiedPin: UnifiedPin, position: Int) {
            // The row's context is captured here so the click listener can later launch the tab
            // from it.
            val context = itemView.context
            // When links is null, getItemCount returns 1, so no link row is ever bound. Otherwise
            // position 1 maps to links[0].
            unifiedPin.links?.get(position - 1)?.let { link ->
                itemView.textView.text = link.title
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // A null url, or a null result from correctUrl, makes the tap do
                        // nothing.
                        val myUrl = link.url?.correctUrl

                        if (myUrl != null) {
                            // The tab is built with a white toolbar and opened on the parsed URL
                            // from the row's context.
                            val intent = CustomTabsIntent.Builder()
                                    .setToolbarColor(Color.WHITE)
                                    .build()
                            intent.launchUrl(context, Uri.parse(myUrl))
                        }
                    }
                })
            }
        }
    }

    private val PACKAGE_NAME = "com.android.chrome"
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // unifiedPin was read from the arguments in onCreate.
        val adapter = LinkAdapter(unifiedPin)
        // The adapter is built from the pin parsed in onCreate, and a vertical LinearLayoutManager
        // lays out the header followed by the link rows.
        requireView().recyclerView.adapter = adapter
        requireView().recyclerView.layoutManager = LinearLayoutManager(requireContext())
    }
}
