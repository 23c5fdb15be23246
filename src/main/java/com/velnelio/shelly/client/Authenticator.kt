/*
 * Runs the sign-in chain. A Firebase sign-in yields a user, and that user's ID token is exchanged
 * with userIdentityService for a JWT and refresh token kept in UserRepository. The FCM instance id
 * is then handed to DeviceRepository, and the preferences are fetched and saved to Realm before
 * the listener hears onAuthSuccess. Failed steps log the error and report onAuthFailure, except
 * the FCM lookup and a failed server refresh. Firebase task listeners and the Rx results observed
 * on the main thread both run there, and every call shares the single listener and disposable
 * slot. logout tears down location tracking, the Firebase session, the preference files and the
 * Realm data.
 */
package com.velnelio.shelly.client

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.velnelio.shelly.SHARED_PREFERENCES_GEOFENCE
import com.velnelio.shelly.SHARED_PREFERENCES_GHOST_PIN_SHARED
import com.velnelio.shelly.SHARED_PREFERENCES_PINS
import com.velnelio.shelly.SHARED_PREF_TERMS_AND_PRIVACY
import com.velnelio.shelly.SHARED_TOURIST_FIRST_ACCESS
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.log
import com.velnelio.shelly.manager.ShellyNotificationManager
import com.velnelio.shelly.models.AuthData
import com.velnelio.shelly.models.AuthRequest
import com.velnelio.shelly.models.Preferences
import com.velnelio.shelly.models.RefreshRequest
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.repositories.DeviceRepository
import com.velnelio.shelly.repositories.UserRepository
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation
import com.vicpin.krealmextensions.count
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.executeTransaction

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Name of one of the preference files that logout empties.
 */
private const val SHELLY_KEYS = "SHELLY_KEYS"

object Authenticator {

    /**
     * Single receiver of the chain's outcome; setting it replaces any previous receiver, and while
     * it is null outcomes are dropped.
     */
    var listener: Listener? = null

    /**
     * Holds only the subscription of the most recent server request; each serverLogin,
     * serverRefresh or updatePreferences call replaces the reference.
     */
    private var disposable: Disposable? = null

    private var TAG = "AUTHENTICATOR_JWT"


    /**
     * Each Firebase entry point below ends in onAuthSuccess or onAuthFailure, so everything after
     * the Firebase sign-in is shared.
     */
    fun anonymousLogin() {
        FirebaseAuth.getInstance().signInAnonymously()
            .addOnSuccessListener { onAuthSuccess(it) }
            .addOnFailureListener { onAuthFailure(it) }
    }

    fun emailLogin(email: String, password: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { onAuthSuccess(it) }
            .addOnFailureListener { onAuthFailure(it) }
    }

    fun emailSignUp(email: String, password: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener { onAuthSuccess(it) }
            .addOnFailureListener { onAuthFailure(it) }
    }

    fun facebookLogin(facebookToken: String) {

        // The Facebook access token becomes a Firebase credential, so the server exchange still
        // uses a Firebase ID token.
        val credential = FacebookAuthProvider.getCredential(facebookToken)
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnSuccessListener { onAuthSuccess(it) }
            .addOnFailureListener { onAuthFailure(it) }
    }

    /**
     * With a refresh token the server is asked to renew directly; without one, a Firebase ID token
     * is taken from the current user and exchanged like a fresh login.
     */
    fun refreshToken(refreshToken: String? = null) {

        if (refreshToken != null) {
            serverRefresh(refreshToken)
        } else {
            val user = FirebaseAuth.getInstance().currentUser

            if (user == null) {
                // No signed-in Firebase user leaves nothing to exchange, so failure is reported
                // with a null message.
                listener?.onAuthFailure(null)
                return
            }

            retrieveFirebaseToken(user)
        }
    }

    /**
     * Stops location tracking and geofences, clears the cached audio map, signs out of Firebase,
     * empties six preference files and the whole Realm, then drops the JWT and device credentials.
     * Returns false when a java.lang.Error is raised on the way, and the steps after the failing
     * one are then skipped.
     */
    fun logout(context: Context): Boolean {
        var success = true
        try {
            val bgService = BackgroundGeolocation.getInstance(context.applicationContext, null)
            bgService.stop()
            bgService.removeGeofences()
            ShellyNotificationManager.clearAudioMap()
            FirebaseAuth.getInstance().signOut()
            val prefs = context.getSharedPreferences(SHELLY_KEYS, Context.MODE_PRIVATE)
            // apply() changes the in-memory values at once and writes to disk in the background,
            // so logout does not wait on storage.
            prefs.edit().clear().apply()
            val prefGeofence = context.getSharedPreferences(
                SHARED_PREFERENCES_GEOFENCE, Context.MODE_PRIVATE
            )
            prefGeofence.edit().clear().apply()
            val prefSharedPreferences: SharedPreferences? = context.getSharedPreferences(
                SHARED_PREFERENCES_PINS,
                Context.MODE_PRIVATE
            )
            prefSharedPreferences?.edit()?.clear()?.apply()
            val prefPinSharedPreferences: SharedPreferences? = context.getSharedPreferences(
                SHARED_PREFERENCES_GHOST_PIN_SHARED,
                Context.MODE_PRIVATE
            )
            prefPinSharedPreferences?.edit()?.clear()?.apply()
            val prefTermsAndPrivacy = context.getSharedPreferences(
                SHARED_PREF_TERMS_AND_PRIVACY,
                Context.MODE_PRIVATE
            )
            prefTermsAndPrivacy?.edit()?.clear()?.apply()
            val prefTouristFirstAccess = context.getSharedPreferences(
                SHARED_TOURIST_FIRST_ACCESS,
                Context.MODE_PRIVATE
            )
            prefTouristFirstAccess?.edit()?.clear()?.apply()
            // Deletes every Realm object, including the cached Preferences that
            // onPreferenceFetchFailure checks for.
            executeTransaction {
                it.deleteAll()
            }
            UserRepository.jwt = null
            DeviceRepository.clearDeviceCredentials()
        } catch (error: Error) {
            log(error)
            success = false
        }
        return success
    }

