/*
 * Tests step two of reporting: the description screen, opened with a pin type and a point. It
 * covers answering the type's attributes, picking a picture, validating before sending, sending to
 * the backend and handling each failure. open() waits until the attribute list has its adapter,
 * and answer() picks a value in the first attribute's dialog. pick() answers the image picker with
 * a file, and confirm() returns the toast raised by the confirm button. The first test follows a
 * report to the backend and reads back its type, point, attribute and image.
 */
package com.velnelio.shelly.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.client.Client;
import com.velnelio.shelly.models.PinType;
import com.velnelio.shelly.models.UnifiedPin;
import io.realm.Realm;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportDescriptionActivityTest extends ShellyTestBase {
    /**
     * The report location; LatLng holds latitude before longitude, unlike the backend's coordinate
     * list.
     */
    private static final LatLng POINT = new LatLng(46.0705, 11.1201);

    /** Step 2 as step 1 opens it, once its pin type is on screen. */
    private static ReportDescriptionActivity open(String typeUid) {
        // The extras carry the type uid, a title and the point as a parcelable LatLng.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportDescriptionActivity.class)
                .putExtra("com.velnelio.shelly.PIN_TYPE_UID", typeUid)
                .putExtra("com.velnelio.shelly.PIN_TYPE_TITLE", typeUid)
                .putExtra("com.velnelio.shelly.LAT_LNG_COORDINATES", POINT);
        ReportDescriptionActivity act = Robolectric.buildActivity(ReportDescriptionActivity.class, intent).setup().get();
        RecyclerView list = act.findViewById(R.id.recyclerView);
        // Waiting for the adapter means the attribute rows exist before answer() clicks row 0.
        await(() -> list.getAdapter() != null);
        return act;
    }

    private static void answer(ReportDescriptionActivity act, int valueIndex) {
        RecyclerView list = act.findViewById(R.id.recyclerView);
        // Only the first attribute row is answered; clicking it opens a dialog listing the values.
        list.getChildAt(0).performClick();
        ListView values = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick takes a row view, its position and its id; the view is made fresh from
        // the adapter because the dialog's list may not be laid out.
        values.performItemClick(values.getAdapter().getView(valueIndex, null, values), valueIndex, valueIndex);
        idle();
    }

    /** Picks a file as the image picker's answer. */
    private static void pick(ReportDescriptionActivity act, File file) {
        act.findViewById(R.id.buttonCamera).performClick();
        // The camera button must start a content picker with request code 553; the result is fed
        // back for that same intent, carrying the file's Uri.
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(553, picker.requestCode);
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static String confirm(ReportDescriptionActivity act) {
        // Resetting first means a null result shows that no toast was raised by this click.
        ShadowToast.reset();
        act.findViewById(R.id.buttonConfirm).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void describedReportWithPhotoReachesBackendAndEndsFlow() throws Exception {
        signUp("reporter@example.com", "secret123");
        ReportDescriptionActivity act = open("pothole");
        // Value index 1 shows as Large on screen and reaches the backend with the label large.
        answer(act, 1);
        RecyclerView list = act.findViewById(R.id.recyclerView);
        assertEquals("Large", ((TextView) list.getChildAt(0).findViewById(R.id.textValue)).getText().toString());
        ((EditText) act.findViewById(R.id.editTextContent)).setText("Deep hole by the bus stop");
        File png = new File(act.getCacheDir(), "photo.png");
        // A 64 by 48 PNG goes in; below, the backend copy is read back as a JPEG that is still 64
        // pixels wide.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
        pick(act, png);

        act.findViewById(R.id.buttonConfirm).performClick();
        // The success dialog is awaited as a shown AlertDialog before its message is read.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.report_creation_success), ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(act.isFinishing());

        // Searches road_conditions pins around the same point and takes the one with this
        // description; get() throws if there is none.
        List<UnifiedPin> found = Client.INSTANCE.getUnifiedService().getPins(POINT.getLatitude(), POINT.getLongitude(), "road_conditions", null, null, null).blockingGet().getData();
        UnifiedPin pin = found.stream().filter(p -> "Deep hole by the bus stop".equals(p.getFullDesc())).findFirst().get();
        assertEquals("pothole", pin.getType().getUid());
        // The backend lists longitude then latitude, so index 1 is the latitude and index 0 the
        // longitude when the LatLng is rebuilt.
        assertEquals(POINT, new LatLng(pin.getLocation().getCoordinates().get(1), pin.getLocation().getCoordinates().get(0)));
        assertEquals("large", pin.getAttributes().get(0).getValue().getLabel());
        byte[] jpeg;
        try (InputStream in = new URL(pin.getImageUrl()).openStream()) { jpeg = in.readAllBytes(); }
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void confirmNeedsPictureWhenTypeSaysSoElseDescriptionAndEveryAttribute() {
        signUp("rules@example.com", "secret123");
        String required = RuntimeEnvironment.getApplication().getString(R.string.report_all_fields_required_error_message);
        ReportDescriptionActivity pothole = open("pothole");
        EditText description = pothole.findViewById(R.id.editTextContent);
        description.setText("No size given");
        // Pothole needs every attribute answered, so a description alone is refused.
        assertEquals(required, confirm(pothole));
        answer(pothole, 0);
        description.setText("  ");
        // A description of only spaces counts as none, even with the attribute answered.
        assertEquals(required, confirm(pothole));

        ReportDescriptionActivity litter = open("litter");
        ((EditText) litter.findViewById(R.id.editTextContent)).setText("Bags on the pavement");
        // Litter needs a picture, so its description alone is refused.
        assertEquals(required, confirm(litter));
        pick(litter, new File(litter.getCacheDir(), "litter.jpg"));
        ((EditText) litter.findViewById(R.id.editTextContent)).setText("");
        assertEquals(required, confirm(litter)); // a picture does not stand in for the description
        // None of the refused attempts showed the success dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void eachFailureShowsItsMessageAndKeepsTheScreen() throws Exception {
        signUp("failures@example.com", "secret123");
        Intent noPoint = new Intent(RuntimeEnvironment.getApplication(), ReportDescriptionActivity.class)
                .putExtra("com.velnelio.shelly.PIN_TYPE_UID", "pothole");
        // Without the point extra, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ReportDescriptionActivity.class, noPoint).setup().get().isFinishing());

        // A type cached before the server began to require a picture: the server refuses the report.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(new PinType("litter", "litter", "Litter", "community", false, null)));
        ReportDescriptionActivity act = open("litter");
        ((EditText) act.findViewById(R.id.editTextContent)).setText("Bags on the pavement");
        // Sent without a picture, which the server refuses, so the creation error toast appears.
        act.findViewById(R.id.buttonConfirm).performClick();
        String refused = act.getString(R.string.report_creation_error_message);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));

        // gone.jpg was never written, so the next confirm fails to load the picture and shows the
        // picture loading error toast.
        pick(act, new File(act.getCacheDir(), "gone.jpg"));
        act.findViewById(R.id.buttonConfirm).performClick();
        String unreadable = act.getString(R.string.report_picture_loading_error_message);
        await(() -> unreadable.equals(ShadowToast.getTextOfLatestToast()));

        // Neither failure closes the screen.
        assertFalse(act.isFinishing());
    }
}
