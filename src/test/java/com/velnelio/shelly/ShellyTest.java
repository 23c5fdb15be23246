/*
 * Covers two app-wide setups: Realm migration of an older store, and the location library
 * uploading only once a session's JWT is in its headers. sync runs the library's sync and blocks
 * on its callback, returning "sent" or the error text.
 */
package com.velnelio.shelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShellyTest extends ShellyTestBase {

    @Test
    public void migratesAVersionTwoStore() {
        // A plain configuration at version 2, deleted first so the old schema is built from
        // scratch.
        RealmConfiguration v2 = new RealmConfiguration.Builder().schemaVersion(2).build();
        Realm.deleteRealm(v2);
        // A DynamicRealm lets the test write an old schema without any model classes.
        RealmSchema schema = DynamicRealm.getInstance(v2).getSchema();
        schema.create("MenuItem").addField("title", String.class);
        schema.create("Pin").addField("uid", String.class).addField("isOfficial", boolean.class);
        Realm.getDefaultInstance(); // Shelly's configuration (version 6) migrates the store
        // The checks go through the schema handle opened before the migration, so they see the
        // fields it changed.
        assertTrue(schema.get("MenuItem").hasField("url"));
        assertFalse(schema.get("Pin").hasField("isOfficial"));
    }

    /** The location library uploads with the headers in its config: a new session's JWT must be among them. */
    @Test
    public void sessionJwtAuthorisesTheLocationUploads() {
        Context app = RuntimeEnvironment.getApplication();
        TSConfig.getInstance(app).updateWithBuilder().setUrl(System.getProperty("shelly.tracking.url"))
                .setHttpRootProperty(".").setLocationTemplate("{\"lat\":<%= latitude %>,\"lng\":<%= longitude %>}").commit();
        Location fix = new Location("gps");
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        // One stored fix gives sync something to upload.
        BackgroundGeolocation.getLocationDAO(app).persist(new TSLocation(app, fix, "still"));
        // Before sign-up there is no JWT, so the stub refuses the upload and its error string
        // comes back through onFailure.
        assertEquals("HTTP 401", sync(app));
        signUp("tracked@example.com", "secret123");
        assertEquals("sent", sync(app));
    }

    private static String sync(Context app) {
        // A one-element array lets the anonymous callback write the outcome from inside.
        String[] outcome = {null};
        BackgroundGeolocation.getInstance(app).sync(new TSSyncCallback() {
            @Override public void onSuccess(List<LocationModel> locations) { outcome[0] = "sent"; }
            @Override public void onFailure(String error) { outcome[0] = error; }
        });
        // await polls until either callback has set an outcome.
        await(() -> outcome[0] != null);
        return outcome[0];
    }
}
