/*
 * Runs a paged onboarding flow in which each page turns one preference category on or off, then
 * sends the resulting preferences to the server and closes. The activity owns both the shared
 * Preferences object and the list of page contents. Each OnboardingFragment reads its text and
 * switch state through the OnboardingListener callbacks, keyed by its page index, and reports
 * switch changes back the same way. The pager has one extra blank page after the content pages.
 * Scrolling onto that page, or tapping the next arrow near the end, calls savePreferences, whose
 * success and failure handlers both finish the activity.
 */
package com.velnelio.shelly.onboarding

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.velnelio.shelly.R
import com.velnelio.shelly.client.Client
import com.velnelio.shelly.dismissLoading
import com.velnelio.shelly.log
import com.velnelio.shelly.models.OnboardingContent
import com.velnelio.shelly.models.PreferenceCategory
import com.velnelio.shelly.models.Preferences
import com.velnelio.shelly.models.ShellyResponse
import com.velnelio.shelly.models.get
import com.velnelio.shelly.repositories.UserRepository
import com.velnelio.shelly.showError
import com.velnelio.shelly.showLoading
import com.vicpin.krealmextensions.createOrUpdate
import com.vicpin.krealmextensions.queryFirst
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList
import kotlinx.android.synthetic.main.activity_onboarding.*

const val ACTION_PREFERENCES_UPDATE = "com.velnelio.shelly.ACTIONS.PREFERENCES_UPDATE"
class OnboardingActivity : AppCompatActivity(), OnboardingFragment.OnboardingListener, ViewPager.OnPageChangeListener {
    // MARK: - Lateinit properties

    private lateinit var mFragmentContentList: List<OnboardingContent>
    /**
     * Two layout states that differ only in whether imageViewNext is shown: constraintSetEnd shows
     * it and constraintSetStart hides it. Both are cloned from drawer_layout in onCreate.
     */
    private lateinit var constraintSetEnd : ConstraintSet
    private lateinit var constraintSetStart : ConstraintSet

    // MARK: - Private properties

    private var updateDisposable: Disposable? = null
    /**
     * These defaults hold one category per onboarding page and are used unless onCreate finds a
     * stored record for the current user.
     */
    private var preferences: Preferences = Preferences(
            UserRepository.currentUid ?: "",
            RealmList(
                    PreferenceCategory(PreferenceCategory.Name.ROAD_CONDITIONS.raw),
                    PreferenceCategory(PreferenceCategory.Name.COMMUNITY.raw),
                    PreferenceCategory(PreferenceCategory.Name.TERRITORIAL_INFO.raw)
            )
    )

    // MARK: - Overridden functions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // This must run before the adapter is set, because getCount and getItem read
        // mFragmentContentList.
        createContent()
        viewPager.adapter = PagerAdapter(supportFragmentManager)
        viewPager.addOnPageChangeListener(this)

        viewPagerDots.setupWithViewPager(viewPager, R.color.shelly_light_gray, R.color.shelly_green)

        constraintSetStart = ConstraintSet().apply {
            clone(drawer_layout)
            setVisibility(R.id.imageViewNext, View.GONE)
        }

