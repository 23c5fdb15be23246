/*
 * Shows one menu page: it finds the MenuItem whose tag came in the arguments, shows its background
 * image and title, and lists its children in a two-column grid. A tap on a child is routed by its
 * content. It opens a nested MenuActivity, shows a "Coming soon!" toast, opens its URL in a Custom
 * Tab with location and token query parameters added, opens the report map (a phone number is
 * required) or opens the category map. For as long as the fragment is attached, it listens for
 * ACTION_POSITION broadcasts and moves its card vertically when the broadcast's index matches its
 * own. Instances come from newinstance, whose arguments onCreate reads back.
 */
package com.velnelio.shelly.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.qhutch.elevationimageview.ElevationImageView
import com.velnelio.shelly.EXTRA_PIN_CATEGORIES
import com.velnelio.shelly.EXTRA_TITLE
import com.velnelio.shelly.LocationEventReceiver
import com.velnelio.shelly.PIN_TYPE_TITLE
import com.velnelio.shelly.PIN_TYPE_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.bitmap
import com.velnelio.shelly.setImage
import com.velnelio.shelly.start
import com.velnelio.shelly.toast
import com.velnelio.shelly.account.AccountActivity
import com.velnelio.shelly.account.hasPhoneNumber
import com.velnelio.shelly.map.MapActivity
import com.velnelio.shelly.models.MenuItem
import com.velnelio.shelly.models.MenuTag
import com.velnelio.shelly.report.ReportMapActivity
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.views.ShapeLayout
import io.realm.Realm
import io.realm.RealmList

class HomeFragment : Fragment() {

    private var menuTag: String = ""
    /**
     * This page's index among its siblings; it is compared with each broadcast's ARG_INDEX so only
     * the matching page moves its card.
     */
    private var index: Int = 0
    /**
     * Stays null until onViewCreated, so a position broadcast that arrives earlier changes
     * nothing.
     */
    private var mCard: CardView? = null

    // Receive position update
    private val mPositionBroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Senders must attach extras holding an Int under ARG_INDEX and a Float under
                // ARG_POSITION; the float is used directly as the vertical bias.
                if (intent.extras!!.getInt(ARG_INDEX) == index)
                    setCardPosition(intent.extras!!.getFloat(ARG_POSITION))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the fragment falls back to an empty tag and index 0.
        menuTag = arguments?.getString(ARG_TAG) ?: ""
        index = arguments?.getInt(ARG_INDEX) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set item
        val realm = Realm.getDefaultInstance()
        // Takes the first MenuItem whose tag equals menuTag; if none is found, the title is set to
        // null and the grid gets no adapter.
        val menuItem = realm.where(MenuItem::class.java).equalTo("tag", menuTag).findFirst()

        // UI
        requireView().findViewById<ImageView>(R.id.home_image_view).setImage(menuItem?.bgIconPath)
        requireView().findViewById<TextView>(R.id.home_text_view).text = menuItem?.titleLocale
        requireView().findViewById<RecyclerView>(R.id.home_recycler_view).apply {
            layoutManager = GridLayoutManager(this@HomeFragment.context, 2)
            // Set menu children as adapter
            menuItem?.children?.let { list -> adapter = HomeAdapter(list) }
        }

        // Position Card View
        mCard = requireView().findViewById<CardView>(R.id.home_card_view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered on attach and removed in onDetach, so broadcasts are received for the whole
        // attached lifetime, even while no view exists.
        context.registerReceiver(mPositionBroadcastReceiver, IntentFilter(ACTION_POSITION))
    }

    override fun onDetach() {
        context?.unregisterReceiver(mPositionBroadcastReceiver)
        super.onDetach()
    }

