// Stand-in for com.qhutch.elevationimageview.ElevationImageView (draws a blurred shadow of its image): an AppCompatImageView.
package com.qhutch.elevationimageview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ElevationImageView extends AppCompatImageView {
    public ElevationImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