        constraintSetEnd = ConstraintSet().apply {
            clone(drawer_layout)
            setVisibility(R.id.imageViewNext, View.VISIBLE)
        }
        // A stored Preferences record for the current uid replaces the defaults, so the switches
        // start from the previously saved state.
        UserRepository.currentUid?.let {uid ->
            Preferences().queryFirst { equalTo("uid", uid) }?.let {
                preferences = it
            }
        }
    }

    override fun onDestroy() {
        updateDisposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back moves to the previous page instead of leaving, until the first page is reached.
        if (viewPager.currentItem > 0) {
            viewPager.setCurrentItem(viewPager.currentItem - 1, true)
        } else {
            super.onBackPressed()
        }
    }

    override fun onboardingContentAt(index: Int): OnboardingContent ? = mFragmentContentList[index]

    override fun onboardingSwitchAt(index: Int): Boolean {
        // A page counts as on only when notifications and visualization are both enabled for its
        // category. A category missing from preferences reads as off.
        val category = preferences.get(mFragmentContentList[index].service)
        return category != null && category.notificationsOn && category.visualizationOn
    }

    override fun onboardingSwitchChange(enabled: Boolean, index: Int) {
        // This changes the shared preferences in place, and nothing is sent until savePreferences
        // runs. Turning a page on sets rangeOfInterest to 1000; turning it off sets it to 0. An
        // unknown category is ignored.
        preferences.get(mFragmentContentList[index].service)?.apply {
            this.notificationsOn = enabled
            this.visualizationOn = enabled
            this.rangeOfInterest = if (enabled) 1000 else 0
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // The position equals the content count only on the extra blank page, for example position
        // 3 with three contents, so reaching that page saves.
        if (position == mFragmentContentList.size) return savePreferences()
    }

    override fun onPageScrollStateChanged(state: Int) { /* Not implemented */ }

    override fun onPageSelected(position: Int) {
        TransitionManager.beginDelayedTransition(drawer_layout)
        // This is true for the last content page and the blank page, which are positions 2 and 3
        // with three contents. On those pages the arrow appears after a 5000 ms delay and tapping
        // it saves. On earlier pages the arrow is hidden at once.
        if(position > mFragmentContentList.size - 2) {
            Handler().postDelayed({constraintSetEnd.applyTo(drawer_layout)},5000)
            imageViewNext.setOnClickListener {
                savePreferences()
            }
        } else {
            constraintSetStart.applyTo(drawer_layout)
        }
    }

    // MARK: - Private functions

    private fun createContent() {
        mFragmentContentList = listOf(
                OnboardingContent(
                        PreferenceCategory.Name.ROAD_CONDITIONS.raw,
                        R.string.first_fragment_title,
                        R.drawable.img_viabilita,
                        R.string.first_fragment_text_view
                ),
                OnboardingContent(
                        PreferenceCategory.Name.COMMUNITY.raw,
                        R.string.second_fragment_title,
                        R.drawable.img_community,
                        R.string.second_fragment_text
                ),
                OnboardingContent(
                        PreferenceCategory.Name.TERRITORIAL_INFO.raw,
                        R.string.third_fragment_title,
                        R.drawable.img_comune,
                        R.string.third_fragment_text
                )
        )
    }

    private fun savePreferences() {
        showLoading()
        // The request runs on the io scheduler and its result is delivered on the main thread.
        // retry(2L) resubscribes up to two more times on error before the failure handler runs.
        val observable: Single<ShellyResponse<Preferences>> = Client.preferencesService
                .updatePreferences(preferences)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(2L)

        // The disposable is kept so that onDestroy can dispose a request that is still in flight.
        updateDisposable = observable.subscribe(this::onPreferencesUpdateSuccess, this::onPreferencesUpdateFailure)
    }

    private fun onPreferencesUpdateSuccess(response: ShellyResponse<Preferences>) {
        // A response outside 2xx shows the server message and still closes the activity. Only a
        // 2xx response stores the returned preferences locally.
        if (response.statusCode !in 200..299) {
            showError(response.message)
        } else {
            dismissLoading()

            // Save the preferences returned by the server
            response.data?.createOrUpdate()


        }
        ActivityCompat.finishAfterTransition(this)
    }

    /**
     * This handles an error still raised after the retries: it shows a generic message, logs the
     * throwable and closes the activity.
     */
    private fun onPreferencesUpdateFailure(throwable: Throwable) {
        showError(getString(R.string.error_occoured))
        log(throwable)
        ActivityCompat.finishAfterTransition(this)
    }

    private inner class PagerAdapter
    // MARK: - Constructors
    constructor(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        // The position after the last content page gets an empty Fragment, which is the blank page
        // that triggers saving.
        override fun getItem(position: Int): Fragment =
                if (position < mFragmentContentList.size) OnboardingFragment.newinstance(position) else Fragment()

        // The count is one more than the content count, to make room for the blank page.
        override fun getCount(): Int = mFragmentContentList.size + 1
    }
}