    /**
     * Binds the children of the shown MenuItem; the adapter is the one click listener for every
     * row, and onClick finds the tapped child from the row's adapter position.
     */
    private inner class HomeAdapter(val menuList: RealmList<MenuItem>) :
        RecyclerView.Adapter<HomeViewHolder>(), View.OnClickListener {
        override fun getItemCount() = menuList.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.view_holder_menu, parent, false)
            v.setOnClickListener(this)
            return HomeViewHolder(v)
        }
        override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
            val menuItem = menuList[position]
            menuItem?.let { holder.bind(it) }
        }
        override fun onClick(v: View) {
            // NO_POSITION means the row is no longer bound to a position in the adapter, and the
            // tap is ignored.
            val itemPosition = requireView().findViewById<RecyclerView>(R.id.home_recycler_view)
                .getChildAdapterPosition(v)
            if (itemPosition == RecyclerView.NO_POSITION) return
            val menuItem = menuList[itemPosition]
            menuItem?.let {
                // The first matching branch wins: items with children open a submenu, and for the
                // rest the order is disabled, then URL, then report tag, then map. A disabled leaf
                // that has a URL therefore only shows the toast.
                when {
                    it.children.size > 0 -> {
                        if (it.isDisabled) {
                            context?.toast("Coming soon!")
                            return
                        }
                        // The host activity may have no bottom bar; in that case null goes into
                        // the shared-view array.
                        val bottomBar: ShapeLayout? = activity?.findViewById(R.id.bottom_bar)
                        activity?.let { activity ->
                            val views = arrayOf<View?>(
                                requireView().findViewById<ImageView>(R.id.home_image_view),
                                requireView().findViewById<CardView>(R.id.home_card_view),
                                bottomBar
                            )
                            val extras = Bundle()
                            // The child's tag is passed under the same ARG_TAG key, so
                            // MenuActivity gets the submenu to show.
                            extras.putString(ARG_TAG, it.tag)
                            activity.start(
                                MenuActivity::class.java,
                                sharedViews = views,
                                extras = extras
                            )
                        }
                    }
                    else -> when {
                        it.isDisabled -> context?.toast("Coming soon!")
                        it.url != null -> {
                            val baseUri = Uri.parse(it.url)
                            // The URI is rebuilt from its scheme, authority, path and encoded
                            // query so new parameters are added after any existing ones, e.g. ?a=1
                            // becomes ?a=1&lat=…&lng=…&tkn=…; a URI fragment is not carried over.
                            val uriBuilder =
                                Uri.Builder()
                                    .scheme(baseUri.scheme)
                                    .authority(baseUri.authority)
                                    .path(baseUri.path)
                                    .encodedQuery(baseUri.encodedQuery)
                            // lat and lng are added only when LocationEventReceiver holds a last
                            // location, and tkn only when UserRepository has a jwt.
                            LocationEventReceiver.lastLocation?.let {
                                uriBuilder.appendQueryParameter("lat", it.latitude.toString())
                            }
                            LocationEventReceiver.lastLocation?.let {
                                uriBuilder.appendQueryParameter("lng", it.longitude.toString())
                            }
                            UserRepository.jwt?.let {
                                uriBuilder.appendQueryParameter("tkn", it)
                            }
                            val uri = uriBuilder.build()

                            // The back-arrow drawable is turned into a bitmap because the Custom
                            // Tabs close button takes a Bitmap.
                            ContextCompat.getDrawable(v.context, R.drawable.ic_back_arrow)!!
                                .bitmap.let { arrowBack ->
                                    val customTabsIntent =
                                        CustomTabsIntent.Builder()
                                            .setToolbarColor(Color.WHITE)
                                            .setCloseButtonIcon(arrowBack)
                                            .setShowTitle(true)
                                            .build()
                                    customTabsIntent.launchUrl(requireContext(), uri)
                                }
                        }
                       // Only the part of the tag before the first dot is compared, so "A.B" is
                       // checked as "A"; a tag with no dot is compared whole.
                       it.tag.substringBefore(".") == MenuTag.REPORT.raw -> {
                           val user = FirebaseAuth.getInstance().currentUser
                           // Without a phone number on the signed-in Firebase user, a dialog that
                           // cannot be cancelled offers to open AccountActivity instead of the
                           // report map.
                           if (!user.hasPhoneNumber)
                               AlertDialog.Builder(context!!)
                                   .setMessage(R.string.report_phone_number_alert_message)
                                   .setCancelable(false)
                                   .setNegativeButton(R.string.alert_negative_button) { dialog, _ -> dialog.dismiss() }
                                   .setPositiveButton(R.string.report_phone_number_alert_positive) { dialog, _ ->
                                       activity?.start(AccountActivity::class.java)
                                       dialog.dismiss()
                                   }
                                   .show()
                           else {
                               activity?.let { activity ->
                                   val bundle = Bundle().apply {
                                       // The report map receives the child's pin type uid and its
                                       // localized title.
                                       putString(PIN_TYPE_UID, it.typeUid)
                                       putString(PIN_TYPE_TITLE, it.titleLocale)
                                   }
                                   activity.start(ReportMapActivity::class.java, extras = bundle)
                               }
                           }
                        }
                        else -> activity?.let { activity ->
                            val bundle = Bundle()
                            // The categories are copied to an array because a Bundle stores a
                            // String array, not a RealmList.
                            bundle.putStringArray(EXTRA_PIN_CATEGORIES, it.categories.toTypedArray())
                            bundle.putString(EXTRA_TITLE, it.titleLocale)
                            activity.start(MapActivity::class.java, extras = bundle)
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the icon and label views once per holder, so rebinding only sets their content.
     */
    private class HomeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val menuImageView = view.findViewById<ElevationImageView>(R.id.menu_image_view)
        private val menuLabelTextView = view.findViewById<TextView>(R.id.menu_label_text_view)
        fun bind(menuItem: MenuItem) {
            menuImageView.setImage(menuItem.iconPath)
            menuLabelTextView.text = menuItem.iconLabelLocale
        }
    }

    /**
     * Works only when the card's layout params are ConstraintLayout params; otherwise it returns
     * silently. The bias places the card between its vertical constraints, with 0 at the top, 0.5
     * in the middle and 1 at the bottom.
     */
    fun setCardPosition(bias: Float) {
        val value =
            when (mCard?.layoutParams) {
                is ConstraintLayout.LayoutParams -> mCard?.layoutParams as ConstraintLayout.LayoutParams
                else -> return
            }
        value.verticalBias = bias
        // The params are assigned back so the view requests a new layout; changing the field alone
        // would not move the card.
        mCard!!.layoutParams = value
    }

    companion object {
        /**
         * The tag and index go into the arguments, where onCreate reads them.
         */
        fun newinstance(menuTag: String, index: Int) =
            HomeFragment().apply {
                arguments =
                    Bundle().apply {
                        putString(ARG_TAG, menuTag)
                        putInt(ARG_INDEX, index)
                    }
            }
    }
}

private const val ARG_TAG = "tag"
const val ARG_INDEX = "index"
const val ARG_POSITION = "position"
/**
 * Action that position senders broadcast; the intent must carry ARG_INDEX and ARG_POSITION for a
 * page to react.
 */
const val ACTION_POSITION = "HomeFragment.POSITION"
