/*
 * Tests the debug web server that the settings screen runs on localhost:8000. setUp reports Wi-Fi
 * as connected, opens settings for a user, presses the start button and confirms the warning, and
 * tearDown turns the feature off so the next test finds the port free. Tests speak HTTP through
 * get(), read replies with body() or bytes(), and walk the JSON "links" from the root to logs,
 * datasync launchables, document types, documents and attachments. A stopped server is recognised
 * by the hidden address view and a refused connection.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.utils.LogConfiguration;
import com.melvovel.appeardev.ui.settings.SettingsActivity;
import com.melvovel.appeardev.ui.settings.SettingsFragmentBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Developer mode: the debug web server that the settings screen starts for a user allowed to troubleshoot. */
@RunWith(KompisTestRunner.class)
public class DebugServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity settings;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        // Wi-Fi is reported as connected before settings open.
        wifi(true);
        settings = SettingsTest.settings("driver2", "secret2");
        // Turned on after the warning.
        SettingsTest.click(settings, R.id.settings_start_debug_server_button);
        SettingsTest.confirm();
        assertTrue(settings.findViewById(R.id.settings_debug_server_address_view).isShown());
    }

    @After
    public void tearDown() {
        ((SettingsFragmentBase) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).toggleDebugFeature(false);
    }

    /** The device's Wi-Fi comes or goes, and Android tells the app. */
    private void wifi(boolean on) throws Exception {
        // The network info is replaced first and then the connectivity broadcast is sent, so
        // receivers read the new state.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Platform.await(() -> true);
    }

    /**
     * Headers come as name, value pairs; an odd count throws at header[i + 1].
     */
    private static HttpURLConnection get(String path, String... header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8000" + path).openConnection();
        for (int i = 0; i < header.length; i += 2) {
            connection.setRequestProperty(header[i], header[i + 1]);
        }
        return connection;
    }

    private static byte[] bytes(HttpURLConnection connection) throws IOException {
        // Codes of 400 and above are read from the error stream, since getInputStream throws for
        // them.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    private static String body(HttpURLConnection connection) throws IOException {
        return new String(bytes(connection), StandardCharsets.UTF_8);
    }

    private static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.getJSONObject(i).optString(key))) {
                return items.getJSONObject(i);
            }
        }
        // Failing with the whole array shows which values were there.
        throw new AssertionError(value + " not in " + items);
    }

    private static String self(JSONObject item) throws Exception {
        return item.getJSONObject("links").getString("self");
    }

    /**
     * A ConnectException means nothing is listening on the port any more; any answer fails the
     * test.
     */
    private void assertStopped() throws IOException {
        assertEquals(View.GONE, settings.findViewById(R.id.settings_debug_server_address_view).getVisibility());
        try {
            get("/").getResponseCode();
            fail("The server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void developerModeServesLogsAndDataUntilTurnedOff() throws Exception {
        // The address view shows "localhost" here.
        assertEquals("localhost", SettingsTest.text(settings, R.id.settings_debug_server_address_view));
        JSONObject links = new JSONObject(body(get("/"))).getJSONObject("links");
        assertEquals("/logs", links.getString("logs"));

        HttpURLConnection logs = get(links.getString("logs"));
        String log = body(logs);
        assertEquals(200, logs.getResponseCode());
        assertTrue(log.contains("The account was created [name]: [driver2]"));
        // The range 0-9 is inclusive, so it is ten bytes, log.substring(0, 10), with status 206
        // and a Content-Range starting "bytes 0-9/".
        HttpURLConnection range = get("/logs", "Range", "bytes=0-9");
        assertEquals(log.substring(0, 10), body(range));
        assertEquals(206, range.getResponseCode());
        assertTrue(range.getHeaderField("Content-Range").startsWith("bytes 0-9/"));
        // A copy as new as the file: the header carries whole seconds.
        HttpURLConnection unchanged = get("/logs");
        // Two seconds ahead stays at or after the file's modification time even once both are cut
        // to whole seconds, so the server answers 304.
        unchanged.setIfModifiedSince(System.currentTimeMillis() + 2000);
        assertEquals(304, unchanged.getResponseCode());

        Document report = new Document("{\"text\":\"Broken mirror\"}", "TKAB.VehicleDefectReport", "tkab");
        Syncs.store().insert(report);
        Syncs.store().insertAttachment(report.getId(), "photo", new ByteArrayInputStream(new byte[]{1, 2, 3}), "image/jpeg", "tkab");
        // From datasync the launchable "trafficinfo" is found, then the document type, then the
        // document by its id, each by following its "self" link.
        String launchable = self(find(new JSONArray(body(get(links.getString("datasync")))), "_id", "trafficinfo"));
        String type = self(find(new JSONArray(body(get(launchable))), "_type", "TKAB.VehicleDefectReport"));
        JSONObject document = new JSONObject(body(get(self(find(new JSONArray(body(get(type))), "_id", report.getId())))));
        assertEquals("Broken mirror", document.getString("text"));
        // The attachment's own link returns the stored bytes with their content type.
        HttpURLConnection photo = get(self(document.getJSONObject("_attachments").getJSONObject("photo")));
        assertArrayEquals(new byte[]{1, 2, 3}, bytes(photo));
        assertEquals("image/jpeg", photo.getContentType());

        // With the log file gone, /logs answers 404.
        assertTrue(LogConfiguration.LOG_FILE.delete());
        assertEquals(404, get("/logs").getResponseCode());

        // Pressing the button again while running stops the server.
        SettingsTest.click(settings, R.id.settings_start_debug_server_button);
        assertStopped();
    }

    @Test
    public void losingWifiStopsTheServer() throws Exception {
        assertEquals(200, get("/").getResponseCode());
        wifi(false);
        assertStopped();
    }

    @Test
    public void aRangeOutsideTheLogIsNotSatisfiable() throws Exception {
        // A range starting far past the end of the log answers 416.
        assertEquals(416, get("/logs", "Range", "bytes=100000000-").getResponseCode());
    }

    @Test
    public void anUnknownPathIsNotFoundWithTheLinks() throws Exception {
        HttpURLConnection unknown = get("/settings");
        JSONObject error = new JSONObject(body(unknown));
        assertEquals(404, unknown.getResponseCode());
        assertEquals("invalid_request", error.getString("error"));
        // The error body nests the links one level deeper than the root's.
        assertEquals("/datasync", error.getJSONObject("links").getJSONObject("links").getString("datasync"));
    }

    @Test
    public void aSettingsScreenOpenedLaterTurnsTheServerOffAndLogoutStopsIt() throws Exception {
        // The first settings screen is destroyed and a new one opened while the server still runs.
        AppHost.controller(settings).pause().stop().destroy();
        settings = AppHost.follow(new Intent(app, SettingsActivity.class));
        // In the new screen the first press turns the running server off.
        SettingsTest.click(settings, R.id.settings_start_debug_server_button);
        assertStopped();

        SettingsTest.click(settings, R.id.settings_start_debug_server_button);
        SettingsTest.confirm();
        assertEquals(200, get("/").getResponseCode());
        // Logout alone must stop the server; the wait polls until a connection is refused.
        SettingsTest.click(settings, R.id.settings_logout_button);
        Platform.await(() -> {
            try {
                get("/").getResponseCode();
                return false;
            } catch (ConnectException stopped) {
                return true;
            }
        });
    }
}
