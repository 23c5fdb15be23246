/*
 * Displays one full-screen image page. The URL comes from the arguments that newinstance writes,
 * and Fresco loads it into imageView. Tapping the image or the surrounding galleryLayout toggles a
 * close button, and tapping that button finishes the host activity. onCreateView builds and wires
 * the view, and onActivityCreated repeats the setup on the attached view. Click handling is shared
 * in onClick, which dispatches by view id.
 */
package com.velnelio.shelly.pinDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.facebook.drawee.backends.pipeline.Fresco
import com.velnelio.shelly.R
import kotlinx.android.synthetic.main.fragment_gallery.view.*

internal const val ARG_IMAGE_URL = "image_url"

class GalleryFragment : Fragment(), View.OnClickListener {

    // region variables
    private var imageUrl: String? = null
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fresco has to be set up before any view that loads through it is inflated, and onCreate
        // runs before onCreateView.
        Fresco.initialize(context)
        // If the argument is missing, the URL becomes an empty string instead of staying null.
        imageUrl = arguments?.getString(ARG_IMAGE_URL) ?: ""
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        // The close button starts hidden, so the first tap on the image shows it.
        view.closeImageView.visibility = View.GONE
        view.imageView.setImageURI(imageUrl)

        // replaced by setOnClickListener(this) below
        view.imageView.setOnClickListener {
            val closeImageView = requireView().galleryLayout.closeImageView
            closeImageView.visibility
        }

        view.setOnClickListener {
            val closeImageView = requireView().galleryLayout.closeImageView
            closeImageView.visibility

        }

        view.closeImageView.setOnClickListener {
            activity?.finishAfterTransition()
        }

        // A view holds a single click listener, so these calls replace the lambdas set above and
        // route taps through onClick.
        view.imageView.setOnClickListener(this)
        view.setOnClickListener(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onCreateView, so these calls act on the same view returned there;
        // galleryLayout gets this fragment as its listener, which matches the id that onClick
        // checks.
        requireView().closeImageView.visibility = View.GONE
        requireView().imageView.setImageURI(imageUrl)
        requireView().imageView.setOnClickListener(this)
        requireView().galleryLayout.setOnClickListener(this)
    }

    companion object {
        /**
         * Keeps the URL in arguments so that the fragment still has it when the pager's state
         * adapter or the system recreates it.
         */
        fun newinstance(imageUrl: String): GalleryFragment {
            val galleryFragment = GalleryFragment()
            val args = Bundle()
            args.putString(ARG_IMAGE_URL, imageUrl)
            galleryFragment.arguments = args
            return galleryFragment
        }
    }

    /**
     * A null view gives a null id, which matches no branch, so nothing happens.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.imageView -> {
                val closeImageView = requireView().galleryLayout.closeImageView
                // Toggle: VISIBLE becomes GONE, and any other state (GONE or INVISIBLE) becomes
                // VISIBLE.
                closeImageView.visibility = if (closeImageView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            R.id.galleryLayout -> {
                val closeImageView = requireView().galleryLayout.closeImageView
                closeImageView.visibility = if (closeImageView.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            R.id.closeImageView -> {
                // When the fragment is detached there is no activity, so the call is skipped.
                activity?.finishAfterTransition()
            }
        }
    }
}
