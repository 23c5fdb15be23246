package com.velnelio.shelly.touristmode

import android.widget.ImageView
import com.stfalcon.imageviewer.loader.ImageLoader
import com.velnelio.shelly.setImage

internal object PinImageLoader : ImageLoader<String> {
    override fun loadImage(view: ImageView, url: String?) {
        // This uses the app's setImage. The URL may be null.
        view.setImage(url)
    }
}
