/*
 * Runs the login screen, which offers email and password, anonymous and Facebook sign-in, plus
 * sign-up and password recovery. Each sign-in or sign-up action first checks the terms flag kept
 * in shared preferences. If that flag is unset, the action opens the terms screen for a result,
 * and onActivityResult resumes the action once that screen answers TERMS_ACCEPTED. Results arrive
 * through the Authenticator.Listener and FacebookListener callbacks. The activity registers itself
 * as Authenticator.listener in onResume and clears it before moving to another screen, while two
 * flags carry the loading state across those trips so onResume can restore the spinner.
 */
package com.velnelio.shelly.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.google.firebase.auth.FirebaseAuth
import com.velnelio.shelly.ANONYMOUS_LOGIN
import com.velnelio.shelly.EMAIL_LOGIN
import com.velnelio.shelly.EXTRA_ONBOARDING
import com.velnelio.shelly.FACEBOOK_LOGIN
import com.velnelio.shelly.MainActivity
import com.velnelio.shelly.R
import com.velnelio.shelly.SHARED_PREF_TERMS_AND_PRIVACY
import com.velnelio.shelly.SIGN_UP
import com.velnelio.shelly.TERMS_ACCEPTED
import com.velnelio.shelly.TERMS_AND_PRIVACY
import com.velnelio.shelly.TERMS_BUTTON
import com.velnelio.shelly.client.Authenticator
import com.velnelio.shelly.client.FacebookAuthenticator
import com.velnelio.shelly.client.FacebookListener
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.isValidEmail
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.showError
import com.velnelio.shelly.showLoading
import com.velnelio.shelly.startCompat
import com.velnelio.shelly.termsAndConditions.TermsAndConditionsActivity
import kotlinx.android.synthetic.main.activity_login.*

const val SHOW_LOADING = "SHOW_LOADING"
/**
 * Boolean extra read in onCreate, defaulting to true; when false, a successful login finishes this
 * activity with RESULT_OK instead of opening MainActivity, and onResume skips its redirect for
 * users already signed in.
 */
const val EXTRA_LAUNCH_HOME = "com.velnelio.shelly.login.EXTRA.LAUNCH_HOME"

