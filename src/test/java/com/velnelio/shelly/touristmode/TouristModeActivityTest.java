package com.velnelio.shelly.touristmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
        if (welcomed) {
            welcome().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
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

    /** Taps the view, waits for the pin search it sends and its answer, and gives its query. */
    private String searchAfter(View tapped) {
        int before = searches().size();
        tapped.performClick();
        await(() -> searches().size() > before);
        awaitAnswers();
        String url = searches().get(searches().size() - 1);
        return url.substring(url.indexOf('?') + 1);
    }

    private List<String> searches() {
        List<String> out = new ArrayList<>();
        for (String s : sent) if (s.startsWith("GET") && s.contains("/v2/interpreter/?")) out.add(s);
        return out;
    }

    private View view(int id) {
        return tourist.findViewById(id);
    }

    private void panTo(double lat, double lng) {
        mapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(14).build()));
        idle();
    }

    @Test
    public void welcomesOnceThenShowsTourismPinsAroundTheMapCentre() {
        open(false);
        assertEquals(tourist.getString(R.string.tourist_alert_title), ((TextView) welcome().findViewById(R.id.alertTitle)).getText().toString());
        // The nearest two of "mid", then the backend's two area-wide pins, which keep their order.
        assertEquals(List.of("to-duomo", "to-verdi", "to-infoline", "to-guestcard"), awaitPins(4));
        assertTrue(searches().get(0).endsWith("?lat=46.067&lng=11.1212&categories=tourism&tourismQuantity=mid"));
        welcome().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(welcome());

        open(false);
        assertNull(welcome());
    }

    @Test
    public void quantityMenuAndTheSelectedTempleButtonRefetch() {
        open(true);
        view(R.id.buttonFilter).performClick();
        assertEquals(View.VISIBLE, view(R.id.circularMenu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.segmentedCardView).getVisibility());
        assertTrue(searchAfter(view(R.id.minimumButton)).endsWith("&tourismQuantity=min"));
        awaitPins(2);
        assertEquals(View.GONE, view(R.id.segmentedCardView).getVisibility());

        view(R.id.buttonFilter).performClick();
        assertTrue(searchAfter(view(R.id.thirdRoundButton)).endsWith("&tourismQuantity=min"));
        assertEquals(View.GONE, view(R.id.circularMenu).getVisibility());

        view(R.id.buttonFilter).performClick();
        assertTrue(searchAfter(view(R.id.maximumButton)).endsWith("&tourismQuantity=max"));
        awaitPins(8);
    }

    @Test
    public void filtersFollowTheMapTheGpsButtonAndSearchThisAreaAndEmptyAreasSayNoPins() {
        open(true);
        assertEquals("lat=46.067&lng=11.1212&categories=tourism&tourismFilter=restaurants", searchAfter(view(R.id.buttonRestaurants)));
        assertEquals(List.of("to-duomo", "to-verdi", "to-adige"), awaitPins(3));
        assertTrue(searchAfter(view(R.id.buttonHotels)).endsWith("&tourismFilter=hotels"));
        assertEquals(List.of("to-centro", "to-castello"), awaitPins(2));

        panTo(46.0400, 11.1212); // 3 km south
        assertEquals(View.GONE, view(R.id.buttonSearchThisArea).getVisibility());
        panTo(46.0300, 11.1212); // 4.1 km
        assertEquals(View.VISIBLE, view(R.id.buttonSearchThisArea).getVisibility());
        assertEquals("lat=46.067&lng=11.1212&categories=tourism&tourismFilter=hotels", searchAfter(view(R.id.buttonGPSPointer)));
        assertEquals(new LatLng(46.067, 11.1212), mapView.getMap().getCameraPosition().target);
        assertEquals(View.GONE, view(R.id.buttonSearchThisArea).getVisibility());

        panTo(45.8900, 11.0400); // Rovereto: no hotel within reach
        assertEquals("lat=45.89&lng=11.04&categories=tourism&tourismFilter=hotels", searchAfter(view(R.id.buttonSearchThisArea)));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(tourist.getString(R.string.map_alert_no_pins_found),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, view(R.id.mapViewPager).getVisibility());
    }

    /** The device's geocoder: Robolectric's own shadow answers only the listener form, not the blocking one the app calls. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> KNOWN = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : KNOWN) if (found.size() < maxResults && a.getAddressLine(0).startsWith(name)) found.add(a);
            return found;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void addressSearchListsGeocoderMatchesAndATapMovesTheMapThere() {
        open(true);
        Address dante = new Address(Locale.ITALY);
        dante.setAddressLine(0, "Piazza Dante, Trento");
        dante.setLatitude(46.0725);
        dante.setLongitude(11.1190);
        DeviceGeocoder.KNOWN.add(dante);
        EditText search = (EditText) view(R.id.searchEditText);
        search.requestFocus();
        search.setText("Piazza Dante");
        RecyclerView results = (RecyclerView) view(R.id.recyclerView);
        await(() -> results.getChildCount() == 1);
        assertEquals("Piazza Dante, Trento", ((TextView) results.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("lat=46.0725&lng=11.119&categories=tourism&tourismQuantity=mid", searchAfter(results.getChildAt(0)));
        assertEquals(new LatLng(46.0725, 11.119), mapView.getMap().getCameraPosition().target);
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void cardsOpenThePinDetailTouristOrNotAndTheImageViewer() {
        open(true);
        View card = shownPage(tourist); // Trattoria al Duomo
        card.findViewById(R.id.icon1).performClick(); // its "info" flag
        Intent detail = shadowOf(tourist).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("to-duomo", detail.getStringExtra("PIN_UID"));
        assertEquals("hasInfo", detail.getStringExtra("pin_flag"));
        assertFalse(detail.getBooleanExtra("tourist_mode", true));
        card.findViewById(R.id.cardButton).performClick();
        assertTrue(shadowOf(tourist).getNextStartedActivity().getBooleanExtra("tourist_mode", false));

        ((ViewPager) view(R.id.mapViewPager)).setCurrentItem(3, false); // the Guest Card, which has an image
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        shownPage(tourist).findViewById(R.id.imageView).performClick();
        await(() -> ShadowDialog.getLatestDialog() != loading);
        ViewPager images = (ViewPager) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, images.getAdapter().getCount());
    }
}
