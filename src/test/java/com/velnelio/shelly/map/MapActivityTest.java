/*
 * Exercises MapActivity opened with category and title extras, after the @Before method signs up
 * and fixes the position. Tests read the screen through the card ViewPager and ShellyMapView's
 * pins and selected marker. They check the pin requests by filtering recorded requests with
 * interpreterCalls. Covered are the pin order and how markers and cards keep in step, pharmacy and
 * fuel card contents, the retry-then-dialog path for an empty answer, recovery after a failed
 * refresh, and the intents and image viewer a card opens.
 */
package com.velnelio.shelly.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.UnifiedPin;
import com.velnelio.shelly.pinDetail.PinDetailActivity;
import com.velnelio.shelly.repositories.UserRepository;
import com.velnelio.shelly.views.ShellyMapView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MapActivityTest extends ShellyTestBase {
    /**
     * Both fields are replaced on every open, so they always refer to the most recently opened
     * map.
     */
    private MapActivity map;
    private ViewPager pager;

    @Before
    public void signInAtPiazzaDuomo() {
        signUp("map@example.com", "secret123");
        locateAt(46.0670, 11.1212);
    }

    /** Opens the map as HomeFragment does. */
    private void open(String... categories) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("com.velnelio.shelly.EXTRA_PIN_CATEGORIES", categories)
                .putExtra("com.velnelio.shelly.EXTRA_TITLE", "Visit");
        map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        pager = map.findViewById(R.id.mapViewPager);
    }

    private void openWithCards(String... categories) {
        open(categories);
        // Waits both for cards in the adapter and for a shown page, since cardText reads from the
        // shown page.
        await(() -> pager.getAdapter().getCount() > 0 && shownPage(map) != null);
    }

    private String cardText(int id) {
        return ((TextView) shownPage(map).findViewById(id)).getText().toString();
    }

    /**
     * Keeps only requests to the interpreter path, in the order they were sent.
     */
    private static List<String> interpreterCalls(List<String> sent) {
        List<String> calls = new ArrayList<>();
        for (String s : sent) if (s.contains("/v2/interpreter/")) calls.add(s);
        return calls;
    }

    @Test
    public void showsPinsNearestFirstAsMarkersAndCardsThatFollowEachOther() {
        List<String> sent = recordRequests();
        openWithCards("tourism");
        ShellyMapView mapView = map.findViewById(R.id.mapView);
        assertEquals("Visit", ((TextView) map.findViewById(R.id.toolbar_text_view)).getText().toString());
        // The backend leads with its two area-wide pins; they go last and keep their order.
        List<String> order = new ArrayList<>();
        for (UnifiedPin p : mapView.getUnifiedPins()) order.add(p.getUid());
        assertEquals(List.of("to-duomo", "to-verdi", "to-centro", "to-adige", "to-buonconsiglio", "to-castello",
                "to-infoline", "to-guestcard"), order);
        // One card per pin, and the first card is the nearest pin.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals("Trattoria al Duomo", cardText(R.id.titleTextView));

        // Clicking the castle hotel's position must select to-castello and page to its card, which
        // is index 5 in the order above.
        mapView.getMap().click(new LatLng(46.0725, 11.1270)); // the castle hotel's marker
        idle();
        assertEquals(5, pager.getCurrentItem());
        assertEquals("Albergo al Castello", cardText(R.id.titleTextView));
        assertEquals("to-castello", mapView.getSelectedMarker());

        // Going the other way, moving to card 1 must centre the camera on to-verdi and select its
        // marker.
        pager.setCurrentItem(1, false); // swipe to the second card
        idle();
        assertEquals(new LatLng(46.0655, 11.1240), mapView.getMap().getCameraPosition().target);
        assertEquals("to-verdi", mapView.getSelectedMarker());

        // Refresh must send exactly the first request again; it carries the fixed position, where
        // 46.0670 prints as 46.067, and the category.
        map.findViewById(R.id.buttonRefresh).performClick();
        await(() -> interpreterCalls(sent).size() == 2);
        List<String> calls = interpreterCalls(sent);
        assertTrue(calls.get(0), calls.get(0).endsWith("?lat=46.067&lng=11.1212&categories=tourism"));
        assertEquals(calls.get(0), calls.get(1));
    }

    @Test
    public void pharmacyCardsDialAndFuelCardsListPrices() {
        openWithCards("duty_pharmacies");
        assertEquals("Farmacia Centrale", cardText(R.id.titleTextView));
        assertEquals("Via Belenzani 1, Trento", cardText(R.id.addressTextView));
        assertEquals("20:00-08:30", cardText(R.id.contentTextView));
        // The pharmacy card's button must start an ACTION_DIAL intent with the pin's phone number
        // as a tel: URI.
        shownPage(map).findViewById(R.id.cardButton).performClick();
        Intent dial = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 0461 000001", dial.getDataString());

        // Opening again replaces map and pager with the new activity.
        openWithCards("fuel_prices");
        assertEquals("Stazione Sud", cardText(R.id.titleTextView));
        RecyclerView rows = shownPage(map).findViewById(R.id.recyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Each row is type, self-service price, helped price; Petrol has no helped price, so that
        // cell must be empty.
        String[][] expected = {{"Petrol", "1.839", ""}, {"Diesel", "1.729", "1.829"}};
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.typeTextView)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.selfServicePriceTextView)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.helpedPriceTextView)).getText().toString());
        }
    }

    @Test
    public void anEmptyAnswerIsRetriedOnceThenTheNoPinsDialogShows() {
        List<String> sent = recordRequests();
        open("public_security"); // no pin of this category anywhere
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Exactly two interpreter calls: one empty answer, one retry, then the no-pins alert, with
        // the pager hidden.
        assertEquals(2, interpreterCalls(sent).size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.map_alert_no_pins_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, pager.getVisibility());
    }

    @Test
    public void aFailedRefreshDropsTheCardsAndTheNextGoodOneShowsThemAgain() {
        openWithCards("tourism");
        // The JWT is saved so the session can be given back after loseSession has made the refresh
        // fail.
        String jwt = UserRepository.INSTANCE.getJwt();
        loseSession();
        map.findViewById(R.id.buttonRefresh).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        int exactly = View.MeasureSpec.EXACTLY;
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, exactly), View.MeasureSpec.makeMeasureSpec(600, exactly)); // a layout pass finds no cards
        assertEquals(View.GONE, pager.getVisibility());

        // With the JWT back, the next refresh must bring back all eight cards and show the pager
        // again.
        UserRepository.INSTANCE.setJwt(jwt);
        map.findViewById(R.id.buttonRefresh).performClick();
        await(() -> pager.getAdapter().getCount() == 8);
        assertEquals(View.VISIBLE, pager.getVisibility());
    }

    @Test
    public void cardFlagsAndButtonOpenThePinAndItsImageOpensTheViewer() {
        openWithCards("territorial_info");
        // The info flag must open PinDetailActivity with the pin uid and flag hasInfo;
        // tourist_mode is read with default true, so it must have been sent as false.
        shownPage(map).findViewById(R.id.icon1).performClick(); // the "info" flag
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("ci-market", detail.getStringExtra("PIN_UID"));
        assertEquals("hasInfo", detail.getStringExtra("pin_flag"));
        assertFalse(detail.getBooleanExtra("tourist_mode", true));
        // The card's own button sends SENDER_BUTTON as the flag instead.
        shownPage(map).findViewById(R.id.cardButton).performClick();
        detail = shadowOf(map).getNextStartedActivity();
        assertEquals("ci-market", detail.getStringExtra("PIN_UID"));
        assertEquals("SENDER_BUTTON", detail.getStringExtra("pin_flag"));

        pager.setCurrentItem(1, false); // the water notice, which has images
        idle();
        // The loading dialog is kept so the await can tell when another dialog, the viewer, has
        // become the latest.
        Dialog loading = ShadowDialog.getLatestDialog();
        shownPage(map).findViewById(R.id.imageView).performClick();
        await(() -> ShadowDialog.getLatestDialog() != loading);
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The viewer's content root holds a ViewPager as its first child, with one page per image.
        ViewPager images = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, images.getAdapter().getCount()); // the main image and one secondary
    }
}
