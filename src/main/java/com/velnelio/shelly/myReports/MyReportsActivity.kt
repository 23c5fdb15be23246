/*
 * Lists the current user's reported pins from the local Realm, newest first, and lets the user
 * open or delete each one. When the activity is created, it first purges reports whose active
 * period ended more than a week ago. It then hands the same live results to a Realm-aware adapter,
 * so local changes redraw the list by themselves. Tapping a row starts the detail screen with that
 * pin's uid. The delete button asks for confirmation, calls the remote delete service off the main
 * thread, and removes the local pin only when the server reports success.
 */
package com.velnelio.shelly.myReports

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velnelio.shelly.PIN_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.log
import com.velnelio.shelly.manager.PinIconsManager
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.pinDetail.PinDetailActivity
import com.velnelio.shelly.repositories.UserRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_my_reports.*

class MyReportsActivity : AppCompatActivity() {

    // One week in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000. The 1000L literal keeps the
    // product in Long arithmetic.
    private val WEEK = 1000L * 60 * 60 * 24 * 7

    // The query runs when the activity object is constructed, before onCreate, so it filters by
    // whatever currentUid holds at that moment. The results are live and sorted by createdBy.date
    // descending.
    private var reports = Realm.getDefaultInstance()
            .where(Pin::class.java)
            .equalTo("createdBy.userUid", UserRepository.currentUid)
            .sort("createdBy.date", Sort.DESCENDING)
            .findAll()

    private var adapter: MyNotificationsAdapter? = null
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_reports)

        setSupportActionBar(toolbar)

        // Remove reports whose active period ended more than a week ago
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
            // Reports with a null activeEnd are always kept. For example, an activeEnd eight days
            // before now gives a difference above WEEK, so that pin is deleted. Deleting requires
            // the surrounding transaction.
            reports.forEach { if (it.activeEnd != null)
                if (System.currentTimeMillis() - it.activeEnd!! > WEEK)
                    reports.deleteFromRealm(reports.indexOf(it)) }
        } }

        // The adapter receives the same live results that were just pruned, so purged rows never
        // appear.
        adapter = MyNotificationsAdapter(reports)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item maps to 0, which matches no id and falls through to the superclass.
        return when(item?.itemId ?: 0) {
            android.R.id.home -> {
                // Up closes this screen with its exit transition instead of navigating to a parent
                // activity.
                finishAfterTransition()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    class MyNotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconImageView = itemView.findViewById<ImageView>(R.id.iconImageView)
        private val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
        private val buttonDelete = itemView.findViewById<ImageButton>(R.id.buttonDelete)

        /**
         * Holds the subscription of the most recent delete request from this row and is replaced
         * on each confirmation.
         */
        var disposable: Disposable? = null

        fun bind(report: Pin) {
            itemView.apply {
                val context = itemView.context
                val type = report.type
                val icon = PinIconsManager.icon(context, type?.uid)
                val uid = report.uid

                iconImageView.setImageBitmap(icon)
                titleTextView.text = type?.displayName

                // The dialog cannot be cancelled, so it closes only through one of its two
                // buttons.
                buttonDelete.setOnClickListener {
                    AlertDialog
                            .Builder(itemView.context)
                            .setMessage(R.string.delete_report_dialog)
                            .setPositiveButton(R.string.delete_report_positive) { dialog, _ ->
                                disposable = Client.reportsService.deleteReport(uid)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe{ response, t ->
                                            response?.data?.let { success ->
                                                if (success)
                                                // Runs only when the server's data flag is true.
                                                // Deleting the pin by uid removes it from the live
                                                // results, which drops the row from the list. A null
                                                // response or null data does nothing locally and
                                                // shows no toast.
                                                Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
                                                    it.where(Pin::class.java)
                                                            .equalTo("uid", uid)
                                                            .findFirst()
                                                            ?.deleteFromRealm()
                                                } }
                                                else
                                                    Toast.makeText(itemView.context, R.string.delete_report_failure, Toast.LENGTH_LONG).show()
                                            }
                                            // Request errors are only logged; the user sees no
                                            // message for them.
                                            t?.apply {
                                                log(this)
                                            }
                                        }
                                // The dialog closes right away, without waiting for the request to
                                // finish.
                                dialog.dismiss()
                            }
                            .setNegativeButton(R.string.delete_report_negative) { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                }
            }
        }
    }

    // Inner so it can reach recyclerView and startActivity. Passing true makes it refresh
    // on every Realm change to the results.
    inner class MyNotificationsAdapter(reports: RealmResults<Pin>) : RealmRecyclerViewAdapter<Pin, MyReportsActivity.MyNotificationViewHolder>(reports, true) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyNotificationViewHolder {
            val layoutInflater = LayoutInflater.from(this@MyReportsActivity)

            val view = layoutInflater.inflate(R.layout.view_holder_my_report,
                    parent,
                    false)

            // The listener is set once per inflated view; the position is looked up at click time,
            // so recycled views still open the right pin.
            view.setOnClickListener { onItemClickListener(it) }
            return MyNotificationViewHolder(view)
        }

        override fun onBindViewHolder(holder: MyNotificationViewHolder, position: Int) {
            // A null entry at this position binds nothing, leaving the holder's previous content.
            reports[position]?.let {
                holder.bind(it)
            }
        }

        /**
         * Here reports means the activity's property, since the constructor parameter is not
         * stored as a property.
         */
        override fun getItemCount(): Int = reports.size

        private fun onItemClickListener(view: View) {
            // NO_POSITION comes back when the view has no current adapter position, for example
            // during a pending update; such clicks are ignored.
            val itemPosition = recyclerView.getChildAdapterPosition(view)
            if (itemPosition != RecyclerView.NO_POSITION) {
                reports[itemPosition]?.let {
                    val intent = Intent(this@MyReportsActivity, PinDetailActivity::class.java)
                    intent.putExtra(PIN_UID, it.uid)
                    startActivity(intent)
                }
            }
        }
    }
}
