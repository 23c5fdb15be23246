/*
 * Collects an email, a password and a repeated password, checks them locally, and only when all
 * three pass shows a loading indicator and hands the pair to Authenticator.emailSignUp. The
 * activity registers itself as the Authenticator listener in onResume and clears it in onPause, so
 * sign-up results reach onAuthSuccess or onAuthFailure only while it is in the foreground. Success
 * opens MainActivity with the onboarding extra set to true; failure hides the loader and toasts
 * the message.
 */
package com.velnelio.shelly.login

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.velnelio.shelly.EXTRA_ONBOARDING
import com.velnelio.shelly.MainActivity
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Authenticator
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.isValidEmail
import com.velnelio.shelly.isValidPassword
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.startCompat
import com.velnelio.shelly.toast

class SignUpActivity : AppCompatActivity(), Authenticator.Listener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        setSupportActionBar(findViewById(R.id.sign_up_toolbar))
        val signUpButton = findViewById<Button>(R.id.sign_up_button)
        signUpButton.setOnClickListener(this::onSignUpButtonClick)
    }

    override fun onResume() {
        super.onResume()
        // The listener is set again on each resume because onPause clears it; dismissLoading also
        // hides any indicator still showing from before the pause.
        Authenticator.listener = this
        dismissLoading()
        // A user who is already authenticated skips the form and goes straight to MainActivity.
        if (UserRepository.authenticated) startCompat(MainActivity::class.java, true)
    }

    override fun onPause() {
        super.onPause()
        Authenticator.listener = null
    }

    private fun onSignUpButtonClick(view: View) {
        // Errors from the previous attempt are turned off first, so only the current attempt's
        // failure is shown.
        findViewById<TextInputLayout>(R.id.email_input_layout).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.password_input_layout).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.repeat_password_input_layout).isErrorEnabled = false
        val email = findViewById<TextInputEditText>(R.id.email_edit_text).text.toString()
        val password = findViewById<TextInputEditText>(R.id.password_edit_text).text.toString()
        val repeatPassword = findViewById<TextInputEditText>(R.id.repeat_password_edit_text)
            .text.toString()
        // The checks run in order and stop at the first failure, so only one field shows an error
        // at a time. An invalid email hides any password problem, and the mismatch check runs only
        // when the first password is valid. Sign-up starts only when every check passes.
        when {
            !email.isValidEmail -> {
                findViewById<TextInputLayout>(R.id.email_input_layout)
                    .error = getString(R.string.email_not_valid)
            }
            !password.isValidPassword -> {
                findViewById<TextInputLayout>(R.id.password_input_layout)
                    .error = getString(R.string.password_not_valid)
            }
            password != repeatPassword -> {
                findViewById<TextInputLayout>(R.id.repeat_password_input_layout)
                    .error = getString(R.string.password_mismatch_error)
            }
            else -> {
                showLoading()
                Authenticator.emailSignUp(email, password)
            }
        }
    }

    override fun onAuthSuccess() {
        dismissLoading()
        // The listener is cleared before navigating, so no further Authenticator callback reaches
        // this activity.
        Authenticator.listener = null
        val bundle = Bundle()
        bundle.putBoolean(EXTRA_ONBOARDING, true)
        startCompat(MainActivity::class.java, true, extras = bundle)
    }

    override fun onAuthFailure(message: String?) {
        // The loader shown when sign-up started is hidden on failure too, which leaves the form
        // open for another attempt.
        dismissLoading()
        toast(message)
    }
}
