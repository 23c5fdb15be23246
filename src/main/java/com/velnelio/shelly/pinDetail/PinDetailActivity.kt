/*
 * Shows the detail screen for one pin whose uid arrives in the launching intent. onCreate reads
 * the intent extras and calls getPin, which fetches the pin on the io scheduler and delivers the
 * result on the main thread. On success the pin is stored, contentSetup wires the image viewer and
 * the tab buttons, and a stored notification with the same uid is marked visualized; on failure
 * the error is logged and the screen closes. The hasLinks, hasAttachments and hasContacts fields
 * are set once in contentSetup and later read by every tab click listener.
 */
package com.velnelio.shelly.pinDetail

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import com.velnelio.shelly.PIN_UID
import com.velnelio.shelly.R
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.setImage
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.models.PinCardFlags
import com.velnelio.shelly.models.ShellyNotification
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.UnifiedPin
import com.velnelio.shelly.views.RoundedImageButton
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Intent extra key; its value is compared with the PinCardFlags raw values in contentSetup to
 * choose which tab opens first.
 */
private const val PIN_FLAG = "pin_flag"

class PinDetailActivity : AppCompatActivity() {
    /**
     * Intent extra key; when true, the third tab shows contacts instead of attachments, and a
     * selected tab label turns dark blue instead of green.
     */
    private val ARG_TOURIST_MODE = "tourist_mode"
    private lateinit var pinUid: String
    /**
     * Keeps the pin request's subscription so that onDestroy can dispose it, which stops results
     * from reaching a destroyed activity.
     */
    private var disposable: Disposable? = null
    /**
     * Stays null until onGetPinSuccess stores the response data; contentSetup and the two button
     * setup methods do nothing with a pin while it is null.
     */
    private var unifiedPin: UnifiedPin? = null
    private var touristMode = false
    /**
     * Set in contentSetup and read by the tab listeners to decide which of the other enabled
     * labels to reset to gray.
     */
    private var hasLinks: Boolean = false
    private var hasAttachments: Boolean = false
    private var hasContacts: Boolean = false
    private var flag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_detail)

        // Without a uid there is nothing to load, so the activity closes at once and pinUid is
        // never assigned.
        val uid = intent.getStringExtra(PIN_UID)
        if (uid != null) {
            pinUid = uid
            touristMode = intent.getBooleanExtra(ARG_TOURIST_MODE, false)
            flag = intent.getStringExtra(PIN_FLAG)
            // Draw the content behind a transparent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            // Must run after pinUid is assigned, because getPin reads that lateinit field.
            getPin()
        } else finishAfterTransition()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    /**
     * The home item closes the screen with the shared-element transition; the call still falls
     * through to super, and its result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                ActivityCompat.finishAfterTransition(this)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun getPin() {
        // The indicator shown here is dismissed in onGetPinSuccess; on failure the activity
        // finishes instead.
        showLoading()
        // The request runs on the io scheduler and its results are delivered on the main thread,
        // so both handlers can touch views directly.
        disposable = Client.unifiedService.getPin(pinUid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGetPinSuccess, this::onGetPinFailure)
    }

    /**
     * Each tab listener replaces the fragment in fragmentContainer, colours its own label (dark
     * blue in tourist mode, green otherwise) and resets the other enabled labels to gray. Tabs
     * without content are shown light gray and disabled.
     */
    private fun contentSetup() {
        unifiedPin?.also { pin ->
            touristMode = intent.getBooleanExtra(ARG_TOURIST_MODE, false)
            findViewById<RoundedImageButton>(R.id.backArrow).setOnClickListener {
                finishAfterTransition()
            }
            findViewById<ImageView>(R.id.backgroundImageView).setOnClickListener {
                // The full-screen gallery lists the main image first and then the secondary images
                // in their order. If the pin has no images at all, a tap does nothing.
                val images: ArrayList<String> = ArrayList()
                pin.imageUrl?.let {
                    images.add(it)
                }
                pin.secondaryImages?.let {
                    for (item in it) {
                        images.add(item)
                    }
                }
                if (!images.isEmpty()) StfalconImageViewer.Builder<String>(this, images, object : ImageLoader<String> {
                            override fun loadImage(imageView: ImageView, image: String) {
                                imageView.setImage(image)
                            }
                        }).show()
            }

            // A null list and an empty list both count as no content; contacts only need to be
            // non-null.
            hasLinks = pin.links?.isNotEmpty() == true
            hasAttachments = pin.attachments?.isNotEmpty() == true
            hasContacts = pin.contacts != null

            // The third button is shared between two uses: in tourist mode it becomes the contacts
            // tab, otherwise the attachments tab.
            if (touristMode) setContactsButton(hasContacts)
            else setAttachmentsButton(hasAttachments)

            findViewById<ImageView>(R.id.backgroundImageView).setImage(pin.imageUrl)
            findViewById<Button>(R.id.infoButton).setOnClickListener {
                val infoFragment: InfoFragment = InfoFragment.newinstance(pin, touristMode)
                // commitAllowingStateLoss lets the swap go through even after the state has been
                // saved, for example when the click fires late from the network callback.
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, infoFragment).commitAllowingStateLoss()
                if (touristMode) {
                    findViewById<Button>(R.id.infoButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_blue_dark))
                } else {
                    findViewById<Button>(R.id.infoButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_green))
                }
                if (hasLinks) findViewById<Button>(R.id.linkButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                if (hasAttachments) findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
            }
            if (hasLinks) {
                findViewById<Button>(R.id.linkButton).setOnClickListener {
                    val linksFragment: LinksFragment = LinksFragment.newinstance(pin, touristMode)
                    supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, linksFragment).commitAllowingStateLoss()
                    if (touristMode) {
                        findViewById<Button>(R.id.linkButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_blue_dark))
                    } else {
                        findViewById<Button>(R.id.linkButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_green))
                    }
                    findViewById<Button>(R.id.infoButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                    if (hasAttachments) findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                }
            } else {
                findViewById<Button>(R.id.linkButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
                findViewById<Button>(R.id.linkButton).isEnabled = false
            }

            // The share tab is always greyed and disabled here, whatever the pin contains.
            findViewById<Button>(R.id.shareButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
            findViewById<Button>(R.id.shareButton).isEnabled = false

            // The opening tab is picked by the flag from the intent, and is the info tab when the pin
            // lacks the flagged content. performClick runs the listener set above, so this must
            // come after all listeners are attached. Tab colours then match a manual tap.
            if (flag == PinCardFlags.hasLinks.raw && hasLinks) {
                findViewById<Button>(R.id.linkButton).performClick()
            } else if (flag == PinCardFlags.hasAttachments.raw && hasAttachments) {
                findViewById<Button>(R.id.attachmentsButton).performClick()
            } else if (flag == PinCardFlags.hasContacts.raw && hasContacts) {
                // In tourist mode attachmentsButton carries the contacts listener set by
                // setContactsButton, so the contacts flag clicks that button.
                findViewById<Button>(R.id.attachmentsButton).performClick()
            } else {
                findViewById<Button>(R.id.infoButton).performClick()
            }
        }
    }

    /**
     * If the response has no data, the loading indicator is still dismissed, but no tab is wired
     * and no notification is touched.
     */
    private fun onGetPinSuccess(response: ShellyResponse<UnifiedPin>) {
        dismissLoading()
        response.data?.let { data ->
            unifiedPin = data
            contentSetup()

            // This is a Realm query through the krealm extensions. The first stored notification
            // with the pin's uid is flagged visualized and written back. If none is found, nothing
            // is written.
            val notification = ShellyNotification().queryFirst { equalTo("uid", data.uid) }
            if (notification != null) {
                notification.visualized = true
                notification.createOrUpdate()
            }
        }
    }

    /**
     * Every request failure is logged, reported to Crashlytics and then closes the screen, so no
     * empty detail page is left open.
     */
    private fun onGetPinFailure(throwable: Throwable) {
        Log.i("PIN_DETAIL", "PinDetail: " + throwable.localizedMessage, throwable)
        Crashlytics.logException(throwable)
        finishAfterTransition()
    }

    /**
     * Given false, the button is greyed and disabled. Given true while unifiedPin is null, no
     * listener is attached and the button stays enabled.
     */
    private fun setAttachmentsButton(hasAttachments: Boolean) {
        if (hasAttachments) {
            unifiedPin?.let { pin ->
                findViewById<Button>(R.id.attachmentsButton).setOnClickListener {
                    val attachmentsFragment: AttachmentsFragment = AttachmentsFragment.newinstance(pin, touristMode)
                    supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, attachmentsFragment).commitAllowingStateLoss()
                    if (touristMode) {
                        findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_blue_dark))
                    } else {
                        findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_green))
                    }
                    findViewById<Button>(R.id.infoButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                    if (hasLinks) findViewById<Button>(R.id.linkButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                }
            }
        } else {
            findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
            findViewById<Button>(R.id.attachmentsButton).isEnabled = false
        }
    }

    private fun setContactsButton(hasContacts: Boolean) {
        // The shared third button is relabelled as contacts before it is wired. When tapped, it
        // opens the same AttachmentsFragment and passes touristMode to it.
        findViewById<Button>(R.id.attachmentsButton).text = getString(R.string.contacts)
        if (hasContacts) {
            unifiedPin?.let { pin ->
                findViewById<Button>(R.id.attachmentsButton).setOnClickListener {
                    val attachmentsFragment: AttachmentsFragment = AttachmentsFragment.newinstance(pin, touristMode)
                    supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, attachmentsFragment).commitAllowingStateLoss()
                    if (touristMode) {
                        findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_blue_dark))
                    } else {
                        findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_green))
                    }
                    findViewById<Button>(R.id.infoButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                    if (hasLinks) findViewById<Button>(R.id.linkButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                }
            }
        } else {
            // With no contacts, the relabelled button stays visible but is greyed and disabled,
            // just like the attachments case.
            findViewById<Button>(R.id.attachmentsButton).setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
            findViewById<Button>(R.id.attachmentsButton).isEnabled = false
        }
    }

}
