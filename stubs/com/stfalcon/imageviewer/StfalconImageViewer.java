// Stand-in for com.stfalcon.imageviewer.StfalconImageViewer: a full-screen dialog paging the images (ViewPager) through the given ImageLoader.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

/**
 * Pages plain ImageViews from the first image, with no zoom or swipe-to-dismiss; the library zooms
 * and swipes images away, and its builder can set a start position.
 */
public class StfalconImageViewer<T> {
    private final Dialog dialog;

    private StfalconImageViewer(Context context, final List<T> images, final ImageLoader<T> loader) {
        ViewPager pager = new ViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return images.size(); }

            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }

            @Override public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                loader.loadImage(image, images.get(position));
                return image;
            }

            @Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
        });
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> loader;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.loader = imageLoader;
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(context, images, loader);
            viewer.dialog.show();
            return viewer;
        }
    }
}
