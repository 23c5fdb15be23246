/*
 * Opens the gallery with two image URLs in the secondary_images extra. It checks that the gallery
 * pages them, that taps toggle the close button, and that the close button finishes the activity.
 */
package com.velnelio.shelly.pinDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GalleryActivityTest extends ShellyTestBase {

    @Test
    public void pagesItsImagesAndATapTogglesTheCloseButton() {
        // Both entries point at the same file; the query string only makes the second URL differ
        // from the first.
        ArrayList<String> images = new ArrayList<>(List.of(backend.baseUrl() + "files/pin.svg", backend.baseUrl() + "files/pin.svg?2"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putStringArrayListExtra("secondary_images", images);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        ViewPager pager = gallery.findViewById(R.id.galleryViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        idle();
        View page = shownPage(gallery), close = page.findViewById(R.id.closeImageView);
        // The close button starts hidden. Each tap on the image or the page flips it, so it goes
        // hidden, shown, hidden, shown before close is clicked.
        assertEquals(View.GONE, close.getVisibility());
        page.findViewById(R.id.imageView).performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        page.performClick();
        assertEquals(View.GONE, close.getVisibility());
        page.performClick();
        close.performClick();
        assertTrue(gallery.isFinishing());
    }
}
