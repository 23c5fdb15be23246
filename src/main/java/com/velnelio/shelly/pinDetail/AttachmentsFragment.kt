package com.velnelio.shelly.pinDetail

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.correctUrl
import com.velnelio.shelly.models.UnifiedPin

/**
 * Third tab of the pin detail, built like LinksFragment (same layouts and header row). Below the
 * header there is one row per attachment, opened in a Custom Tab, or in tourist mode one row per
 * contact: the email opens a mail app, a phone number the dialer.
 */
/**
 * Bundle key for the tourist-mode flag, visible only in this file.
 */
private const val ARG_TOURIST_MODE = "tourist_mode"

class AttachmentsFragment : Fragment() {

    companion object {
        private const val ARG_PIN = "unified_pin"

        /**
         * The pin (as JSON) and flag go into arguments, which the framework restores when it
         * recreates the fragment; onCreate reads them back.
         */
        fun newinstance(unifiedPin: UnifiedPin, touristMode: Boolean = false): AttachmentsFragment {
            val instance = AttachmentsFragment()
            instance.arguments = Bundle().apply {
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
        unifiedPin = Client.moshi.adapter(UnifiedPin::class.java).fromJson(requireArguments().getString(ARG_PIN)!!)!!
        touristMode = requireArguments().getBoolean(ARG_TOURIST_MODE)
    }

    // Each row is its text and the intent a tap starts; a null intent makes the tap do nothing.
    private fun rows(): List<Pair<String, Intent?>> = if (touristMode) {
        listOfNotNull(unifiedPin.contacts?.email).filter { it.isNotBlank() }
            .map { it to Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")) } +
        listOfNotNull(unifiedPin.contacts?.phone, unifiedPin.phoneNumber).filter { it.isNotBlank() }.distinct()
            .map { it to Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")) }
    } else {
        unifiedPin.attachments.orEmpty().map { attachment ->
            listOfNotNull(attachment.name ?: attachment.fileUrl, attachment.description).joinToString("\n") to
                attachment.fileUrl?.let { url ->
                    CustomTabsIntent.Builder().setToolbarColor(Color.WHITE).build().intent.setData(Uri.parse(url.correctUrl))
                }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_link, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rows = rows()
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // One header row plus one row per entry
            override fun getItemCount(): Int = rows.size + 1

            override fun getItemViewType(position: Int): Int =
                if (position == 0) R.layout.view_holder_detail_header else R.layout.view_holder_detail_link

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val itemView = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
                return if (viewType == R.layout.view_holder_detail_header) LinksFragment.DetailHeaderViewHolder(itemView)
                else object : RecyclerView.ViewHolder(itemView) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                if (holder is LinksFragment.DetailHeaderViewHolder) return holder.bind(unifiedPin, touristMode)
                val (text, intent) = rows[position - 1]
                holder.itemView.findViewById<TextView>(R.id.textView).text = text
                holder.itemView.setOnClickListener { intent?.let { startActivity(it) } }
            }
        }
    }
}
