/*
 * Keeps the signed-in session's JWT and refresh token in private shared preferences and reads the
 * user's claims out of the JWT payload. setup must run before any other member, since the
 * preferences handle is lateinit. The JWT is cached in memory, written synchronously on every set
 * and reported to jwtChangeCallback. currentUid, authenticated and jwtExpiration decode the token
 * again through jwtBody on each access.
 */
package com.velnelio.shelly.repositories

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.velnelio.shelly.client.Client

object UserRepository {
    private lateinit var sharedPref : SharedPreferences

    private var _jwt : String? = null
    /**
     * Reads fall back to preferences only while the cache is null, so a cleared token is looked up
     * in storage again on each read.
     */
    var jwt : String?
        get () {
            if (_jwt == null) {
                _jwt = sharedPref.getString(KEY_JWT, null)
            }
            return _jwt
        }
        set(value) {
            sharedPref.edit().apply {
                if (value != null) putString(KEY_JWT, value)
                else remove(KEY_JWT)
                // commit writes synchronously, so the stored value is saved before the cache
                // changes and the callback fires.
                commit()
            }
            _jwt = value
            jwtChangeCallback?.invoke(value)
        }
    var refreshToken : String?
        get () = sharedPref.getString(KEY_REFRESH, null)
        set(value) {
            sharedPref.edit().apply {
                if (value != null) putString(KEY_REFRESH, value)
                else remove(KEY_REFRESH)
                commit()
            }
        }
    val currentUid : String? get() = jwtBody?.uid
    /**
     * False when there is no token or no readable payload, because a null isExpired does not equal
     * false.
     */
    val authenticated : Boolean
        get() = jwtBody?.isExpired == false

    /**
     * With no readable payload this returns the current time in seconds, so the session reads as
     * expiring now.
     */
    val jwtExpiration : Long
        get() = jwtBody?.exp ?: (System.currentTimeMillis() / 1000)

    data class JwtBody(val uid: String?, val iss: String?, val iat: Long?, val exp: Long?) {
        val isExpired : Boolean
            get () {
                val now = System.currentTimeMillis()
                // exp and iat are in seconds while now is in milliseconds; exp = 1700 becomes
                // 1,700,000 ms and counts as expired once the clock passes it.
                val notExpired = (exp == null || exp * 1000 > now)
                val issuedBeforeNow = (iat == null || iat * 1000 < now)
                return !notExpired || !issuedBeforeNow
            }
    }

    var jwtChangeCallback : ((jwt: String?) -> Unit)? = null

    /**
     * Decodes the second dot-separated segment with URL-safe Base64 and parses it as JSON into
     * JwtBody; a token with no dot yields null.
     */
    private val jwtBody : JwtBody? get() {
        return jwt
            ?.split('.')
            ?.takeIf { it.size > 1 }
            ?.let {
                String(Base64.decode(it[1], Base64.URL_SAFE), Charsets.UTF_8)
            }
            ?.let {parsed ->
                Client.moshi.adapter(JwtBody::class.java).fromJson(parsed)
            }
    }

    fun setup(context: Context) {
        sharedPref = context.getSharedPreferences(
            SHELLY_KEYS, Context.MODE_PRIVATE)
        _jwt = sharedPref.getString(KEY_JWT, null)
    }

    private const val KEY_JWT = "SHELLY_JWT"
    private const val KEY_REFRESH = "SHELLY_REFRESH_TOKEN"
    private const val SHELLY_KEYS = "SHELLY_KEYS"
}