class LoginActivity :
    AppCompatActivity(),
    Authenticator.Listener,
    FacebookListener {

    val TAG = "LOGIN_ACTIVITY"

    private lateinit var mCallbackManager: CallbackManager

    private lateinit var mFacebookAuthenticator: FacebookAuthenticator

    /**
     * Copied from EXTRA_LAUNCH_HOME in onCreate and read by onResume and onAuthSuccess.
     */
    private var launchHome = true

    /**
     * Written in onActivityResult, which runs before onResume, so the spinner state chosen there
     * is applied when the activity becomes visible again.
     */
    private var showLoading = false

    /**
     * Kept apart from showLoading because Facebook sign-in may start another screen, and only
     * onFacebookAuthFailure resets this flag.
     */
    private var showFacebookLoading = false

    /**
     * Reread in onResume as well as onCreate, so an acceptance saved by the terms screen is seen
     * as soon as the user returns.
     */
    private var termsAccepted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        Log.i("FACEBOOK KEY: ", FacebookSdk.getApplicationSignature(this));

        termsAccepted = getSharedPreferences(SHARED_PREF_TERMS_AND_PRIVACY, Context.MODE_PRIVATE).getBoolean(
            TERMS_AND_PRIVACY, false)

        setSupportActionBar(toolbar)

        mCallbackManager = CallbackManager.Factory.create()

        mFacebookAuthenticator = FacebookAuthenticator(this)

        login_button.setOnClickListener { onLoginButtonClick(it) }
        sign_up_button.setOnClickListener { onSignUpButtonClick(it) }
        anonymous_login_button.setOnClickListener { onAnonymousLoginClick(it) }
        facebook_login_button.setOnClickListener { onFacebookLoginClick(it) }
        btnPrivacy.setOnClickListener { launchTermsAndConditions(TERMS_BUTTON) }

        passwordRecoverybutton.setOnClickListener {
            launchPasswordRecovery()
        }

        launchHome = intent.getBooleanExtra(EXTRA_LAUNCH_HOME, true)
    }

    override fun onResume() {
        super.onResume()

        termsAccepted = getSharedPreferences(SHARED_PREF_TERMS_AND_PRIVACY, Context.MODE_PRIVATE).getBoolean(
            TERMS_AND_PRIVACY, false)

        // Set on every resume because the listener is cleared to null before SignUpActivity or
        // MainActivity is started.
        Authenticator.listener = this

        // With showLoading false and showFacebookLoading true, this dismisses and the next block
        // shows. With showLoading true, the next block skips its dismiss, so the spinner stays up.
        if (showLoading)
            showLoading()
        else
            dismissLoading()

        if (showFacebookLoading)
            showLoading()
        else
            if (!showLoading) dismissLoading()

        // A user who is already authenticated goes straight to MainActivity, and the listener is
        // cleared first so no callbacks reach the finishing activity.
        if (launchHome && UserRepository.authenticated) {
            Authenticator.listener = null
            startCompat<MainActivity>(finish = true)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Overwritten on every result; a missing intent or extra gives false, and the branches
        // below may then set it to true.
        showLoading = data?.getBooleanExtra(SHOW_LOADING, false) ?: false

        // Request codes EMAIL_LOGIN..SIGN_UP come back from TermsAndConditionsActivity, which answers with result code TERMS_ACCEPTED
        when(requestCode) {
            EMAIL_LOGIN -> {
                if (resultCode == TERMS_ACCEPTED) {
                    email_input_layout.isErrorEnabled = false
                    password_input_layout.isErrorEnabled = false

                    // Email and password are reread from the fields because they may have changed
                    // while the terms screen was open.
                    val email = email_edit_text.text.toString()
                    val password = password_edit_text.text.toString()

                    if (!email.isValidEmail)
                        email_input_layout.error = getString(R.string.email_not_valid)
                    else {
                        showLoading = true
                        Authenticator.emailLogin(email, password)
                    }
                }
            }
            FACEBOOK_LOGIN -> {
                if (resultCode == TERMS_ACCEPTED) {
                    // onResume runs after this and shows the spinner while the Facebook flow is
                    // active.
                    showFacebookLoading = true
                    mFacebookAuthenticator.startAuth(this)
                }
            }
            ANONYMOUS_LOGIN -> {
                if (resultCode == TERMS_ACCEPTED) {
                    showLoading = true
                    Authenticator.anonymousLogin()
                }
            }
            SIGN_UP -> {
                if (resultCode == TERMS_ACCEPTED) {
                    // Cleared so this activity stops receiving Authenticator callbacks while
                    // sign-up is in front.
                    Authenticator.listener = null
                    startCompat<SignUpActivity>()
                }
            }
            else -> {
                // Any other request code, including TERMS_BUTTON from the privacy button, is handed to the
                // Facebook authenticator.
                mFacebookAuthenticator.handleAuthResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * On success the result is RESULT_OK either way. With launchHome set, MainActivity opens with
     * EXTRA_ONBOARDING and this activity finishes; otherwise it finishes after its transition and
     * returns to the caller.
     */
    override fun onAuthSuccess() {
        dismissLoading()
        setResult(Activity.RESULT_OK)
        if (launchHome) {
            Authenticator.listener = null

            val extras = Bundle()
            extras.putBoolean(EXTRA_ONBOARDING, true)
            startCompat<MainActivity>(finish = true, extras = extras)
        }
        else ActivityCompat.finishAfterTransition(this)
    }

    override fun onAuthFailure(message: String?) {
        dismissLoading()
        showError(message)
    }

    /**
     * Only the Facebook token is obtained here; the app sign-in result then arrives through
     * onAuthSuccess or onAuthFailure.
     */
    override fun onFacebookAuthSuccess(facebookToken: String) {
        dismissLoading()
        Authenticator.facebookLogin(facebookToken)
    }

    /**
     * Shows a fixed cancel string, whatever message is passed, and resets the Facebook flag so the
     * next onResume does not show the spinner again.
     */
    override fun onFacebookAuthFailure(message: String?) {
        dismissLoading()
        showFacebookLoading = false
        showError(getString(R.string.facebook_authenticator_on_cancel))
    }

    private fun onAnonymousLoginClick(view: View) {
        if (!termsAccepted) {
            launchTermsAndConditions(ANONYMOUS_LOGIN)
        }
        else {
            showLoading()
            Authenticator.anonymousLogin()
        }
    }

    private fun onFacebookLoginClick(view: View) {
        if (!termsAccepted) {
            launchTermsAndConditions(FACEBOOK_LOGIN)
        }
        else {
            showLoading()
            mFacebookAuthenticator.startAuth(this)
        }
    }

    /**
     * Checks run in order: email format, then a non-blank password, then terms. For example, a
     * valid email with an empty password shows the password error and does not open the terms
     * screen.
     */
    private fun onLoginButtonClick(view: View) {
        email_input_layout.isErrorEnabled = false
        password_input_layout.isErrorEnabled = false

        val email = email_edit_text.text.toString()
        val password = password_edit_text.text.toString()

        if (!email.isValidEmail)
            email_input_layout.error = getString(R.string.email_not_valid)
        else if (password.isBlank())
            password_edit_text.error = getString(R.string.password_not_valid)
        else if (!termsAccepted) {
            launchTermsAndConditions(EMAIL_LOGIN)
        }
        else {
            showLoading()
            Authenticator.emailLogin(email, password)
        }
    }

    // The request code records which action to resume once the terms screen answers with TERMS_ACCEPTED.
    private fun launchTermsAndConditions(requestCode: Int) {
        val intent = Intent(this, TermsAndConditionsActivity::class.java)
        startActivityForResult(intent, requestCode)
    }

    /**
     * Password reset goes straight to FirebaseAuth and skips the Authenticator listener, so its
     * outcome is only logged.
     */
    private fun launchPasswordRecovery() {
        val auth = FirebaseAuth.getInstance()
        val context = this

        val view = LayoutInflater.from(context)
            .inflate(R.layout.view_dialog_email_recovery, null)

        val editTextEmail: EditText = view.findViewById(R.id.editTextEmail)

        // The dialog cannot be cancelled, so it closes only through its two buttons. A blank or
        // invalid email simply closes it, and no reset is requested.
        AlertDialog.Builder(context)
            .setMessage(R.string.password_recovery_dialog)
            .setView(view)
            .setPositiveButton(R.string.password_recovery_positive) { dialog, _ ->
                val email = editTextEmail.text.toString()
                if (!email.isBlank()) {
                    if (email.isValidEmail) {
                        auth
                            .sendPasswordResetEmail(email)
                            .addOnSuccessListener {
                                Log.i(TAG, "Reset Password Email Sended")
                            }
                            .addOnFailureListener {
                                Log.e(TAG, "Reset Password Email Error", it)
                            }
                    }
                }

                dialog.dismiss()
            }
            .setNegativeButton(R.string.password_recovery_negative) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * When terms are accepted, the shared views are passed to startCompat so they can animate into
     * SignUpActivity.
     */
    private fun onSignUpButtonClick(view: View) {
        if (!termsAccepted) {
            launchTermsAndConditions(SIGN_UP)
        }
        else {
            Authenticator.listener = null
            startCompat<SignUpActivity>(
                transitionsViews = arrayOf(
                    toolbar,
                    login_shelly_image_view,
                    email_input_layout,
                    password_input_layout,
                    login_button,
                    btnPrivacy
                )
            )
        }
    }
}
