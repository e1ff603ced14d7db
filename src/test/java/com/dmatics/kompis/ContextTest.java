package com.dmatics.kompis;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.jsapi.ContextBridge;
import com.melvovel.aiq.location.LocationUpdatesListener;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.utils.DeviceIdGenerator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class ContextTest {

    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Its shadow simulates fixes in fix() and lists the registered update listeners in
     * deniedLocationLeavesTheLocationOut.
     */
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Replaced in every setUp, so no test sees sync state watched during another.
     */
    private Syncs syncs;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        syncs = Syncs.watch();
    }

    private Activity home() throws Exception {
        Activity home = LoginTest.loginToHome();
        // Settling here means the syncs begun by login are done before any test reads the store or
        // the provider.
        syncs.settle();
        return home;
    }

    /** The part the named provider wrote into the one client context document. */
    private static JSONObject part(String provider) throws Exception {
        List<Document> found = Syncs.store().getAllDocumentsByTypeWithStatus("_clientcontext", SyncStatus.NOT_DELETED, "_global");
        // Exactly one context document must exist; none or two fail the test before any part is
        // read.
        assertEquals(1, found.size());
        // optJSONObject gives null when the provider has written nothing, so callers that call
        // has() or length() on it expect the part to exist.
        return found.get(0).getDocumentContent().optJSONObject(provider);
    }

    /** The rows of a context provider query, name to value. */
    private Map<String, String> query(String path) {
        Map<String, String> rows = new HashMap<>();
        // Paths used are "global", "global/<name>", "local" and "local/<name>"; column 0 holds the
        // name and column 1 the value, and a repeated name keeps the last row.
        try (Cursor c = resolver.query(Uri.parse("content://com.dmatics.kompis.context/" + path), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.put(c.getString(0), c.getString(1));
            }
        }
        return rows;
    }

    private Uri putLocal(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(ProviderContracts.ContextColumns.NAME, name);
        values.put(ProviderContracts.ContextColumns.VALUE, value);
        // The returned row Uri is what later update and delete calls address.
        return resolver.insert(Uri.parse("content://com.dmatics.kompis.context/local"), values);
    }

    /** Answers the permission prompt as the user does. */
    private void answer(Activity home, boolean grant) {
        // The last request must have asked for fine location first, or the answer would go to the
        // wrong prompt.
        assertEquals(LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) {
            // The grant is recorded before the callback, so permission checks made inside the
            // callback already see it.
            shadowOf(app).grantPermissions(LOCATION);
        }
        // The request code is echoed from the last request so the activity matches the answer to
        // its own prompt.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, new String[]{LOCATION},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private void fix(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time so the fix reads as fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        Platform.await(() -> true);
    }

    @Test
    public void clientContextCarriesTheDeviceAndWhatAWebAppSetsAndIsUploaded() throws Exception {
        Activity web = WebAppTest.open(home());
        ContextBridge bridge = (ContextBridge) shadowOf(WebAppTest.webView(web)).getJavascriptInterface("aiqInternalContext");
        // Writes the local entry "trip" with the JSON {"number":4711}; the three trailing strings
        // are passed through as given.
        bridge.setLocal("trip", "{\"number\":4711}", "1", "2", "3");
        // The entry appears under the provider "com.melvovel.aiq.apps" in the context document
        // once the bridge call has been handled.
        Platform.await(() -> part("com.melvovel.aiq.apps").has("trip"));

        // Only log text written after this length is searched below, so an upload logged earlier
        // cannot satisfy the check.
        int logged = Platform.log().length();
        syncs.syncNow();
        Document uploaded = Syncs.store().getAllDocumentsByTypeWithStatus("_clientcontext", SyncStatus.NOT_DELETED, "_global").get(0);
        assertEquals(SyncStatus.SYNCED, uploaded.getSyncStatus());
        // The upload must name this document's id in the log, alongside its SYNCED status.
        assertTrue(Platform.log().substring(logged).contains("docs " + uploaded.getId()));
        assertEquals(4711, part("com.melvovel.aiq.apps").getJSONObject("trip").getInt("number"));
        JSONObject device = part("com.melvovel.aiq.device");
        assertEquals(new DeviceIdGenerator(app).getDeviceId(), device.getString("id"));
        assertEquals("Android", device.getString("os"));
        assertEquals(Build.VERSION.RELEASE, device.getString("osVersion"));
        assertEquals("2.2.1", device.getString("clientVersion"));
    }

    @Test
    public void contextIsReadClientOverBackendAndLocalEntriesAreWritten() throws Exception {
        // The backend document file is saved first so the finally block restores it for the other
        // tests.
        Path backend = Platform.DATA.resolve("tkab/docs/_global/_backendcontext/backendcontext.json");
        byte[] original = Files.readAllBytes(backend);
        try {
            // The backend claims os "backend" for the device part and adds a session part the
            // client does not have.
            Platform.putDocument("_global", "_backendcontext", "backendcontext", "{\"com.melvovel.tkab.session\":"
                    + "{\"solution\":\"tkab\"},\"com.melvovel.aiq.device\":{\"os\":\"backend\"}}");
            Activity web = WebAppTest.open(home());
            WebView view = WebAppTest.webView(web);
            ((ContextBridge) shadowOf(view).getJavascriptInterface("aiqInternalContext"))
                    .getGlobal("com.melvovel.aiq.device", "7", "8", "9");
            // Waits for the callback carrying id '7', the first id given to getGlobal.
            Platform.await(() -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:aiq._internal.fireCallback('7'"));
            // Splitting on quotes gives "javascript:aiq._internal.fireCallback(", "7", ",", then
            // the second quoted argument, which is URL-safe Base64 of the JSON answer.
            String answer = new String(Base64.decode(shadowOf(view).getLastLoadedUrl().split("'")[3], Base64.URL_SAFE));
            // "Android" rather than "backend" shows the client's part wins over the backend's for
            // the same provider.
            assertEquals("Android", new JSONObject(answer).getString("os"));
        } finally {
            Platform.putDocument("_global", "_backendcontext", "backendcontext", new String(original, StandardCharsets.UTF_8));
        }

        Map<String, String> global = query("global");
        // A part only the backend has still shows through the global view.
        assertEquals("tkab", new JSONObject(global.get("com.melvovel.tkab.session")).getString("solution"));
        assertEquals("Android", new JSONObject(global.get("com.melvovel.aiq.device")).getString("os"));
        // Querying one name returns just that row, keyed by the name.
        assertEquals("Android", new JSONObject(query("global/com.melvovel.aiq.device").get("com.melvovel.aiq.device")).getString("os"));

        Uri trip = putLocal("trip", "{\"number\":4711}");
        assertEquals("{\"number\":4711}", query("local/trip").get("trip"));
        ContentValues values = new ContentValues();
        values.put(ProviderContracts.ContextColumns.VALUE, "{\"number\":4712}");
        // Updating the row Uri changes exactly one row, and the later "local" query sees the new
        // value.
        assertEquals(1, resolver.update(trip, values, null, null));
        assertEquals("{\"number\":4712}", query("local").get("trip"));
        assertEquals(1, resolver.delete(trip, null, null));
        // After the delete, the name is gone from the local rows.
        assertNull(query("local").get("trip"));
    }

    @Test
    public void homeExplainsAndAsksForLocationAndItsFixesGoIntoTheClientContext() throws Exception {
        // With a rationale wanted, home shows the explanation dialog first and requests nothing
        // until the user agrees.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        Activity home = home();
        TextView explanation = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(com.melvovel.aiq.R.string.permission_explanation_location), explanation.getText().toString());
        assertNull(shadowOf(home).getLastRequestedPermission());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is made only after the positive button, so the test waits for it before
        // answering.
        Platform.await(() -> shadowOf(home).getLastRequestedPermission() != null);
        answer(home, true);
        fix(59.33, 18.06);
        // Waits until the fix has reached the location part before reading it.
        Platform.await(() -> part("com.melvovel.aiq.location").has("latitude"));
        assertEquals(59.33, part("com.melvovel.aiq.location").getDouble("latitude"), 1e-9);
        assertEquals(18.06, part("com.melvovel.aiq.location").getDouble("longitude"), 1e-9);
    }

    @Test
    public void deniedLocationLeavesTheLocationOut() throws Exception {
        Activity home = home();
        answer(home, false);
        fix(59.33, 18.06);

        // No update listener is registered after a denial, so the simulated fix reaches nobody.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // The location part exists but stays an empty object.
        assertEquals(0, part("com.melvovel.aiq.location").length());
    }

    @Test
    public void theNextUserStartsWithoutTheLocalEntriesOfTheLast() throws Exception {
        Activity home = home();
        putLocal("trip", "{\"number\":4711}");
        shadowOf(home).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is done once the account manager holds no account.
        Platform.await(() -> !AiqAccountManager.getInstance().hasAccount());
        // The login screen comes back in a cleared task.
        ReflectionHelpers.callInstanceMethod(Activity.class, home, "performDestroy");

        // A second user logs in on a new login screen; the started activity is followed into home
        // before syncs settle.
        Activity login = LoginTest.login("driver2", "secret2", "4711");
        Platform.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        AppHost.follow(shadowOf(login).getNextStartedActivity());
        syncs.settle();
        assertEquals("driver2", AiqAccountManager.getInstance().getAccount().getUsername());
        // The entry put by the first user is gone from the local rows.
        assertTrue(query("local").isEmpty());
    }

    @Test
    public void anOpenLocalCursorHearsOfNewEntries() throws Exception {
        home();
        // A one-element array lets the observer, an inner class, set the flag the test waits on.
        boolean[] changed = new boolean[1];
        try (Cursor local = resolver.query(Uri.parse("content://com.dmatics.kompis.context/local"), null, null, null, null)) {
            // The observer is on the open cursor, so the insert below must notify the same Uri the
            // cursor was queried with.
            local.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            putLocal("trip", "{\"number\":4711}");
            Platform.await(() -> changed[0]);
        }
    }

    @Test
    public void locationListenersReadTheAddressOfTheFirstFixAndHearFixesAfterARestart() throws Exception {
        Activity home = home();
        // The fix comes before the listener is added and before permission is granted, so the
        // first callback delivers it later.
        fix(59.33, 18.06);
        LocationUpdatesListener updates = LocationUpdatesListener.getInstance();
        List<Location> heard = new ArrayList<>();
        updates.addLocationChangedListener(location -> {
            // Asked in the first callback only: asking again reads and announces the location again.
            if (heard.isEmpty()) {
                updates.getAddressOfLastKnownLocation();
            }
            heard.add(location);
        });
        answer(home, true);
        Platform.await(() -> !heard.isEmpty());
        // The first location heard is the fix made before the listener existed.
        assertEquals(59.33, heard.get(0).getLatitude(), 1e-9);

        // Destroying and initializing again stands for a restart; the listener added earlier must
        // still hear the next fix.
        updates.destroy();
        updates.initialize(home);
        fix(59.34, 18.07);
        // Waits for the newest location heard to carry the second fix's latitude.
        Platform.await(() -> heard.get(heard.size() - 1).getLatitude() == 59.34);
    }
}
