/*
 * Shows one onboarding page: a title, an image, a text and a switch for one preference category,
 * with the page index taken from the fragment arguments. All page data comes from the hosting
 * context through OnboardingListener. That listener is set in onAttach and cleared in onDetach,
 * and switch changes are reported back through it. While the fragment is attached, a receiver for
 * ACTION_PREFERENCES_UPDATE resets the switch from the listener's current state.
 */
package com.velnelio.shelly.onboarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.velnelio.shelly.R
import com.velnelio.shelly.models.OnboardingContent
import kotlinx.android.synthetic.main.fragment_onboarding.view.*

// the fragment initialization parameters
private const val ARG_INDEX = "index"

class OnboardingFragment : Fragment() {
    interface OnboardingListener {
        fun onboardingContentAt(index: Int): OnboardingContent?
        fun onboardingSwitchAt(index: Int): Boolean
        fun onboardingSwitchChange(enabled: Boolean, index: Int)
    }

    // Private properties

    private var index: Int = 0
    private var mOnboardingListener: OnboardingListener? = null
    /**
     * When a preferences-update broadcast arrives, the switch is reset. It defaults to checked
     * when no listener is attached.
     */
    private val preferenceBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            requireView().switch_button.run { isChecked = mOnboardingListener?.onboardingSwitchAt(index) ?: true }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to index 0, the first page.
        index = arguments?.getInt(ARG_INDEX) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_onboarding, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a listener, or without content for this index, the page stays as inflated, with
        // no content and no switch handler.
        val onboardingListener = mOnboardingListener ?: return
        val onboardingContent = onboardingListener.onboardingContentAt(index) ?: return

        requireView().title_text_view.setText(onboardingContent.title)
        requireView().image_view.setImageResource(onboardingContent.imageSrc)
        requireView().text_view.setText(onboardingContent.text)
        // The switch state is set before the change listener is attached, so this initial value is
        // not reported back as a user change.
        requireView().switch_button.run { isChecked = mOnboardingListener?.onboardingSwitchAt(index) ?: true }
        requireView().switch_button.setOnCheckedChangeListener { _, isChecked ->
            mOnboardingListener?.onboardingSwitchChange(isChecked, index)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context is used as the listener only if it implements OnboardingListener;
        // otherwise the listener is null and the page shows no content.
        mOnboardingListener = context as? OnboardingListener
        // The receiver is registered here and unregistered in onDetach, so the two calls pair up
        // over one attachment.
        context.registerReceiver(preferenceBroadcastReceiver, IntentFilter(ACTION_PREFERENCES_UPDATE))
    }

    override fun onDetach() {
        mOnboardingListener = null
        context?.unregisterReceiver(preferenceBroadcastReceiver)
        super.onDetach()
    }

    companion object {
        /**
         * The index is put in the arguments bundle, so it is kept when the fragment is re-created.
         */
        fun newinstance(index: Int) = OnboardingFragment().apply { arguments = Bundle().apply { putInt(ARG_INDEX, index) } }
    }
}
