/*
 * Lists the notifications stored in Realm that were created by users other than the current one,
 * newest first. Tapping a row opens the related pin, and a menu action marks every notification as
 * seen. The query runs once when the activity is built, and its live results feed a Realm-backed
 * adapter; the bind code and the click handler read those results through the same reversed order.
 * Seen state is each notification's visualized flag, which rows turn into a background colour.
 */
package com.velnelio.shelly.notifications

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.PIN_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.manager.PinIconsManager
import com.velnelio.shelly.models.ShellyNotification
import com.velnelio.shelly.pinDetail.PinDetailActivity
import com.velnelio.shelly.repositories.UserRepository
import com.vicpin.krealmextensions.createOrUpdate
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults

class NotificationListActivity : AppCompatActivity() {


    private val WEEK: Long = 7 * 24 * 60 * 60 * 1000

    /**
     * Runs at construction with the uid current at that moment, so a later change of user is not
     * reflected until the activity is recreated; the RealmResults stay live, which lets the
     * adapter follow later writes.
     */
    private var shellyNotifications = Realm.getDefaultInstance()
            .where(ShellyNotification::class.java)
            .notEqualTo("createdBy.userUid", UserRepository.currentUid)
            .findAll()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Passing true to the adapter turns on Realm's automatic updates, so changes to the
        // results refresh the rows.
        val notificationsAdapter = NotificationsAdapter(shellyNotifications)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = notificationsAdapter

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every visible row when the screen returns, for example from the pin detail
        // screen, so background colours match the current visualized flags.
        findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_notifications, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                // The Up arrow closes this screen and lets any exit transition run first.
                finishAfterTransition()
                true
            }

            R.id.action_check_all -> {
                // Opens a separate Realm reference just for this write; use closes it once the
                // transaction has committed or thrown.
                Realm.getDefaultInstance().use { it.executeTransaction(object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        // Only the filtered results are marked, so notifications created by the
                        // current user keep their flag.
                        shellyNotifications.forEach {
                            it.visualized = true
                            it.createOrUpdate()
                        }
                    }
                }) }

                // Repaints rows right away so the highlight disappears without waiting for a
                // change notification.
                findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    inner class NotificationsAdapter(shellyNotifications: RealmResults<ShellyNotification>): RealmRecyclerViewAdapter<ShellyNotification, NotificationViewHolder>(shellyNotifications, true) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
            val itemView = LayoutInflater.from(this@NotificationListActivity).inflate(R.layout.view_holder_notification, parent, false)
            itemView.setOnClickListener {
                onItemClickListener(it)
            }

            return NotificationViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
            // The list is shown newest first
            val shellyNotification = shellyNotifications.reversed()[position]

            shellyNotification?.let {
                holder.bind(shellyNotification)
            }
        }

        override fun getItemCount() = shellyNotifications.size

        private fun onItemClickListener(view: View) {
            // NO_POSITION comes back when the view is no longer tied to an adapter position, such
            // as while it is being removed, so such taps are ignored.
            val position = findViewById<RecyclerView>(R.id.recyclerView).getChildAdapterPosition(view)
            if (position != RecyclerView.NO_POSITION) {
                // Uses the same reversal as onBindViewHolder so the opened item matches the tapped
                // row.
                val shellyNotification = shellyNotifications.reversed()[position]

                shellyNotification?.let {
                    val openPinDetailIntent = Intent(this@NotificationListActivity, PinDetailActivity::class.java)
                    // The notification's uid is sent as the PIN_UID extra for PinDetailActivity.
                    openPinDetailIntent.putExtra(PIN_UID, it.uid)
                    startActivity(openPinDetailIntent)
                }
            }
        }
    }

    /**
     * Looks up a row's icon and title views once, when the holder is created, and fills them on
     * each bind.
     */
    class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        private val iconImageView = itemView.findViewById<ImageView>(R.id.iconImageView)
        private val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)

        fun bind(shellyNotification: ShellyNotification) {
            val icon = PinIconsManager.icon(itemView.context, shellyNotification.iconCode)

            // Both branches set a colour because a recycled view would otherwise keep the previous
            // row's background.
            if (shellyNotification.visualized) {
                itemView.setBackgroundColor(Color.WHITE)
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.shelly_notification_visualized_color))
            }

            iconImageView.setImageBitmap(icon)
            titleTextView.text = shellyNotification.title
        }
    }
}
