/*
 * Sets up the app process once at launch: Firebase under a named app, Mapbox with its token,
 * notification channels, and a Realm default configuration at schema version 6 with a migration.
 * It installs the default EventBus from the generated index and registers itself, so Pin events
 * posted by LocationEventReceiver become notifications. It also copies each new JWT into the
 * geolocation tracking header. Activity lifecycle callbacks count created and resumed activities
 * and record the last resumed one, which the currentActivity extension exposes.
 */
package com.velnelio.shelly

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.mapbox.mapboxsdk.Mapbox
import com.velnelio.shelly.manager.ShellyNotificationManager
import com.velnelio.shelly.models.Pin
import com.velnelio.shelly.repositories.UserRepository
import com.dorbefen.locationmanager.adapter.TSConfig
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Shelly : Application(), Application.ActivityLifecycleCallbacks
{
    // Created minus destroyed activities.
    private var activityCounter = 0
    // Resumed minus paused activities.
    private var activityShowed = 0

    var appCurrentActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()

        // Initialised under an explicit name, so this is a named Firebase app rather than the
        // default one.
        FirebaseApp.initializeApp(
            this, FirebaseOptions.fromResource(this),
            "linking"
        )

        Mapbox.getInstance(this.applicationContext,
            getString(R.string.mapbox_access_token))

        ShellyNotificationManager.createNotificationChannels(this)
        registerActivityLifecycleCallbacks(this)

        Realm.init(this)
        // The schema version must match the last step handled in realmMigration.
        val config: RealmConfiguration = RealmConfiguration.Builder()
            .schemaVersion(6L)
            .migration(
                RealmMigration { realm, oldVersion, newVersion ->
                    realmMigration(realm, oldVersion, newVersion)
                }
            )
            .build()

        Realm.setDefaultConfiguration(config)

        // The default bus is built once with the index; this must run before any
        // EventBus.getDefault call, or the install fails.
        EventBus.builder().addIndex(ShellyEventBusIndex()).installDefaultEventBus()
        EventBus.getDefault().register(this@Shelly)

        UserRepository.setup(this@Shelly)
        // A null token leaves the tracking header as it is.
        UserRepository.jwtChangeCallback = {
            if (it != null) {
                TSConfig.getInstance(this)
                    .updateWithBuilder()
                    .setHeader("Authorization", "Bearer ${it}")
                    .commit()
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun notifyPin(pin: Pin) {
        Log.i("Shelly", "notifyPin: ${pin.uid}")
        ShellyNotificationManager.notifyPin(pin, this)
    }

    override fun onActivityPaused(activity: Activity?) {
        activityShowed--
    }

    override fun onActivityResumed(activity: Activity?) {
        // Set on each resume and not cleared on pause, so it can point to an activity that is no
        // longer in front.
        this.appCurrentActivity = activity
        activityShowed++
    }

    override fun onActivityDestroyed(activity: Activity?) {
        activityCounter--
    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity?) {
    }

    override fun onActivityStopped(activity: Activity?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        activityCounter++
    }

    // Steps are cumulative: a database at version 2 gets the url field and loses isOfficial, while
    // one at version 4 only loses isOfficial.
    private fun realmMigration(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        if (oldVersion < 3)
        //MenuItem add field;
            schema.get("MenuItem")?.apply {
                addField("url", String::class.java)
            }
        if (oldVersion < 6) {
            //remove isOfficial from Pin class
            schema.get("Pin")?.apply {
                if (hasField("isOfficial")) {
                    removeField("isOfficial")
                }
            }
        }
    }
}

/**
 * Null when the application context is not Shelly or the last resumed activity is not an
 * AppCompatActivity.
 */
val Context.currentActivity: AppCompatActivity?
    get() = (applicationContext as? Shelly)?.appCurrentActivity as? AppCompatActivity
