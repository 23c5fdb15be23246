/*
 * Hosts the home screen: a ViewPager whose pages come from the single MenuResponse row stored in
 * Realm, and a drawer of account and feature screens. A Realm change listener on that row
 * refreshes the pager whenever a new menu is saved. onStart first routes a first-time user to
 * onboarding, then asks for location services, and only then runs setup. setup requests the
 * location permissions, configures background tracking so positions are posted to the tracking
 * endpoint and headless events go to LocationEventReceiver, and fetches one current position to
 * decide whether the menu must be fetched again. A tapped pin notification is handled once, in
 * onCreate.
 */
package com.velnelio.shelly

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.firebase.auth.FirebaseAuth
import com.tbruyelle.rxpermissions2.RxPermissions
import com.velnelio.shelly.account.AccountActivity
import com.velnelio.shelly.client.Authenticator
import com.velnelio.shelly.home.ACTION_POSITION
import com.velnelio.shelly.home.HomeFragment
import com.velnelio.shelly.login.LoginActivity
import com.velnelio.shelly.manager.PinIconsManager
import com.velnelio.shelly.manager.ShellyNotificationManager
import com.velnelio.shelly.models.MenuResponse
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.myReports.MyReportsActivity
import com.velnelio.shelly.notifications.NotificationListActivity
import com.velnelio.shelly.onboarding.FirstAccessActivity
import com.velnelio.shelly.pinDetail.PinDetailActivity
import com.velnelio.shelly.preferences.PreferencesActivity
import com.velnelio.shelly.repositories.HomeRepository
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.termsAndConditions.HIDE_CHECK_BUTTONS
import com.velnelio.shelly.termsAndConditions.TermsAndConditionsActivity
import com.velnelio.shelly.touristmode.TouristModeActivity
import com.velnelio.shelly.wallet.WalletActivity
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.dorbefen.locationmanager.adapter.TSConfig
import com.dorbefen.locationmanager.adapter.callback.TSCallback
import com.dorbefen.locationmanager.adapter.callback.TSEmailLogCallback
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback
import com.dorbefen.locationmanager.location.TSCurrentPositionRequest
import com.dorbefen.locationmanager.location.TSLocation
import com.vicpin.krealmextensions.hasPrimaryKey
import com.vicpin.krealmextensions.initPk
import com.vicpin.krealmextensions.isAutoIncrementPK
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.transactionManaged

import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.realm.RealmChangeListener

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONObject

const val EXTRA_ONBOARDING = "com.velnelio.shelly.EXTRA.ONBOARDING"

class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {
    /**
     * Created before onCreate assigns mMenuResponse; getCount catches the resulting failure and
     * returns 0 until the menu exists.
     */
    private val mPagerAdapter = HomePagerAdapter(supportFragmentManager)
    private var mDisposable: Disposable? = null
    /**
     * Primary key of the single stored menu row.
     */
    private val id = 0

    private lateinit var mMenuResponse: MenuResponse

    /****************************************************************************
     * Activity LifeCycle
     ***************************************************************************/

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        supportActionBar?.title = ""
        buttonQr.setOnClickListener { toast("Coming soon!") }

        // Header Avatar
        val headerImageView = findViewById<ImageView>(R.id.button_header_avatar)
        val photoUrl = FirebaseAuth.getInstance().currentUser?.photoUrl?.toString()
        headerImageView.setImage(photoUrl, R.drawable.ic_avatar_placeholder)

        // Debug actions, only for development builds
        if (BuildConfig.FLAVOR == "development") {
            buttonHome.setOnClickListener {
                val emailLogCallback = object : TSEmailLogCallback {
                    override fun onSuccess() {
                        toast("email success")
                    }

                    override fun onFailure(error: String?) {
                        toast("email error: $error")
                    }

                }
                // Each toast line shows the pin's uid, its checkCode and its number of directions.
                val ghostPins: List<Pin> = Pin().queryAll().filter { pin ->
                    val directions = pin.directions
                    pin.isGhost() && directions != null && directions.isNotEmpty()
                }
                val text = ghostPins.joinToString(separator = "\n") { pin ->
                    "${pin.uid} - ${pin.checkCode} (${pin.directions?.size})"
                }
                toast(text, Toast.LENGTH_LONG)
                BackgroundGeolocation.getInstance(applicationContext, intent).emailLog("debug@mail.example", this, emailLogCallback)
            }
        }