    private fun retrieveFirebaseToken(user: FirebaseUser) {
        // Shared by sign-in and the no-argument refreshToken path; success moves on to the server
        // exchange, failure to onFirebaseTokenFailure.
        user.getIdToken(false)
            .addOnSuccessListener { onFirebaseTokenSuccess(it) }
            .addOnFailureListener { onFirebaseTokenFailure(it) }
    }

    private fun serverLogin(firebaseToken: String) {

        Log.i(TAG, "Server Login")

        val request = AuthRequest(firebaseToken)

        // Network work runs on the io scheduler, and both callbacks run on the main thread, where
        // the listener and loading UI are touched.
        disposable =
            Client.userIdentityService.auth(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        onServerLoginSuccess(it)
                    },
                    {
                        onServerLoginFailure(it)

                    })

    }

    private fun serverRefresh(refreshToken: String) {

        Log.i(TAG, "Server Refresh")

        val request = RefreshRequest(refreshToken)

        disposable =
            Client.userIdentityService.refresh(request).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // A renewed token pair goes through the same success handling as a login,
                        // so the FCM lookup and preference fetch run again.
                        onServerLoginSuccess(it)
                    },
                    {
                        onServerRefreshFailure(it)

                    })

    }

    private fun updatePreferences() {
        disposable = Client.preferencesService.getPreferences().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onPreferenceFetchSuccess(it)
                },
                {
                    onPreferenceFetchFailure(it)
                }
            )
    }

    private fun onAuthSuccess(authResult: AuthResult) {
        val user = authResult.user
        retrieveFirebaseToken(user)
    }

    private fun onAuthFailure(exception: Exception) {
        dismissLoading()
        Log.e(TAG, "Auth Failure", exception)
        log(exception)
        listener?.onAuthFailure(exception.localizedMessage)
    }

    private fun onFirebaseTokenSuccess(tokenResult: GetTokenResult) {

        val firebaseToken = tokenResult.token

        // When Firebase yields no token string, the chain stops here without calling the listener.
        firebaseToken?.let {
            serverLogin(it)
        }


    }

    private fun onFirebaseTokenFailure(exception: Exception) {
        dismissLoading()
        Log.i(TAG, "Error retrieving firebase token.")
        log(exception)
        listener?.onAuthFailure(exception.localizedMessage)
    }

    private fun onServerLoginSuccess(response: ShellyResponse<AuthData>?) {
        Log.i(TAG, "Server login response received")

        // A null response counts as status 0 and fails; for example 204 proceeds, while 401
        // reports the server's message.
        if ((response?.statusCode ?: 0) !in 200..299) {
            dismissLoading()
            listener?.onAuthFailure(response?.message)
        } else {
            // Stored as received; either value becomes null if the response carries no data.
            UserRepository.jwt = response?.data?.token
            UserRepository.refreshToken = response?.data?.refreshToken

            // The FCM lookup runs alongside the preference fetch and does not decide the outcome;
            // only the updatePreferences callbacks lead to onAuthSuccess.
            FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener { onFcmTokenSuccess(it) }
                .addOnFailureListener { onFcmTokenFailure(it) }

            updatePreferences()
        }
    }

    private fun onServerLoginFailure(throwable: Throwable) {
        dismissLoading()
        Log.i(TAG, throwable.localizedMessage)
        log(throwable)
        listener?.onAuthFailure(throwable.localizedMessage)
    }

    /**
     * A failed refresh is not reported; it retries through refreshToken() with no argument, which
     * exchanges the current Firebase user's ID token or fails when no user is signed in.
     */
    private fun onServerRefreshFailure(throwable: Throwable) {
        dismissLoading()
        Log.i(TAG, throwable.localizedMessage)
        log(throwable)
        refreshToken()
    }

    private fun onPreferenceFetchSuccess(response: ShellyResponse<Preferences>) {
        Log.i(TAG, "Preference fetch success")
        if ((response.statusCode) !in 200..299) {
            dismissLoading()
            listener?.onAuthFailure(response.message)
        } else {
            // Saves the fetched Preferences to Realm, where onPreferenceFetchFailure later looks
            // for a cached copy.
            response.data?.createOrUpdate()
            listener?.onAuthSuccess()
        }
    }

    private fun onPreferenceFetchFailure(throwable: Throwable) {
        Log.i(TAG, throwable.localizedMessage)
        log(throwable)

        // A Preferences row already in Realm lets sign-in count as successful even though this
        // fetch failed.
        if (Preferences().count() > 0) {
            listener?.onAuthSuccess()
        } else {
            dismissLoading()
        }
        listener?.onAuthFailure(throwable.localizedMessage)
    }

    private fun onFcmTokenSuccess(result: InstanceIdResult) {
        // Passes both the FCM token and the instance id to DeviceRepository.
        DeviceRepository.update(result.token, result.id)
    }

    private fun onFcmTokenFailure(exception: Exception) {
        Log.i(TAG, "Error retrieving fcmToken.")
        log(exception)
    }

    /**
     * Outcome callbacks; the message may be null, as when no Firebase user is signed in or the
     * server sends none.
     */
    interface Listener {
        fun onAuthSuccess()
        fun onAuthFailure(message: String?)
    }
}
