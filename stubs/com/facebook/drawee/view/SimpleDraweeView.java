// Stand-in for Fresco's com.facebook.drawee.view.SimpleDraweeView (its pipeline needs native code): an image view loading URIs with Glide.
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

public class SimpleDraweeView extends AppCompatImageView {
    public SimpleDraweeView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Loads the image at uriString (null clears it). */
    public void setImageURI(String uriString) { Glide.with(this).load(uriString).into(this); }
}
