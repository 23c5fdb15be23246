/*
 * Shows the privacy policy and terms screen, either as a read-only view or as a consent step.
 * onCreate reads HIDE_CHECK_BUTTONS from the launching intent and the stored acceptance flag from
 * private shared preferences. It then either turns the agree button into a close button, or wires
 * two check boxes so that the button is enabled only while both are ticked. Agreeing stores true
 * and returns TERMS_ACCEPTED, and onResume re-reads the stored flag to reset the boxes. The two
 * link buttons open the policy and terms pages in a Custom Tab in either mode.
 */
package com.velnelio.shelly.termsAndConditions

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.velnelio.shelly.R
import com.velnelio.shelly.SHARED_PREF_TERMS_AND_PRIVACY
import com.velnelio.shelly.TERMS_ACCEPTED
import com.velnelio.shelly.TERMS_AND_PRIVACY
import com.velnelio.shelly.TERMS_REJECTED
import kotlinx.android.synthetic.main.activity_terms_and_conditions.*

const val SHOW_LOADING = "SHOW_LOADING"
/**
 * Intent extra key read in onCreate; when it is absent the default of false puts the screen in
 * consent mode.
 */
const val HIDE_CHECK_BUTTONS = "HIDE_CHECK_BUTTONS"

class TermsAndConditionsActivity: AppCompatActivity() {

    /**
     * Cached copy of the stored flag, refreshed in onCreate and onResume, and used only to choose
     * the starting check state.
     */
    private var termsAccepted = false
    /**
     * Set once in onCreate; onResume relies on it, which works because onCreate always runs first
     * in the lifecycle.
     */
    private var hideCheckButtons = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)

        hideCheckButtons = intent.getBooleanExtra(HIDE_CHECK_BUTTONS, false) // if true, it means that this activity was opened just to show the T&C

        // The same preferences object is captured by the agree click listener below.
        val sp = getSharedPreferences(SHARED_PREF_TERMS_AND_PRIVACY, Context.MODE_PRIVATE)
        termsAccepted = sp.getBoolean(TERMS_AND_PRIVACY, false)

        // if we only want to show the screen to read the privacy and terms and conditions: we show a button to dismiss the screen
        if(hideCheckButtons){
            // In this mode the button finishes without calling setResult, so the caller gets the
            // default RESULT_CANCELED, whereas pressing back still returns TERMS_REJECTED.
            buttonAgree.text = getString(R.string.shelly_close) // turn the agree button into a close button
            buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
            buttonAgree.setOnClickListener {
                finishAfterTransition()
            }
            // hide unnecessary elements
            secondSeparator.visibility = View.GONE
            privacyCheckBox.visibility = View.GONE
            termsCheckBox.visibility = View.GONE
            disclaimerTextView.visibility = View.GONE

        }
        // else, we require the user to aggree to privacy and t&c
        else{
            // These boxes are set before the change listeners are attached below, so no listener
            // fires here.
            if(termsAccepted){
                buttonAgree.isEnabled = true
                buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                privacyCheckBox.isChecked = true
                termsCheckBox.isChecked = true
            }
            else{
                buttonAgree.isEnabled = false
                buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
                privacyCheckBox.isChecked = false
                termsCheckBox.isChecked = false
            }

            // Both listeners apply one rule: the button is enabled only when both boxes are
            // checked. For example, with privacy ticked and terms not, the button stays disabled;
            // ticking terms then enables it.
            privacyCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked && termsCheckBox.isChecked){
                    buttonAgree.isEnabled = true
                    buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                }
                else{
                    buttonAgree.isEnabled = false
                    buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
                }
            }

            termsCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked && privacyCheckBox.isChecked){
                    buttonAgree.isEnabled = true
                    buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_gray))
                }
                else{
                    buttonAgree.isEnabled = false
                    buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
                }
            }

            buttonAgree.setOnClickListener {
                val editor = sp.edit()
                editor.putBoolean(TERMS_AND_PRIVACY, true)
                // commit writes synchronously, so the flag is stored before the result is set.
                editor.commit()
                editor.apply()

                // This result carries SHOW_LOADING set to false, the same as the back path.
                val intent = Intent().apply {
                    putExtra(SHOW_LOADING, false)
                }
                // Result code TERMS_ACCEPTED marks acceptance, and the caller must match it. It is set only
                // after the flag is stored, so a caller that re-reads the preference sees true.
                setResult(TERMS_ACCEPTED, intent)
                finishAfterTransition()
            }

        }

        // The URL comes from a string resource and opens in a Custom Tab with a white toolbar.
        privacyLinkButton.setOnClickListener {
            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.setToolbarColor(Color.WHITE)
            intentBuilder.build().launchUrl(this, Uri.parse(getString(R.string.privacy_link)))
        }

        termsLinkButton.setOnClickListener {
            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.setToolbarColor(Color.WHITE)
            intentBuilder.build().launchUrl(this, Uri.parse(getString(R.string.terms_link)))
        }
    }

    override fun onResume() {
        super.onResume()

        val sp = getSharedPreferences(SHARED_PREF_TERMS_AND_PRIVACY, Context.MODE_PRIVATE)
        termsAccepted = sp.getBoolean(TERMS_AND_PRIVACY, false)

        // This also runs when returning from a Custom Tab, so unconfirmed ticks are lost. For
        // example, with the flag false, a user ticks both boxes and opens a link; on return both
        // are cleared and the button is disabled.
        if(!hideCheckButtons){
            if(termsAccepted){
                buttonAgree.isEnabled = true
                buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
                privacyCheckBox.isChecked = true
                termsCheckBox.isChecked = true
            }
            else{
                buttonAgree.isEnabled = false
                buttonAgree.setTextColor(ContextCompat.getColor(this, R.color.shelly_light_gray))
                privacyCheckBox.isChecked = false
                termsCheckBox.isChecked = false
            }
        }

    }

    /**
     * This runs in both modes, so a read-only visit also ends with TERMS_REJECTED.
     */
    override fun onBackPressed() {
        val intent = Intent().apply {
            putExtra(SHOW_LOADING, false)
        }
        // Back without agreeing returns TERMS_REJECTED and leaves the stored flag untouched, including false
        // if it was never accepted.
        setResult(TERMS_REJECTED, intent)
        super.onBackPressed()
    }
}
