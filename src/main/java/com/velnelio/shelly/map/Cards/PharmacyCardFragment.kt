/*
 * Shows a pharmacy card with its title, address and opening hours, and reports taps back to the
 * host. The values travel through the fragment's arguments: the factory writes them, onCreate
 * reads them with empty-string defaults, and onViewCreated puts them in the views. Taps on the
 * card and on its button both call the host's CardClickListener with the pin uid and a sender
 * constant that tells which one was tapped.
 */
package com.velnelio.shelly.map.Cards

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velnelio.shelly.R
import com.velnelio.shelly.SENDER_BUTTON
import com.velnelio.shelly.SENDER_CARD

private const val ARG_ADDRESS = "address"
private const val ARG_HOURS = "hours"
private const val ARG_ACTION = "action"

class PharmacyCardFragment : Fragment() {

    private var title: String = ""
    private var pinUid: String? = null
    private var address: String = ""
    private var hours: String? = null
    private var action: String = ""
    var listener: CardClickListener? = null

    companion object {
        fun newinstance(title: String, pinUid: String, address: String, hours: String, action: String): PharmacyCardFragment {
            val fragment = PharmacyCardFragment()

            val bundle = Bundle()
            bundle.putString(ARG_TITLE, title)
            bundle.putString(ARG_PIN_UID, pinUid)
            bundle.putString(ARG_ADDRESS, address)
            bundle.putString(ARG_HOURS, hours)
            bundle.putString(ARG_ACTION, action)

            fragment.setArguments(bundle)

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(ARG_TITLE) ?: ""
        // This defaults to an empty string, so after onCreate the null checks in the click
        // handlers always pass and a missing argument is reported as an empty uid.
        pinUid = arguments?.getString(ARG_PIN_UID) ?: ""
        address = arguments?.getString(ARG_ADDRESS) ?: ""
        hours = arguments?.getString(ARG_HOURS)
        action = arguments?.getString(ARG_ACTION) ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pharmacy_card, container, false)
        
        // Add click listener to the card
        view.setOnClickListener {
            // SENDER_CARD tells the host the card body was tapped; nothing happens when no
            // listener is attached.
            pinUid?.let { listener?.onPinCardClick(it, SENDER_CARD) }
        }
        
        // Add click listener to the button
        view.findViewById<Button>(R.id.cardButton).setOnClickListener {
            // The button handles its own taps, so a tap on it reports SENDER_BUTTON and does not
            // also report SENDER_CARD.
            pinUid?.let { listener?.onPinCardClick(it, SENDER_BUTTON) }
        }
        
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.titleTextView).text = title
        requireView().findViewById<TextView>(R.id.addressTextView).text = address
        // Hours has no default, so a missing value leaves this text empty.
        requireView().findViewById<TextView>(R.id.contentTextView).text = hours
        requireView().findViewById<Button>(R.id.cardButton).text = getString(R.string.pharmacy_card_button_title)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Use the host as listener only if it implements the interface
        listener = context as? CardClickListener
    }
}