        // MenuResponse
        mMenuResponse = Realm.getDefaultInstance().where(MenuResponse::class.java)
            .equalTo("id", id)
            .findFirst() ?: MenuResponse().let { model ->
            val realm = Realm.getDefaultInstance()
            // No row with this id: a new model is copied into Realm so that a managed object,
            // which can carry a change listener, is kept. Realm's copyToRealmOrUpdate is used when
            // the model has a primary key, after initPk fills an auto-increment key.
            var managed: MenuResponse? = null
            realm.transactionManaged {
                if (model.isAutoIncrementPK()) model.initPk(realm)
                managed = if (model.hasPrimaryKey(it)) it.copyToRealmOrUpdate(model)
                else it.copyToRealm(model)
            }
            // Set inside the transaction block; the !! throws if the block did not assign it.
            managed!!
        }
        // Every change to the stored menu reaches onNewMenu, which reloads the pager pages.
        mMenuResponse.addChangeListener(RealmChangeListener<MenuResponse> { onNewMenu(it) })

        // ViewPager
        findViewById<ViewPager>(R.id.home_viewpager).adapter = mPagerAdapter
        findViewById<ViewPager>(R.id.home_viewpager).addOnPageChangeListener(this)

        PinIconsManager.enableSync(this)

        // Drawer
        findViewById<ConstraintLayout>(R.id.drawer_header_layout).setOnClickListener { startCompat(AccountActivity::class.java) }
        buttonPreferences.setOnClickListener { startCompat(PreferencesActivity::class.java) }
        buttonMyReports.setOnClickListener { startCompat(MyReportsActivity::class.java) }
        buttonWallet.setOnClickListener { startCompat(WalletActivity::class.java) }
        buttonTermsAndPrivacy.setOnClickListener {
            val intent = Intent(this, TermsAndConditionsActivity::class.java)
            intent.putExtra(HIDE_CHECK_BUTTONS, true)
            startActivity(intent)
        }
        buttonLogout.setOnClickListener { onLogoutClick(it) }
        buttonTemple.setOnClickListener { startCompat(TouristModeActivity::class.java) }

        // Disabled drawer entries
        buttonMyReservations.isEnabled = false
        buttonMyReservations.setTextColor(Color.LTGRAY)

        buttonMyCoupon.isEnabled = false
        buttonMyCoupon.setTextColor(Color.LTGRAY)

        buttonFollowedShops.isEnabled = false
        buttonFollowedShops.setTextColor(Color.LTGRAY)

        buttonFaq.isEnabled = false
        buttonFaq.setTextColor(Color.LTGRAY)

