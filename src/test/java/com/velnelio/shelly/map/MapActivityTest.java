package com.velnelio.shelly.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.UnifiedPin;
import com.velnelio.shelly.views.ShellyMapView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MapActivityTest extends ShellyTestBase {

    private MapActivity open(String... categories) {
        signUp("map@example.com", "secret123");
        locateAt(46.0670, 11.1212); // Piazza Duomo, Trento
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("com.velnelio.shelly.EXTRA_PIN_CATEGORIES", categories)
                .putExtra("com.velnelio.shelly.EXTRA_TITLE", "Around you");
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        ViewPager pager = map.findViewById(R.id.mapViewPager);
        await(() -> pager.getAdapter().getCount() > 0 && shownPage(map) != null);
        return map;
    }

    private static List<String> uids(ShellyMapView mapView) {
        List<String> uids = new ArrayList<>();
        for (UnifiedPin p : mapView.getUnifiedPins()) uids.add(p.getUid());
        return uids;
    }

    @Test
    public void showsPinsByDistanceWithMarkersAndCards() {
        List<String> sent = recordRequests();
        MapActivity map = open("territorial_info", "road_conditions");
        ShellyMapView mapView = map.findViewById(R.id.mapView);
        ViewPager pager = map.findViewById(R.id.mapViewPager);
        System.out.println("SENT " + sent);
        System.out.println("UIDS " + uids(mapView));
        System.out.println("TITLE " + ((TextView) shownPage(map).findViewById(R.id.titleTextView)).getText());
        System.out.println("CAM " + mapView.getMap().getCameraPosition().target);
        mapView.getMap().click(new LatLng(46.0850, 11.1180));
        idle();
        System.out.println("ITEM " + pager.getCurrentItem() + " " + ((TextView) shownPage(map).findViewById(R.id.titleTextView)).getText());
        System.out.println("CAM " + mapView.getMap().getCameraPosition().target);
        pager.setCurrentItem(0);
        idleFor(1000);
        System.out.println("ITEM " + pager.getCurrentItem() + " " + ((TextView) shownPage(map).findViewById(R.id.titleTextView)).getText());
        System.out.println("CAM " + mapView.getMap().getCameraPosition().target);
    }
}
