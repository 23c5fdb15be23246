// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco: SimpleDraweeView's images go through Glide, which sets itself up on first use.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {
    private Fresco() { }

    /** Nothing to set up: there is no native pipeline here. */
    public static void initialize(Context context) { }
}
