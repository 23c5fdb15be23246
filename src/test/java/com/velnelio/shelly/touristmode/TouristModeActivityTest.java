package com.velnelio.shelly.touristmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.UnifiedPin;
import com.velnelio.shelly.pinDetail.PinDetailActivity;
import com.velnelio.shelly.views.ShellyMapView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TouristModeActivityTest extends ShellyTestBase {
    private TouristModeActivity tourist;
    private ShellyMapView mapView;
    private List<String> sent;

    @Before
    public void signInAtPiazzaDuomo() {
        signUp("tourist@example.com", "secret123");
        locateAt(46.0670, 11.1212);
        sent = recordRequests();
    }

    /** Opens tourist mode as the drawer does; with welcomed, a first visit's welcome is acknowledged. */
    private void open(boolean welcomed) {
        tourist = Robolectric.buildActivity(TouristModeActivity.class).setup().get();
        mapView = tourist.findViewById(R.id.mapView);
        if (welcomed) welcome().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitPins(4);
    }

    private AlertDialog welcome() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(R.id.alertTitle) != null) return (AlertDialog) d;
        return null;
    }

    /** Waits for n cards and gives the pins behind the markers and cards, in order. */
    private List<String> awaitPins(int n) {
        ViewPager pager = tourist.findViewById(R.id.mapViewPager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == n && mapView.getUnifiedPins().size() == n);
        List<String> uids = new ArrayList<>();
        for (UnifiedPin p : mapView.getUnifiedPins()) uids.add(p.getUid());
        return uids;
    }

    /** Waits for the next pin search and gives its query. */
    private String awaitSearch() {
        int before = searches().size();
        await(() -> searches().size() > before);
        String url = searches().get(searches().size() - 1);
        return url.substring(url.indexOf('?') + 1);
    }

    private List<String> searches() {
        List<String> out = new ArrayList<>();
        for (String s : sent) if (s.startsWith("GET") && s.contains("/v2/interpreter/?")) out.add(s);
        return out;
    }

    private void click(int id) {
        tourist.findViewById(id).performClick();
    }

    private void panTo(double lat, double lng) {
        mapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(14).build()));
        idle();
    }

    @Test
    public void welcomesOnceThenShowsTourismPinsAroundTheMapCentre() {
        open(false);
        assertEquals(tourist.getString(R.string.tourist_alert_title), ((android.widget.TextView) welcome().findViewById(R.id.alertTitle)).getText().toString());
        // The nearest two of "mid", then the backend's two area-wide pins, which keep their order.
        assertEquals(List.of("to-duomo", "to-verdi", "to-infoline", "to-guestcard"), awaitPins(4));
        assertTrue(searches().get(0).endsWith("?lat=46.067&lng=11.1212&categories=tourism&tourismQuantity=mid"));
        welcome().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        open(false);
        assertNull(welcome());
    }
}
