/*
 * Shows the splash screen while Authenticator refreshes the stored token, then routes to
 * MainActivity or LoginActivity. Both result callbacks hold their action until at least 3000 ms
 * after the activity object was created. Until then they re-post themselves through a Handler.
 */
package com.velnelio.shelly.login

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.velnelio.shelly.MainActivity
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Authenticator
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.startCompat

class SplashActivity : AppCompatActivity(), Authenticator.Listener {
    private val TAG = "SPLASH_ACTIVITY"
    /**
     * This time is taken when the instance is constructed, and the 3000 ms minimum display is
     * measured from it.
     */
    private var startTime = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Authenticator.listener = this
        // The stored refresh token is passed only when the user is marked authenticated; otherwise
        // null is passed.
        Authenticator.refreshToken(UserRepository.refreshToken.takeIf { UserRepository.authenticated })
    }

    override fun finish() {
        super.finish()
        Authenticator.listener = null
    }

    override fun onAuthSuccess() {
        if (System.currentTimeMillis() < startTime + 3000) {
            // For example, a result arriving 1200 ms after startTime is re-posted with an 1800 ms
            // delay. When it runs again the check passes and navigation proceeds.
            Handler().postDelayed(this::onAuthSuccess, startTime + 3000 - System.currentTimeMillis())
            return
        }
        Authenticator.listener = null
        startCompat(MainActivity::class.java)
    }

    override fun onAuthFailure(message: String?) {
        if (System.currentTimeMillis() < startTime + 3000) {
            Handler().postDelayed(
                { onAuthFailure(message) },
                startTime + 3000 - System.currentTimeMillis()
            )
            return
        }
        Authenticator.listener = null
        // Even after a failed refresh, a user still marked authenticated continues to
        // MainActivity. Otherwise the session is logged out and LoginActivity opens with the
        // splash image as a shared view.
        if (UserRepository.authenticated) startCompat(MainActivity::class.java)
        else {
            Authenticator.logout(this)
            startCompat(
                LoginActivity::class.java, sharedViews = arrayOf<View?>(
                    findViewById<ImageView>(R.id.splash_image_view)
                )
            )
        }
    }
}
