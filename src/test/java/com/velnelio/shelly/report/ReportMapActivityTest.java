/*
 * Drives ReportMapActivity, the first step of reporting a pin of one type, under Robolectric
 * against the backend stub. The first test signs up, grants location and runs the fetch service
 * the activity asks for, so pin types reach the Realm store. It then feeds GPS fixes and checks
 * that the map draws one 100 m circle at the fix, centres the camera there and enables Next. It
 * also checks which camera point is handed to ReportDescriptionActivity. The second test denies
 * the permission request and expects a toast and the activity finishing.
 */
package com.velnelio.shelly.report;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import androidx.collection.LongSparseArray;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.Circle;
import com.mapbox.mapboxsdk.plugins.annotation.CircleManager;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.PinType;
import com.velnelio.shelly.services.ShellyFetchService;
import com.velnelio.shelly.views.ShellyMapView;
import io.realm.Realm;
import java.lang.reflect.Field;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ReportMapActivityTest extends ShellyTestBase {
    /**
     * Device position that every fix in the first test starts from; north() measures its offsets
     * from here.
     */
    private static final LatLng HOME = new LatLng(46.07, 11.12);

    /**
     * The pin type uid and title the activity is opened with; the first test expects both passed
     * on unchanged to step two.
     */
    static Intent reportIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ReportMapActivity.class)
                .putExtra("com.velnelio.shelly.PIN_TYPE_UID", "pothole")
                .putExtra("com.velnelio.shelly.PIN_TYPE_TITLE", "Pothole");
    }

    /**
     * Moves the point north by metres / 111195 degrees of latitude, about one degree per 111 195 m
     * along a meridian: north(60) adds about 0.00054 degrees, and the longitude stays as it is.
     */
    private static LatLng north(double metres) {
        return new LatLng(HOME.getLatitude() + metres / 111_195, HOME.getLongitude());
    }

    @Test
    public void fixesDrawReachAndNextOpensStepTwoWithPointInReach() throws Exception {
        signUp("map@example.com", "secret123");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        ActivityController<ReportMapActivity> screen = Robolectric.buildActivity(ReportMapActivity.class, reportIntent()).setup();
        ReportMapActivity act = screen.get();
        // Runs the main looper so the work the activity posts at start, such as its service
        // request, has happened before the next lines read it.
        idle();

        // The activity only asks for this service; running it by hand is what stores the pin
        // types, checked here through the pothole type's first required attribute.
        Intent fetch = shadowOf(act).getNextStartedService();
        Robolectric.buildIntentService(ShellyFetchService.class, fetch).create().handleIntent();
        PinType stored = Realm.getDefaultInstance().where(PinType.class).equalTo("uid", "pothole").findFirst();
        assertEquals("size", stored.getRequiredAttributes().get(0).getLabel());

        Button next = act.findViewById(R.id.buttonNext);
        // Next stays disabled while there is no location fix.
        assertFalse(next.isEnabled());
        // A fix exactly at HOME with 5 m accuracy, stamped with the wall clock.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HOME.getLatitude());
        fix.setLongitude(HOME.getLongitude());
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();

        ShellyMapView mapView = act.findViewById(R.id.mapView);
        // circleManager is private in ShellyMapView, so it is read by reflection to count the
        // circles actually drawn on the map.
        Field managerField = ShellyMapView.class.getDeclaredField("circleManager");
        managerField.setAccessible(true);
        LongSparseArray<Circle> circles = ((CircleManager) managerField.get(mapView)).getAnnotations();
        assertEquals(1, circles.size());
        assertEquals(HOME, circles.valueAt(0).getLatLng());
        // The 100 radius is the reach drawn around the fix; the camera target shows the map was
        // centred on it.
        assertEquals(100f, mapView.getCirclesList().get(0).getRadius(), 0f);
        assertEquals(HOME, mapView.getMap().getCameraPosition().target);
        assertTrue(next.isEnabled());

        // Two pans, first 60 m and then 150 m north; 150 m lies outside the 100 m reach, and the
        // test expects the point sent to step two to be the 60 m one.
        mapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(north(60)).build()));
        mapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(north(150)).build()));
        next.performClick();
        Intent step2 = shadowOf(act).getNextStartedActivity();
        assertEquals(ReportDescriptionActivity.class.getName(), step2.getComponent().getClassName());
        assertEquals("pothole", step2.getStringExtra("com.velnelio.shelly.PIN_TYPE_UID"));
        assertEquals("Pothole", step2.getStringExtra("com.velnelio.shelly.PIN_TYPE_TITLE"));
        assertEquals(north(60), step2.getParcelableExtra("com.velnelio.shelly.LAT_LNG_COORDINATES"));

        screen.pause().resume(); // back from step 2: fixes move the reach again
        // The same Location object is reused with a new latitude and a fresh time, so only the
        // position differs from the first fix.
        fix.setLatitude(north(30).getLatitude());
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        assertEquals(north(30), mapView.getCirclesList().get(0).getCoordinates());
    }

    @Test
    public void deniedLocationPermissionCloses() {
        ReportMapActivity act = Robolectric.buildActivity(ReportMapActivity.class, reportIntent()).setup().get();
        idle();
        // No permission was granted in this test, so the activity asked for it at start; the
        // answer reuses that request's code and permission names so the activity can match it.
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(act.getString(R.string.missing_localization_permissions_error_message), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }
}
