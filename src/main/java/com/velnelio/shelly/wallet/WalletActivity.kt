/*
 * Shows the user's wallet cards in a vertical list, fetched once when the screen is created.
 * onCreate sets up the toolbar and attaches an empty adapter, then fetchCards runs the request off
 * the main thread and returns the result to it. On success the list is stored in walletCards,
 * which the inner adapter reads directly, and the adapter is told to redraw. The request's
 * Disposable is kept so onDestroy can cancel it. Each row shows a card's title, image, optional
 * info dialog, label and value text, optional action button and row click, both of which open
 * links in a Custom Tab.
 */
package com.velnelio.shelly.wallet

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.correctUrl
import com.velnelio.shelly.log
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.WalletCard
import com.velnelio.shelly.setImage
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class WalletActivity: AppCompatActivity() {

    /**
     * Holds the one request in flight. Each fetchCards call replaces it, and onDestroy disposes
     * whatever it holds.
     */
    private var disposable: Disposable? = null
    /**
     * Starts empty, so the adapter reports zero rows until the first successful fetch. The adapter
     * reads this field directly, so replacing it must be followed by a notify call.
     */
    private var walletCards: List<WalletCard> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_wallet)

        findViewById<Toolbar>(R.id.toolbar).let {
            setSupportActionBar(it)
            // Taps on the home button are handled in onOptionsItemSelected, which closes the
            // screen.
            supportActionBar?.setHomeButtonEnabled(true)
        }

        findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            // The adapter is attached before the fetch, so the list already exists and shows no
            // rows while loading.
            it.adapter = WalletCardAdapter()
        }
        fetchCards()
    }

    private fun fetchCards() {
        showLoading()
        // The request runs on the io scheduler and results are delivered on the main thread, so
        // both callbacks can touch views directly.
        disposable = Client.walletService.fetchCards()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onFetchCardsSuccess, ::onFetchCardsFailure)
    }

    private fun onFetchCardsSuccess(shellyResponse: ShellyResponse<List<WalletCard>>) {
        dismissLoading()
        // A response with null data keeps the earlier list and display, though the loading
        // indicator is still dismissed.
        shellyResponse.data?.let {
            walletCards = it
            // The whole list was swapped, so every row is rebound.
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Cards already on screen stay as they are.
     */
    private fun onFetchCardsFailure(error: Throwable) {
        dismissLoading()
        log(error)
        toast("Error: try again later.")
    }

    override fun onDestroy() {
        // Disposing before super stops any late result from reaching views of a destroyed
        // activity.
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            // Lets a shared-element return transition play, if one was set, before the activity
            // closes.
            finishAfterTransition()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Declared inner so it can read the activity's walletCards.
     */
    inner class WalletCardAdapter: RecyclerView.Adapter<WalletViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
            return WalletViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_holder_wallet_card,
                parent, false))
        }

        override fun getItemCount(): Int {
            return walletCards.size
        }

        override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
            // RecyclerView passes positions from 0 until walletCards.size, so this index is in
            // range.
            val card = walletCards[position]

            holder.itemView.findViewById<CardView>(R.id.infoButton).apply {
                // Waits for a layout pass, when the button's real width is known, and removes
                // itself so it runs once per bind.
                viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        holder.itemView.findViewById<CardView>(R.id.infoButton).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val width = holder.itemView.findViewById<CardView>(R.id.infoButton).width
                        // A button 48 px wide gets radius 24, which makes the card a circle.
                        val radius = width / 2
                        holder.itemView.findViewById<CardView>(R.id.infoButton).apply {
                            setRadius(radius.toFloat())
                        }
                    }
                })
            }

            // bind runs at once, before the layout listener above fires, so the radius bind sets
            // from layout params is later replaced by one based on the laid-out width.
            holder.bind(card)
        }
    }

    class WalletViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        fun bind(walletCard: WalletCard) {
            itemView.findViewById<TextView>(R.id.titleTextView).text = walletCard.title

            walletCard.fullCardBackgroundUrl?.let {
                val correctUrl = it.correctUrl
                itemView.findViewById<ImageView>(R.id.cardImageView).setImage(correctUrl)
            }

            // GONE makes the button take no space. The else branch makes it visible again for
            // recycled rows.
            if (walletCard.info == null) {
                itemView.findViewById<View>(R.id.infoButton).visibility = View.GONE

            } else {
                // Captured here so the click listener shows this card's text.
                val info = walletCard.info

                itemView.findViewById<CardView>(R.id.infoButton).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        AlertDialog.Builder(itemView.context)
                            .setMessage(info)
                            .setPositiveButton(R.string.ok) { dialogInterface, _ -> dialogInterface.dismiss() }
                            .show()
                    }
                }

            }

            itemView.findViewById<CardView>(R.id.infoButton).apply {
                // The radius comes from layoutParams.width, the width set in the layout, so a
                // width of 40 gives a radius of 20.
                measure(0, 0)
                val radius = layoutParams.width / 2
                setRadius(radius.toFloat())
            }

            // Missing data becomes an empty string, so the text below is shown only when both
            // label and value are present.
            val value = walletCard.data?.value ?: ""
            val label = walletCard.data?.label ?: ""

            // Whitespace-only text counts as missing. Label "Points" and value "120" show "Points
            // : 120".
            if (label.isNotBlank() && value.isNotBlank()) {
                itemView.findViewById<TextView>(R.id.pointsTextView).text = "${label} : ${value}"
            } else {
                // Cleared so a recycled row does not keep an earlier card's text.
                itemView.findViewById<TextView>(R.id.pointsTextView).text = ""
            }

            if (walletCard.button == null) {
                itemView.findViewById<Button>(R.id.actionButton).visibility = View.GONE
            } else {
                itemView.findViewById<Button>(R.id.actionButton).visibility = View.VISIBLE
                itemView.findViewById<Button>(R.id.actionButton).text = walletCard.button?.label
                // walletCard.button is read again when the button is clicked, not when the row is
                // bound.
                itemView.findViewById<Button>(R.id.actionButton)?.setOnClickListener {

                    // Nothing opens when the button has no link or when correctUrl yields null.
                    walletCard.button?.externalLink?.let {
                        val correctUrl = it.correctUrl
                        correctUrl?.let {
                            val customTabsIntent = CustomTabsIntent.Builder()
                                .setToolbarColor(Color.WHITE)
                                .build()
                            // Opens in a Custom Tab with a white toolbar, in the context of the
                            // row view.
                            customTabsIntent.launchUrl(itemView.context, Uri.parse(it))
                        }
                    }

                }
            }

            // A tap on the row opens the card's own link. If there is none, the elvis branch
            // clears the listener so a recycled row does not keep an earlier card's link.
            walletCard.externalLink?.let {
                val correctUrl = it.correctUrl
                itemView.setOnClickListener {
                    val customTabsIntent = CustomTabsIntent.Builder()
                        .setToolbarColor(Color.WHITE)
                        .build()
                    // Uses the URL computed when the row was bound.
                    customTabsIntent.launchUrl(itemView.context, Uri.parse(correctUrl))
                }
            } ?: itemView.setOnClickListener(null)
        }
    }
}
