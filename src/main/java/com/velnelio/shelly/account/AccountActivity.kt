/*
 * Lets the signed-in Firebase user view and change their account: display name, linked phone
 * number, email and password, Facebook sign-in, plus logout and deletion. onStart draws the
 * current user through updateUI and draws again after a server reload. Each click handler opens a
 * dialog, then either unlinks a provider or builds an AuthCredential that goes into
 * linkCredentials. Credentials come from dialog input, from the Facebook SDK via onActivityResult
 * and facebookCallback, from Google sign-in results and from phone verification via phoneCallback.
 * When the session is too old to link, the credential waits in pendingCredential while
 * LoginActivity runs, and onActivityResult retries it once that activity returns OK.
 */
package com.velnelio.shelly.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Authenticator
import com.velnelio.shelly.log
import com.velnelio.shelly.login.EXTRA_LAUNCH_HOME
import com.velnelio.shelly.login.LoginActivity
import com.velnelio.shelly.start
import com.velnelio.shelly.startCompat
import com.velnelio.shelly.toast
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Each of these four checks looks for one provider ID in the user's providers list. On a null user
 * or null list the safe calls give null, and null == true is false, so every check returns false
 * rather than null.
 */
val FirebaseUser?.hasFacebook: Boolean
    get() {
        return this?.providers?.contains("facebook.com") == true
    }

val FirebaseUser?.hasPhoneNumber: Boolean
    get() {
        return this?.providers?.contains("phone") == true
    }

val FirebaseUser?.hasGoogle: Boolean
    get() {
        return this?.providers?.contains("google.com") == true
    }

val FirebaseUser?.hasEmail: Boolean
    get() {
        return this?.providers?.contains("password") == true
    }

/**
 * Holds no account data of its own apart from pendingCredential. Everything it shows is read again
 * from FirebaseAuth each time updateUI runs, so after any change that succeeds a single updateUI
 * call brings the screen up to date.
 */
class AccountActivity : AppCompatActivity() {

    companion object {
        /**
         * Only used to route results in onActivityResult. Google sign-in results arrive under
         * GOOGLE_SIGN_IN_RC, and the LoginActivity round trip that linkCredentials starts returns
         * under LOGIN_BEHALF_RC.
         */
        private const val GOOGLE_SIGN_IN_RC = 2004
        private const val LOGIN_BEHALF_RC = 2005
    }

    /**
     * Assigned in onCreate. onStart and every handler dereference it, so none of them may run
     * before onCreate.
     */
    private lateinit var auth: FirebaseAuth

