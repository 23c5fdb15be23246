// Stand-in for com.esafirm.imagepicker.features.ImagePicker (2.x; the real one has its own gallery screen): start() asks the
// system for an image with ACTION_GET_CONTENT (image/*) and request code 553; shouldHandle/getFirstImageOrNull read the
// returned Intent's data Uri (a file:// Uri is used as is, a content:// one is copied to the cache dir first).
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    public static final int RC_IMAGE_PICKER = 553;
    private static Context appContext;
    private final Activity activity;
    private boolean includeVideo = true, single;

    private ImagePicker(Activity activity) { this.activity = activity; }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    /** The system picker returns as soon as an image is chosen, which is ReturnMode.ALL. */
    public ImagePicker returnMode(ReturnMode mode) { return this; }
    public ImagePicker includeVideo(boolean include) { includeVideo = include; return this; }
    public ImagePicker single() { single = true; return this; }
    /** The system picker offers its own sources (a camera app among them where one provides content). */
    public ImagePicker showCamera(boolean show) { return this; }
    public ImagePicker enableLog(boolean enable) { return this; }

    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single);
        if (includeVideo) intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"}).setType("*/*");
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static Image getFirstImageOrNull(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) uri = data.getClipData().getItemAt(0).getUri();
        if (uri == null) return null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) return new Image(uri.getPath());
        File copy = new File(appContext.getCacheDir(), "picked-" + System.currentTimeMillis() + ".img");
        try (InputStream in = appContext.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new Image(copy.getPath());
        } catch (IOException e) {
            return null;
        }
    }
}
