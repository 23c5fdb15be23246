/*
 * Receives geocoder results on the main thread, stores them on the activity as the search list's
 * data and redraws that list.
 */
package com.velnelio.shelly.touristmode

import android.location.Address
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.R
import io.reactivex.functions.Consumer

internal class AddressesConsumer(private val watcher: ContentSetupTextWatcher) : Consumer<List<Address>> {
    override fun accept(list: List<Address>) {
        watcher.activity.addresses = list
        watcher.activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }
}