    /**
     * Created when the activity is constructed so it already exists when the first result arrives.
     * onActivityResult passes it every result, whatever the request code.
     */
    private val facebookCallbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * These four colours are resolved from resources in onCreate and stay 0 until then. The
     * enabled/disabled pair tints the phone and email rows, and green/red tints the Facebook
     * yes/no value.
     */
    private var colorEnabled: Int = 0
    private var colorDisabled: Int = 0
    private var colorGreen: Int = 0
    private var colorRed: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account)

        setSupportActionBar(findViewById<Toolbar>(R.id.account_toolbar))

        colorEnabled = ContextCompat.getColor(this, R.color.shelly_gray)
        colorDisabled = ContextCompat.getColor(this, R.color.shelly_separator_color)
        colorGreen = ContextCompat.getColor(this, R.color.shelly_green)
        colorRed = ContextCompat.getColor(this, R.color.shelly_red)

        auth = FirebaseAuth.getInstance()
    }

    override fun onStart() {
        super.onStart()

        // Draws at once from the cached user, then again after reload() fetches fresh profile and
        // provider data from the server, so the first frame may show stale values. With no
        // signed-in user the reload chain is skipped and only the empty state is drawn.
        val currentUser = auth.currentUser
        updateUI(currentUser)

        currentUser?.reload()
            ?.addOnSuccessListener {
                // Reads auth.currentUser again rather than the captured value, so the reloaded
                // data is what gets shown.
                updateUI(auth.currentUser)
            }
            ?.addOnFailureListener {
                toast(it.localizedMessage)

                it.log()
            }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each result is matched to its request code first. The Facebook callback manager still
        // receives every result afterwards, because that is how Facebook login results reach
        // facebookCallback.
        when (requestCode) {
            GOOGLE_SIGN_IN_RC -> {
                val task: Task<GoogleSignInAccount> =
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when Google sign-in failed or was cancelled,
                    // which the catch turns into a toast. On success the account's ID token
                    // becomes a Firebase credential for linking.
                    val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)

                    val credential: AuthCredential =
                        GoogleAuthProvider.getCredential(account?.idToken, null)
                    linkCredentials(credential)
                } catch (e: ApiException) {
                    e.log()
                    toast(e.localizedMessage)
                }
            }
            LOGIN_BEHALF_RC -> {
                // Only an OK result from LoginActivity retries the link, now with a fresh session.
                // The stored credential is cleared on every outcome, so a cancelled login cannot
                // leave it to be reused by a later result.
                if (resultCode == Activity.RESULT_OK)
                    pendingCredential?.let {
                        linkCredentials(it)
                    }
                pendingCredential = null
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }

        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fills every account row from the given user. For each provider row, the text and colour
     * depend on whether that provider is linked. A null user still draws the screen, with the
     * placeholder avatar and the "add" prompts.
     */
    private fun updateUI(currentUser: FirebaseUser?) {
        // applicationContext ties the load to the app rather than the activity. A null photo URL
        // leaves the placeholder in the avatar view.
        Glide.with(applicationContext)
            .load(currentUser?.photoUrl?.toString())
            .placeholder(R.drawable.ic_avatar_placeholder)
            .into(findViewById<ImageView>(R.id.button_account_avatar))

        // A blank or missing display name shows the anonymous placeholder in light grey in both
        // the toolbar and the name row. Otherwise the real name is shown in the normal grey.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            if (user.displayName.isNullOrBlank()) {
                findViewById<TextView>(R.id.text_view_account_toolbar).text =
                    getString(R.string.account_anonymous_placeholder)
                findViewById<TextView>(R.id.name_text_view).text =
                    getString(R.string.account_anonymous_placeholder)

                findViewById<TextView>(R.id.text_view_account_toolbar).setTextColor(Color.LTGRAY)
                findViewById<TextView>(R.id.name_text_view).setTextColor(Color.LTGRAY)

            } else {
                findViewById<TextView>(R.id.text_view_account_toolbar).text = user.displayName
                findViewById<TextView>(R.id.name_text_view).text = user.displayName

                findViewById<TextView>(R.id.text_view_account_toolbar).setTextColor(
                    ContextCompat.getColor(this, R.color.shelly_gray)
                )
                findViewById<TextView>(R.id.name_text_view).setTextColor(
                    ContextCompat.getColor(this, R.color.shelly_gray)
                )

            }
        }


        // The phone row shows the linked number, or the add prompt when there is none. Its colour
        // comes from hasPhoneNumber, not from whether a number string exists.
        findViewById<TextView>(R.id.phone_number_text_view).text =
            currentUser?.phoneNumber ?: getString(R.string.account_add_phone_number)
        findViewById<TextView>(R.id.phone_number_text_view).setTextColor(
            if (currentUser.hasPhoneNumber) colorEnabled else colorDisabled
        )

        // The password row is enabled only when an email/password provider is linked. This matches
        // onPasswordClick, which does nothing otherwise.
        findViewById<LinearLayout>(R.id.password_linear_layout).isEnabled =
            currentUser.hasEmail
        findViewById<TextView>(R.id.password_text_view).text =
            if (currentUser.hasEmail) getString(R.string.account_change_email)
            else getString(R.string.account_add_email)
        findViewById<TextView>(R.id.email_text_view).text =
            currentUser?.email ?: getString(R.string.account_add_email)
        findViewById<TextView>(R.id.email_text_view).setTextColor(
            if (currentUser.hasEmail) colorEnabled else colorDisabled
        )

        findViewById<TextView>(R.id.facebook_text_view).text =
            if (currentUser.hasFacebook) getString(R.string.shelly_yes)
            else getString(R.string.shelly_no)
        findViewById<TextView>(R.id.facebook_text_view).setTextColor(
            if (currentUser.hasFacebook) colorGreen else colorRed
        )

        // Google linking is not available yet, so its row is always shown greyed out
        findViewById<TextView>(R.id.googleLabel)
            .setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
        findViewById<TextView>(R.id.google_text_view).text =
            if (currentUser.hasGoogle) getString(R.string.shelly_yes)
            else getString(R.string.shelly_no)
        findViewById<TextView>(R.id.google_text_view)
            .setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
    }

    /**
     * Written only when the user agrees to log in again after a recent-login failure. Read and
     * cleared in the LOGIN_BEHALF_RC branch of onActivityResult.
     */
    private var pendingCredential: AuthCredential? = null

    /**
     * Attaches the credential to the signed-in user as an extra sign-in method. All add flows go
     * through here: email, phone, Facebook, Google and the retry after logging in again. With no
     * current user the safe-call chain stops and nothing is shown.
     */
    private fun linkCredentials(credential: AuthCredential) {
        auth.currentUser
            ?.linkWithCredential(credential)
            ?.addOnSuccessListener {
                toast(getString(R.string.account_link_completed))
                updateUI(it.user)
            }
            ?.addOnFailureListener {
                // Two failures get their own recovery dialog. A collision means the credential
                // already belongs to another account, so the user may switch to that account
                // instead. A recent-login failure means the session is too old for this change.
                // Any other failure is toasted and logged.
                when (it) {
                    is FirebaseAuthUserCollisionException -> {
                        AlertDialog.Builder(this)
                            .setTitle(getString(R.string.account_alert_already_exists_title))
                            .setMessage(getString(R.string.account_alert_already_exists_message))
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                loginWithCredentials(credential)
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                    is FirebaseAuthRecentLoginRequiredException -> {
                        AlertDialog.Builder(this)
                            .setTitle(getString(R.string.account_authentication_needed_title))
                            .setMessage(getString(R.string.account_authentication_needed_message))
                            .setPositiveButton(R.string.login) { _, _ ->
                                val bundle = Bundle()
                                // Tells LoginActivity not to launch the home screen. The request
                                // code brings its result back to onActivityResult, where the saved
                                // credential is linked again.
                                bundle.putBoolean(EXTRA_LAUNCH_HOME, false)
                                start(LoginActivity::class.java, extras = bundle, requestCode = LOGIN_BEHALF_RC)

                                pendingCredential = credential
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                    else -> {
                        toast(it.localizedMessage)
                        it.log()
                    }
                }
            }
    }

    /**
     * Used only after a collision. On success the screen is drawn for the account that now owns
     * the session.
     */
    private fun loginWithCredentials(credential: AuthCredential) {
        auth.signInWithCredential(credential)
            .addOnSuccessListener {
                toast(getString(R.string.account_logged_in))
                updateUI(it.user)
            }
            .addOnFailureListener {
                toast(it.localizedMessage)
                it.log()
            }
    }

    fun onNameClick(view: View) {
        // Shadows the clicked view with the inflated dialog layout. The field is pre-filled with
        // the current name, or left empty when there is none.
        val view = LayoutInflater.from(this).inflate(R.layout.view_dialog_name, null)
        val editTextName = view.findViewById<EditText>(R.id.editTextName)
        val currentUser = auth.currentUser
        editTextName.setText(currentUser?.displayName)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.account_edit_name))
            .setView(view)
            .setPositiveButton(getString(R.string.shelly_confirm)) { _, _ ->
                auth.currentUser?.updateProfile(
                    UserProfileChangeRequest.Builder()
                        .setDisplayName(editTextName.text.toString().trim())
                        .build()
                )
                    ?.addOnSuccessListener {
                        toast(getString(R.string.account_edit_name_success))
                        updateUI(auth.currentUser)
                    }
                    ?.addOnFailureListener {
                        toast(it.localizedMessage)
                        it.log()
                    }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Without a linked phone number, asks for one and starts SMS verification. With one, offers to
     * unlink it. Because hasPhoneNumber is false for a null user, the add dialog also opens when
     * nobody is signed in.
     */
    fun onPhoneNumberClick(view: View) {
        val currentUser = auth.currentUser
        if (!currentUser.hasPhoneNumber) {

            val view = LayoutInflater.from(this).inflate(R.layout.view_dialog_phone, null)
            val editTextPhoneNumber = view.findViewById<EditText>(R.id.editTextPhoneNumber)
            val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_alert_new_number_title))
                .setMessage(getString(R.string.account_alert_new_number_message))
                .setView(view)
                .setPositiveButton(getString(R.string.shelly_confirm)) { _, _ ->

                    val phoneNumber = parsePhoneNumber(
                        editTextPhoneNumber.text.toString().trim()
                    )
                    // Nothing happens if the number does not parse. The text watcher below keeps
                    // the confirm button disabled in that case anyway.
                    if (phoneNumber != null) {
                        // The normalised number is kept on the callback object so the resend
                        // button in promptCodeDialog can verify the same number again.
                        phoneCallback.phoneNumber = phoneNumber

                        // Verification is bound to this activity and times out after 60 seconds.
                        // Its outcome arrives through phoneCallback as an automatic completion, a
                        // sent code or a failure.
                        PhoneAuthProvider.getInstance()
                            .verifyPhoneNumber(
                                phoneNumber,
                                60,
                                TimeUnit.SECONDS,
                                this,
                                phoneCallback
                            )
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

            // Dialog buttons exist only after show(), so the button is looked up from the shown
            // dialog and starts disabled until the input parses.
            val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = false

            editTextPhoneNumber.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Runs the full parse on every edit. For example, on a device whose region
                        // is US, "650 555 1234" parses and enables the button, while "abc" throws
                        // inside parsePhoneNumber and keeps it disabled.
                        button.isEnabled = s != null &&
                                !s.isBlank() &&
                                parsePhoneNumber(s.toString().trim()) != null

                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                }
            )
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_remove_phone_number_alert_title))
                .setMessage(getString(R.string.account_remove_phone_number_alert_message))
                .setPositiveButton(getString(R.string.account_remove_alert_positive)) { _, _ ->
                    auth.currentUser
                        ?.unlink(PhoneAuthProvider.PROVIDER_ID)
                        ?.addOnSuccessListener {
                            toast(
                                getString(R.string.account_remove_phone_number_success)
                            )
                            updateUI(it.user)
                        }
                        ?.addOnFailureListener {
                            toast(it.localizedMessage)
                            it.log()
                        }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Only acts when an email/password provider is linked. Otherwise the click does nothing, which
     * matches the row being disabled in updateUI.
     */
    fun onPasswordClick(view: View) {
        val currentUser = auth.currentUser
        if (currentUser.hasEmail) {
            val view = LayoutInflater.from(this)
                .inflate(R.layout.view_dialog_password, null)
            val editTextPassword = view.findViewById<EditText>(R.id.editTextPassword)
            val editTextConfirm = view.findViewById<EditText>(R.id.editTextConfirm)
            // Chaining getButton after show() works because show() returns the created dialog,
            // whose buttons exist only from that point.
            val button = AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_change_password_alert_title))
                .setView(view)
                .setPositiveButton(getString(R.string.shelly_confirm)) { _, _ ->
                    auth.currentUser
                        ?.updatePassword(editTextPassword.text.toString().trim())
                        ?.addOnSuccessListener {
                            toast(
                                getString(R.string.account_change_password_success)
                            )
                        }
                        ?.addOnFailureListener {
                            toast(it.localizedMessage)
                            it.log()
                        }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)

            button.isEnabled = false

            editTextPassword.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                        // Enables confirm only when this field is not blank and both fields match
                        // after trimming. For example, "abc " and "abc" match. Each field's
                        // watcher compares against the other, so the button is right whichever
                        // field is typed last.
                        val currentText = s.toString()
                        button.isEnabled = currentText.isNotBlank() &&
                                currentText.trim() == editTextConfirm.text.toString().trim()
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }
                }
            )

            editTextConfirm.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val currentText = s.toString()
                    button.isEnabled = currentText.isNotBlank() &&
                            currentText.trim() == editTextPassword.text.toString().trim()

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }

    }

    /**
     * Without an email/password provider, collects an email and password and links them as a new
     * credential. With one, offers to unlink it.
     */
    fun onEmailClick(view: View) {
        val currentUser = auth.currentUser
        if (!currentUser.hasEmail) {
            val view = LayoutInflater.from(this)
                .inflate(R.layout.view_dialog_email, null)
            val editTextEmail = view.findViewById<EditText>(R.id.editTextEmail)
            val editTextEmailConfirm = view.findViewById<EditText>(R.id.editTextEmailConfirm)
            val editTextPassword = view.findViewById<EditText>(R.id.editTextEmailPassword)

            val button = AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_change_email_alert_title))
                .setView(view)
                .setPositiveButton(getString(R.string.shelly_confirm)) { _, _ ->
                    val credentials = EmailAuthProvider.getCredential(
                        editTextEmail.text.toString().trim(),
                        editTextPassword.text.toString().trim()
                    )
                    linkCredentials(credentials)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE)

            button.isEnabled = false

            // Shared by all three fields' watchers, so the confirm button is rechecked whenever
            // any of them changes, not just the one being typed in.
            val checkConfirmable = {
                val email = editTextEmail.text.toString().trim()
                val password = editTextPassword.text.toString().trim()
                val confirm = editTextEmailConfirm.text.toString().trim()

                button.isEnabled = email.isNotBlank() && password.isNotBlank() &&
                        password == confirm
            }

            editTextEmail.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // The check runs in onTextChanged. The field already holds the new text at that
                // point, so reading it inside checkConfirmable sees the edit.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    checkConfirmable()
                }
            })

            editTextPassword.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    checkConfirmable()
                }
            })

            editTextEmailConfirm.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    checkConfirmable()
                }
            })
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_remove_email_alert_title))
                .setMessage(getString(R.string.account_remove_email_alert_message))
                .setPositiveButton(getString(R.string.account_remove_alert_positive)) { _, _ ->
                    auth.currentUser
                        ?.unlink(EmailAuthProvider.PROVIDER_ID)
                        ?.addOnSuccessListener {
                            toast(getString(R.string.account_remove_email_success))
                            updateUI(it.user)
                        }
                        ?.addOnFailureListener {
                            toast(it.localizedMessage)
                            it.log()
                        }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()

        }
    }

    /**
     * Without a linked Facebook account, starts Facebook login. Its result comes back through
     * onActivityResult to facebookCallback, which links the token. With one linked, offers to
     * unlink it.
     */
    fun onFacebookClick(view: View) {
        val currentUser = auth.currentUser
        if (!currentUser.hasFacebook) {
            LoginManager.getInstance().apply {
                registerCallback(facebookCallbackManager, facebookCallback)
                // Requests the email and public_profile read permissions from Facebook.
                logInWithReadPermissions(this@AccountActivity, listOf("email", "public_profile"))
            }
        } else {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_remove_facebook_alert_title))
                .setMessage(getString(R.string.account_remove_facebook_alert_message))
                .setPositiveButton(getString(R.string.account_remove_alert_positive)) { _, _ ->
                    auth.currentUser?.unlink(FacebookAuthProvider.PROVIDER_ID)
                        ?.addOnSuccessListener {
                            toast(
                                getString(R.string.account_remove_facebook_success)
                            )
                            updateUI(it.user)
                        }
                        ?.addOnFailureListener {
                            toast(it.localizedMessage)
                            it.log()
                        }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    fun onGoogleClick(view: View) {
        toast("Coming soon!")
    }

    /**
     * Asks first. Confirming signs out through Authenticator and opens LoginActivity.
     */
    fun logout(view: View) {
        AlertDialog
            .Builder(this)
            .setTitle(R.string.account_logout_alert_title)
            .setMessage(R.string.account_logout_alert_message)
            .setPositiveButton(R.string.account_logout_alert_positive) { _, _ ->
                Authenticator.logout(this)
                startCompat(LoginActivity::class.java, true)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Deleting is permanent and needs confirmation. Only after the server confirms is the user
     * logged out and sent to LoginActivity. Failures, including a demand to log in again, are only
     * toasted and logged.
     */
    fun deleteAccount(view: View) {
        AlertDialog
            .Builder(this)
            .setTitle(R.string.account_delete_alert_title)
            .setMessage(R.string.account_delete_alert_message)
            .setPositiveButton(R.string.account_delete_alert_positive) { _, _ ->
                auth.currentUser
                    ?.delete()
                    ?.addOnSuccessListener {
                        Authenticator.logout(this)
                        startCompat(LoginActivity::class.java, true)
                    }
                    ?.addOnFailureListener {
                        toast(it.localizedMessage)
                        it.log()
                    }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun close(view: View) {
        // Finishes after any shared-element return transition has played, rather than closing at
        // once.
        ActivityCompat.finishAfterTransition(this)
    }

    /**
     * Returns the number in E.164 form, such as "+16505551234", or null when parsing throws. Input
     * without a leading "+" is read as a national number of the device locale's country, while "+"
     * input keeps its own country code.
     */
    private fun parsePhoneNumber(phoneNumberString: String): String? {
        val phoneUtil = PhoneNumberUtil.getInstance()

        val phoneNumber = try {
            phoneUtil.parse(phoneNumberString, Locale.getDefault().country)
        } catch (e: Throwable) {
            e.log()
            return null
        }
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
    }

    /**
     * Defined as a property so the same instance is registered on each Facebook click. Success
     * turns the access token into a Firebase credential and links it. A cancelled login is
     * ignored.
     */
    private val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            val credential: AuthCredential =
                FacebookAuthProvider.getCredential(loginResult.accessToken.token)
            linkCredentials(credential)
        }

        override fun onCancel() {}

        override fun onError(error: FacebookException) {
            error.log()
            toast(error.localizedMessage)
        }

    }

    /**
     * Carries the state one phone verification needs between its callbacks. phoneNumber is set
     * before verification starts, and verificationId and token arrive in onCodeSent.
     * promptCodeDialog reads all three.
     */
    private val phoneCallback =
        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            var phoneNumber: String? = null
            var token: PhoneAuthProvider.ForceResendingToken? = null
            var verificationId: String? = null

            // Called when verification finishes without the user typing a code, so the credential
            // is linked directly and no code dialog appears.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                linkCredentials(credential)
            }

            override fun onVerificationFailed(e: FirebaseException) {
                e.log()
                toast(e.localizedMessage)
            }

            // Saves the ID the typed code is checked against and the token needed to resend. Then
            // tells the user a code was sent and asks for it.
            override fun onCodeSent(
                verificationId: String?,
                forceResendingToken: PhoneAuthProvider.ForceResendingToken
            ) {
                this.verificationId = verificationId
                this.token = forceResendingToken
                toast(getString(R.string.account_phone_number_confirmation_toast))
                promptCodeDialog()
            }

            // Builds the SMS code dialog. Back and outside taps cannot dismiss it. Confirm turns
            // the typed code into a credential for linkCredentials, and the neutral button resends
            // the code.
            fun promptCodeDialog() {
                val view = LayoutInflater.from(this@AccountActivity)
                    .inflate(R.layout.view_dialog_code, null)
                val editTextCode = view.findViewById<EditText>(R.id.editTextCode)

                val dialog = AlertDialog
                    .Builder(this@AccountActivity)
                    .setTitle(getString(R.string.account_phone_number_confirmation_alert_title))
                    .setMessage(getString(R.string.account_phone_number_confirmation_alert_message))
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.shelly_confirm)) { _, _ ->
                        val credential = PhoneAuthProvider.getCredential(
                            verificationId!!,
                            editTextCode.text.toString()
                        )
                        linkCredentials(credential)
                    }
                    .setNeutralButton(getString(R.string.account_phone_number_confirmation_alert_neutral)) { _, _ ->
                        token
                            ?.let {
                                phoneNumber
                                    ?.let { number ->
                                        token = null
                                        PhoneAuthProvider.getInstance()
                                            .verifyPhoneNumber(
                                                number,
                                                60,
                                                TimeUnit.SECONDS,
                                                this@AccountActivity,
                                                this,
                                                it
                                            )
                                    }
                            }

                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()

                val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

                button.isEnabled = false

                editTextCode.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Confirm is enabled only for exactly six characters. Five or seven keep
                        // it disabled.
                        button.isEnabled = s != null && !s.isBlank() && s.length == 6
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }
                })

                // The resend button starts disabled and is enabled after 10000 ms, which is 10
                // seconds.
                val buttonNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)

                buttonNeutral.isEnabled = false

                // Resending the code is only allowed after a short delay
                Handler().postDelayed(
                    object : Runnable {
                        override fun run() {
                            buttonNeutral.isEnabled = true
                        }
                    },
                    10000
                )
            }
        }
}
