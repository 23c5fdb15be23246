/*
 * Shows a swipeable, full-screen pager of images whose URLs arrive as a string-list extra under
 * ARG_SECONDARY_IMAGES. onCreate copies those URLs into secondaryImages and then attaches the
 * inner adapter, which reads that list for its page count and builds one GalleryFragment per URL.
 * The window gets transparent system bars over a black drawable background.
 */
package com.velnelio.shelly.pinDetail

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.velnelio.shelly.R
import kotlinx.android.synthetic.main.activity_gallery.*

internal const val ARG_SECONDARY_IMAGES = "secondary_images"

/**
 * Registers itself as the pager's page-change listener in onCreate, but the three callbacks at the
 * end do nothing.
 */
class GalleryActivity : AppCompatActivity(), ViewPager.OnPageChangeListener {

    /**
     * Built at construction with supportFragmentManager; as an inner class it reads this
     * activity's secondaryImages directly.
     */
    private val pagerAdapter = GalleryPagerAdapter(supportFragmentManager)
    /**
     * Filled once in onCreate before the adapter is attached, so getCount sees the full list on
     * the first layout.
     */
    private var secondaryImages = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        val images = intent.getStringArrayListExtra(ARG_SECONDARY_IMAGES)
        images.forEach {
            this.secondaryImages.add(it)
        }
        // ViewPager takes this margin in pixels, as a gap between neighbouring pages while
        // swiping.
        galleryViewPager.pageMargin = 42
        galleryViewPager.addOnPageChangeListener(this)
        galleryViewPager.adapter = pagerAdapter

        val background =
            ContextCompat.getDrawable(this, R.drawable.black_background)
        // Status and navigation bar colours only take effect when the window draws the system bar
        // backgrounds, so this flag comes before the colour assignments.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setBackgroundDrawable(background)
    }

    /**
     * The state adapter saves and destroys fragments that leave the window, and with this
     * behaviour only the visible page is resumed while the others stay at most started.
     */
    inner class GalleryPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return secondaryImages.size
        }

        override fun getItem(position: Int): Fragment {
            var fragment: Fragment? = null
            if (position <= secondaryImages.size) {
                val imageUrl = secondaryImages[position]
                fragment = GalleryFragment.newinstance(imageUrl)
            } else {
                fragment = Fragment()
            }
            return fragment
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {

    }
}