        // Runs only in onCreate, so a notification tap is handled once per activity creation.
        handleNotificationTap()
    }

    override fun onStart() {
        super.onStart()

        // Branches are checked in order: onboarding comes first, and setup runs only when GPS is
        // on. Returning from the location settings screen calls onStart again, which repeats the
        // check.
        when {
            intent != null && intent.getBooleanExtra(EXTRA_ONBOARDING, false) -> {
                start(FirstAccessActivity::class.java, false)
                // Clearing the intent keeps onboarding from starting again on the next onStart.
                intent = null
            }
            !isGPSEnabled() -> AlertDialog.Builder(this)
                .setMessage(getString(R.string.gps_alert_message))
                .setPositiveButton(R.string.gps_alert_positive) { _, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                }
                .setNeutralButton(R.string.gps_alert_logout) { dialog, _ ->
                    Authenticator.logout(this)
                    startCompat(LoginActivity::class.java, true)
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.gps_alert_negative) { _, _ ->
                    finishAfterTransition()
                }
                .setCancelable(false)
                .show()
            else -> setup()
        }
    }

    override fun finish() {
        // The listener is removed here so the stored menu no longer calls back into a finished
        // activity.
        mMenuResponse.removeAllChangeListeners()
        super.finish()
    }

    private fun setup() {
        checkLocation()

        // Drawer
        FirebaseAuth.getInstance().currentUser?.run {
            // A blank or missing display name shows the anonymous placeholder.
            if (displayName.isNullOrBlank()) findViewById<TextView>(R.id.drawer_header_text_view).text = getString(R.string.account_anonymous_placeholder)
            else findViewById<TextView>(R.id.drawer_header_text_view).text = displayName
        }
    }

    /****************************************************************************
     * Toolbar
     ***************************************************************************/

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
                true
            }
            R.id.action_notifications -> {
                start(NotificationListActivity::class.java)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun handleNotificationTap() {
        // PIN_UID is set on the intent that a pin notification opens; without it nothing happens.
        val itemId = intent.getStringExtra(PIN_UID)
        if (itemId.isNullOrBlank()) return

        val pin = Realm.getDefaultInstance().where(Pin::class.java).equalTo("uid", itemId).findFirst()
        // A pin that is missing from Realm or expired only shows a dialog. A ghost pin opens the
        // wallet, and any other pin opens its detail screen.
        if (pin == null || pin.isExpired()) AlertDialog.Builder(this)
            .setMessage(R.string.expired_pin)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
        else if (pin.isGhost()) {
            val intent = Intent(this, WalletActivity::class.java)
            intent.putExtra(PIN_UID, pin.uid)
            // The action includes the uid, so intents for different pins are not equal.
            intent.action = "PIN:${pin.uid}"
            startActivity(intent)
        } else {
            val intent = Intent(this, PinDetailActivity::class.java)
            intent.putExtra(PIN_UID, pin.uid)
            intent.action = "PIN:${pin.uid}"
            startActivity(intent)
        }
    }

    /****************************************************************************
     * Location
     ***************************************************************************/

    private fun checkLocation() {
        // RxPermissions emits true only when both location permissions are granted; the Disposable
        // is kept in mDisposable.
        mDisposable = RxPermissions(this)
            .request(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .subscribe { granted ->
                if (granted) {
                    setupForegroundCallback()
                    updateCurrentLocation()
                } else Log.i("MAIN_ACTIVITY", "UNKNOWN_ERROR")
            }
    }

    private fun testGhostPin() {
        var delay = 5_000L
        Pin().queryAll().filter { it.isGhost() }.forEach { pin ->
            Handler().postDelayed({ ShellyNotificationManager.notifyPin(pin, this) }, delay)
            delay += 4_000
        }

        delay = 7_000L
        Pin().queryAll().filter { it.isGhost() }.forEach { pin ->
            Handler().postDelayed({ ShellyNotificationManager.notifyPin(pin, this) }, delay)
            delay += 4_000
        }
    }

    private fun isGPSEnabled(): Boolean {
        return when {
            // API 28 and later ask LocationManager directly. Older versions read LOCATION_MODE,
            // and a missing value counts as off.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> (getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
            else -> Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    private fun onNewMenu(menu: MenuResponse) {
        // The row may have been deleted, so the pager reloads only for a valid object.
        if (menu.isValid) mPagerAdapter.notifyDataSetChanged()
    }

    /****************************************************************************
     * Pager Listener
     ***************************************************************************/

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Two broadcasts report how visible each page is. Example: position 2 and offset 0.25 send
        // index 2 with 0.75 and index 3 with 0.25.
        sendBroadcast(Intent(ACTION_POSITION).apply {
            putExtra("index", position)
            putExtra("position", 1 - positionOffset)
        })

        sendBroadcast(Intent(ACTION_POSITION).apply {
            putExtra("index", position + 1)
            putExtra("position", positionOffset)
        })
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {}

    /****************************************************************************
     * Drawer Listener
     ***************************************************************************/

    private fun onLogoutClick(view: View) {
        // Logout happens only after the positive button is pressed; cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.account_logout_alert_title))
            .setMessage(getString(R.string.account_logout_alert_message))
            .setPositiveButton(getString(R.string.account_logout_alert_positive)) { _, _ ->
                Authenticator.logout(this)
                startCompat(LoginActivity::class.java, true)
            }
            .setNegativeButton(getString(R.string.shelly_cancel), null)
            .show()
    }

    /****************************************************************************
     * BG Geolocation
     ***************************************************************************/

    private fun setupForegroundCallback() {
        val bgGeo = BackgroundGeolocation.getInstance(applicationContext, intent)
        val config = TSConfig.getInstance(applicationContext)

        // The headless job service name points the library at LocationEventReceiver, so events
        // reach onHeadlessTask even after the app is closed; stopOnTerminate false and startOnBoot
        // true keep tracking alive. With autoSync and a threshold of 0, each position is posted
        // using the JSON template plus the params. The Authorization header holds the current JWT,
        // and Shelly's jwtChangeCallback replaces it later.
        config.updateWithBuilder()
            .setDebug(false)
            .setLogLevel(5)
            .setDesiredAccuracy(100)
            .setDistanceFilter(10f)
            .setDisableElasticity(false)
            .setElasticityMultiplier(1f)
            .setGeofenceProximityRadius(1000L)
            .setStopAfterElapsedMinutes(0)
            .setDesiredOdometerAccuracy(100f)
            .setUseSignificantChangesOnly(false)
            .setLocationUpdateInterval(1000L)
            .setFastestLocationUpdateInterval(0L)
            .setDeferTime(0L)
            .setStopTimeout(1L)
            .setBatchSync(false)
            .setMaxRecordsToPersist(1)
            .setStopOnTerminate(false)
            .setStartOnBoot(true)
            .setHeartbeatInterval(60)
            .setEnableHeadless(true)
            .setForegroundService(true)
            .setHeadlessJobService("${this.javaClass.`package`.name}.LocationEventReceiver")
            .setForceReloadOnMotionChange(false)
            .setForceReloadOnLocationChange(false)
            .setForceReloadOnGeofence(false)
            .setForceReloadOnHeartbeat(false)
            .setForceReloadOnSchedule(false)
            .setForceReloadOnBoot(false)
            .setAutoSync(true)
            .setAutoSyncThreshold(0)
            .setUrl(System.getProperty("shelly.tracking.url", "https://api.app.example/v2/pts/tracking/position"))
            .setHeader("Authorization", "Bearer ${UserRepository.jwt}")
            .setHttpRootProperty(".")
            .setLocationTemplate("""{"lat":<%= latitude %>,"lng":<%= longitude %>,"altitude":<%= altitude %>,"speed":<%= speed %>}""")
            .setParams(JSONObject().apply {
                // These params are sent with every synced position.
                putOpt("uid", UserRepository.currentUid)
                putOpt("os", "android")
                putOpt("source", "dorbefen")
                putOpt("brand", Build.MANUFACTURER)
                putOpt("model", Build.MODEL)
                putOpt("appVersion", BuildConfig.VERSION_NAME)
            })
            .setNotification(TSConfig.Notification().apply {
                setSmallIcon("drawable/ic_shelly_notification")
                setPriority(0)
            })
            .commit()

        // Foreground positions take the same path as headless ones.
        bgGeo.onLocation(object : TSLocationCallback {
            override fun onLocation(location: TSLocation) {
                Log.i("BACKGROUND_LOCATION_M", "[location] " + location.toJson());
                LocationEventReceiver.onLocationUpdate(location)
            }

            override fun onError(errorCode: Int) {
                Log.i("BACKGROUND_LOCATION_M", "[location] ERROR: $errorCode")
                Throwable("Background Location error: $errorCode").log()
            }
        })

        bgGeo.ready(object : TSCallback {
            override fun onSuccess() {
                Log.i("BACKGROUND_LOCATION", "[ready] success")
                // start is called only when tracking is not already enabled, so repeated setup
                // does not restart it.
                if (!config.enabled) {
                    bgGeo.start()
                }
            }

            override fun onFailure(error: String?) {
                Log.i("BACKGROUND_LOCATION", "[ready] FAILURE: $error")
            }
        })
    }

    private fun updateCurrentLocation() {
        // Accepts a cached position up to 10 seconds old and needs only one sample.
        val request = TSCurrentPositionRequest.Builder(this)
            .setSamples(1)
            .setMaximumAge(10 * 1000L)
            .setCallback(object : TSLocationCallback {
                override fun onError(error: Int) {
                    Exception("TSCurrentPositionRequest error: $error").log()
                }

                override fun onLocation(location: TSLocation) {
                    Log.i("BACKGROUND_LOCATION_U", "[location] " + location.toJson());
                    // Skips the check if the stored menu row is no longer valid.
                    if (!mMenuResponse.isValid) return
                    else {
                        // Fetch a new menu unless the position is still inside the current menu's area
                        val center = mMenuResponse.center?.location
                        // Example: radius 500 and a distance of 620 fetch a new menu; a distance
                        // of 480 keeps the current one. A menu without a center always triggers a
                        // fetch.
                        if (center == null || center.distanceTo(location.location) >= mMenuResponse.radius)
                            HomeRepository.menuFetch(location.location.latitude, location.location.longitude)
                    }
                }
            })
            .build()

        BackgroundGeolocation.getInstance(applicationContext, intent).getCurrentPosition(request)
    }

    /****************************************************************************
     * Pager Adapter
     ***************************************************************************/

    private inner class HomePagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            // Each page's tag comes from the menu entry at the same position.
            val tag = mMenuResponse.menu[position].tag
            return HomeFragment.newinstance(tag, position)
        }

        override fun getCount(): Int = try {
            mMenuResponse.menu.size
        } catch (throwable: Throwable) {
            throwable.log()
            0
        }
    }
}
