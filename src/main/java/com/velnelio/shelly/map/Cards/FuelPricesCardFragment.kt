/*
 * Shows a map card with a station's title, its address and a list of fuel prices, one row per fuel
 * type. The companion factory puts the values into the fragment's arguments. onCreate reads them
 * back and groups the fuels by type. onViewCreated fills the header views and hands the grouped
 * map to FuelAdapter, whose view holders show the self-service price and the assisted price side
 * by side.
 */
package com.velnelio.shelly.map.Cards

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.R
import com.velnelio.shelly.models.Fuel

/**
 * These keys are private to this file, so PharmacyCardFragment can use the same names without
 * clashing.
 */
private const val ARG_ADDRESS = "address"
private const val ARG_ACTION = "action"
private const val ARG_FUELS = "fuels"

class FuelPricesCardFragment : Fragment() {
    private var adapter: FuelAdapter? = null
    private var address: String? = null
    private var title: String? = null
    private var fuels: List<Fuel> = emptyList()
    /**
     * Holds the fuels grouped by type, in the order each type first appears; each key becomes one
     * list row.
     */
    private var items: Map<String, List<Fuel>> = emptyMap()
    /**
     * onAttach sets this to the host, or to null if the host does not implement CardClickListener.
     */
    var listener: CardClickListener? = null

    companion object {
        /**
         * Puts the values in the arguments Bundle, which the fragment keeps when the system
         * recreates it.
         */
        fun newinstance(title: String, pinUid: String, address: String, action: String, fuels: List<Fuel>?): FuelPricesCardFragment {
            val fragment = FuelPricesCardFragment()

            val bundle = Bundle()
            bundle.putString(ARG_TITLE, title)
            bundle.putString(ARG_PIN_UID, pinUid)
            bundle.putString(ARG_ADDRESS, address)
            bundle.putString(ARG_ACTION, action)
            // A null list leaves this key out, so onCreate falls back to an empty list and the
            // card shows no rows.
            if (fuels != null) {
                // The list is copied into an ArrayList because the Bundle stores parcelable lists
                // only as ArrayList.
                bundle.putParcelableArrayList(ARG_FUELS, ArrayList<Fuel>(fuels))
            }

            fragment.setArguments(bundle)

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(ARG_TITLE)
        address = arguments?.getString(ARG_ADDRESS)

        val unwrappedFuels = arguments?.getParcelableArrayList<Fuel>(ARG_FUELS)
        fuels = unwrappedFuels ?: emptyList()

        // Fuels with a null type share the empty-string key. For example, Diesel self, SP95 self
        // and Diesel assisted give {Diesel: [self, assisted], SP95: [self]}, which is two rows
        // with Diesel first.
        items = fuels.groupBy { it.type ?: "" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fuel_prices, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.titleTextView).text = title
        requireView().findViewById<TextView>(R.id.addressTextView).text = address

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        // The adapter receives the map built in onCreate, so the rows follow the arguments the
        // fragment was created with.
        adapter = FuelAdapter(items)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? CardClickListener
    }

    inner class FuelAdapter(val items: Map<String, List<Fuel>>) : RecyclerView.Adapter<FuelViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FuelViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_fuel_prices, parent, false)
            return FuelViewHolder(view)
        }

        /**
         * There is one row per fuel type, not one per fuel.
         */
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: FuelViewHolder, position: Int) {
            // Finds the row's type by walking the key set in insertion order. The lookup that
            // follows always finds a list, because the key comes from the same map.
            items.keys.elementAt(position).let { type ->
                items[type]?.let { fuels ->
                    holder.bind(type, fuels, position)
                }
            }
        }
    }

    class FuelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(type: String, fuels: List<Fuel>, position: Int) {
            // Takes the first self-service entry and the first assisted entry. Entries whose
            // isSelf is null match neither column, and a column with no matching entry shows empty
            // text.
            val selfServicePrice = fuels.firstOrNull { it.isSelf == true }?.cost?.toString() ?: ""
            val helpedPrice = fuels.firstOrNull { it.isSelf == false }?.cost?.toString() ?: ""

            itemView.findViewById<TextView>(R.id.typeTextView).text = type
            itemView.findViewById<TextView>(R.id.selfServicePriceTextView).text = selfServicePrice
            itemView.findViewById<TextView>(R.id.helpedPriceTextView).text = helpedPrice

            // Rows 0, 2, 4… get the green background; a recycled odd row loses it.
            if (position % 2 == 0) { // Je ligne paire
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.fuel_price_green_background))
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }
}
