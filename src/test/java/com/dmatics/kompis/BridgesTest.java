package com.dmatics.kompis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.webkit.WebView;

import com.melvovel.aiq.jsapi.ClientBridge;
import com.melvovel.aiq.jsapi.CoreBridge;
import com.melvovel.aiq.jsapi.DataSyncBridge;
import com.melvovel.aiq.jsapi.DeviceBridge;
import com.melvovel.aiq.jsapi.DirectBridge;
import com.melvovel.aiq.jsapi.ExternalBridge;
import com.melvovel.aiq.jsapi.ImagingBridge;
import com.melvovel.aiq.jsapi.LocalStorageBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridges the web view holds, called as the page calls them; answers read from the callbacks sent. */
@RunWith(KompisTestRunner.class)
public class BridgesTest {

    private static final Pattern QUOTED = Pattern.compile("'([^']*)'");
    private Activity web;
    private WebView view;
    private int nextId;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        Syncs syncs = Syncs.watch();
        Activity home = LoginTest.loginToHome();
        syncs.settle();
        web = WebAppTest.open(home);
        view = WebAppTest.webView(web);
    }

    @SuppressWarnings("unchecked")
    private <T> T bridge(String name) {
        return (T) shadowOf(view).getJavascriptInterface("aiqInternal" + name);
    }

    private String id() {
        return String.valueOf(++nextId);
    }

    /** Waits for the page to be sent the callback with this id; answers its script. */
    private String script(String id) throws Exception {
        List<String> loaded = ((PageWebView) Shadow.extract(view)).loaded;
        Platform.await(() -> find(loaded, id) != null);
        return find(loaded, id);
    }

    private static String find(List<String> loaded, String id) {
        synchronized (loaded) {
            for (String url : loaded) {
                if (url.contains("('" + id + "'")) {
                    return url;
                }
            }
        }
        return null;
    }

    /** The quoted arguments of the callback with this id, from the id on. */
    private List<String> callback(String id) throws Exception {
        String url = script(id);
        List<String> args = new ArrayList<>();
        Matcher m = QUOTED.matcher(url.substring(url.indexOf("('" + id + "'")));
        while (m.find()) {
            args.add(m.group(1));
        }
        args.add(url.substring(url.indexOf("aiq._internal.") + 14, url.indexOf('(')));
        return args;
    }

    /** The error name a failure callback carried. */
    private String error(String id) throws Exception {
        Matcher m = Pattern.compile("fireFailureCallback\\('" + id + "', '[^']*', (\\w+),").matcher(script(id));
        return m.find() ? m.group(1) : null;
    }

    /** The value a success or failure callback carried. */
    private static String value(List<String> callback) {
        return new String(Base64.decode(callback.get(1), Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    @Test
    public void coreAnswersTheApplicationAndHandsOverStoredResults() throws Exception {
        CoreBridge core = bridge("Core");
        assertEquals("trafficinfo", core.getApplicationId());
        core.log("page", "hello");

        DataSyncBridge dataSync = bridge("DataSync");
        String ok = id();
        dataSync.getDocuments("TKAB.VehicleDefectReport", "", ok, id(), id());
        assertEquals("fireCallbackWithString", callback(ok).get(3));
        assertTrue(new JSONArray(core.fetchData(ok)).length() >= 0);
        assertEquals(null, core.fetchData(ok));
    }

    @Test
    public void corePausesAndResumesThePageWithTheStateItKept() throws Exception {
        List<String> loaded = ((PageWebView) Shadow.extract(view)).loaded;
        CoreBridge core = bridge("Core");
        // The page's part: it answers the pause with the state to keep.
        Thread page = new Thread(() -> {
            while (!loaded.contains("javascript:aiq._internal.pause();")) {
                Thread.yield();
            }
            core.finishPause("{\"scroll\":5}");
        });
        page.start();
        Activity recreated = AppHost.controller(web).recreate().get();
        page.join();

        WebView newView = WebAppTest.webView(recreated);
        CoreBridge newCore = (CoreBridge) shadowOf(newView).getJavascriptInterface("aiqInternalCore");
        newCore.getApplicationId();
        newCore.beginResume();
        Platform.await(() -> ((PageWebView) Shadow.extract(newView)).loaded.contains("javascript:aiq._internal.resume('{\"scroll\":5}');"));
    }

    @Test
    public void clientAnswersInfoUserSessionAndTitleAndDrawsButtons() throws Exception {
        ClientBridge client = bridge("Client");
        assertTrue(new JSONObject(client.getInfo()).length() > 0);
        String user = id();
        client.getCurrentUser(user, id());
        assertEquals("Anna Andersson", new JSONObject(value(callback(user))).getString("fullName"));
        String session = id();
        client.getSession(session, id());
        assertEquals("tkab", new JSONObject(value(callback(session))).getJSONObject("_data")
                .getJSONObject("com.melvovel.tkab.session").getString("solution"));

        client.setAppTitle("Trafik");
        Platform.await(() -> "Trafik".equals(String.valueOf(((AppCompatActivity) web).getSupportActionBar().getTitle())));

        String added = id();
        client.addButton("{\"label\":\"Refresh\",\"image\":\"aiq/aiq.js\",\"visible\":true}", added, id(), id(), "77");
        JSONObject button = new JSONObject(value(callback(added)));
        int buttonId = button.getInt("id");
        Platform.await(() -> shadowOf(web).getOptionsMenu() != null && shadowOf(web).getOptionsMenu().findItem(buttonId) != null);
        shadowOf(web).clickMenuItem(buttonId);
        callback("77");

        String unknown = id();
        client.deleteButton("999", id(), unknown, id());
        assertEquals("IdNotFoundError", error(unknown));
        client.closeApp();
        Platform.await(web::isFinishing);
    }

    @Test
    public void dataSyncCreatesReadsUpdatesFiltersAndDeletesDocumentsAndReportsEvents() throws Exception {
        DataSyncBridge dataSync = bridge("DataSync");
        CoreBridge core = bridge("Core");
        String synced = id();
        dataSync.bindEvent("synchronization-complete", synced);

        String created = id();
        dataSync.createDocument("TKAB.VehicleDefectReport", "{\"text\":\"Broken mirror\"}", created, id(), id());
        String docId = new JSONObject(value(callback(created))).getString("_id");
        String updated = id();
        dataSync.updateDocument(docId, "{\"text\":\"Broken mirror, left\"}", updated, id(), id());
        callback(updated);
        String read = id();
        dataSync.getDocument(docId, read, id(), id());
        callback(read);
        assertEquals("Broken mirror, left", new JSONObject(core.fetchData(read)).getString("text"));

        String filtered = id();
        dataSync.getDocuments("TKAB.VehicleDefectReport", "{\"text\":\"Broken.*left\"}", filtered, id(), id());
        callback(filtered);
        JSONArray found = new JSONArray(core.fetchData(filtered));
        assertEquals(1, found.length());
        String badFilter = id();
        dataSync.getDocuments("TKAB.VehicleDefectReport", "{\"text\":\"[\"}", id(), badFilter, id());
        assertEquals("InvalidArgumentError", error(badFilter));

        dataSync.synchronize();
        callback(synced);

        String deleted = id();
        dataSync.deleteDocument(docId, deleted, id(), id());
        callback(deleted);
        String unknown = id();
        dataSync.getDocument("no-such-document", id(), unknown, id());
        assertEquals("IdNotFoundError", error(unknown));
    }

    @Test
    public void localStorageKeepsDocumentsOnTheDevice() throws Exception {
        LocalStorageBridge local = bridge("LocalStorage");
        CoreBridge core = bridge("Core");
        String created = id();
        local.createDocument("Draft", "{\"text\":\"Half written\"}", created, id(), id());
        String docId = new JSONObject(value(callback(created))).getString("_id");
        String updated = id();
        local.updateDocument(docId, "{\"text\":\"Written\"}", updated, id(), id());
        callback(updated);
        String read = id();
        local.getDocument(docId, read, id(), id());
        callback(read);
        assertEquals("Written", new JSONObject(core.fetchData(read)).getString("text"));
        String deleted = id();
        local.deleteDocument(docId, deleted, id(), id());
        callback(deleted);
        String unknown = id();
        local.getDocument(docId, id(), unknown, id());
        assertEquals("IdNotFoundError", error(unknown));
    }

    @Test
    public void deviceAnswersInfoNetworkStatusAndConnectionChanges() throws Exception {
        DeviceBridge device = bridge("Device");
        assertEquals("Android", new JSONObject(device.getInfo()).getString("os"));
        String network = id();
        device.getNetworkInfo(network);
        assertEquals("true", value(callback(network)));

        String changed = id();
        ((DataSyncBridge) bridge("DataSync")).bindEvent("connection-status-changed", changed);
        ConnectivityManager connectivity = (ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        web.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("false", value(callback(changed)));
    }

    @Test
    public void externalOpensAMapAndDirectCallsThePlatform() throws Exception {
        ExternalBridge external = bridge("External");
        external.openMap("{\"latitude\":59.33,\"longitude\":18.06,\"label\":\"Depot\"}", id());
        Platform.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://maps.google.com/maps?&q=Depot@59.33,18.06", map.getDataString());

        DirectBridge direct = bridge("Direct");
        String called = id();
        direct.call("{\"endpoint\":\"vehicles\"}", called, id(), id());
        JSONArray answer = new JSONArray(value(callback(called)));
        assertEquals(200, answer.getJSONObject(1).getInt("status"));
        assertEquals("application/json", answer.getJSONObject(1).getString("contentType"));
        assertTrue(answer.get(0).toString().length() > 2);
        String missing = id();
        direct.call("{\"endpoint\":\"nothing-here\"}", id(), missing, id());
        assertEquals("ConnectionError", error(missing));
    }

    @Test
    public void imagingReturnsThePictureChosenInTheLibrary() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.copy(Paths.get("src/main/res/drawable/icon_app_default.png"), picture.toPath());
        ImagingBridge imaging = bridge("Imaging");
        String chosen = id();
        imaging.getImage(null, "library", chosen, id(), id());
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Platform.await(() -> (request[0] = shadowOf(web).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(request[0].intent.getAction()));

        shadowOf(web).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        File returned = new File(new JSONObject(value(callback(chosen))).getString("resourceUrl"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(returned.toPath()));
    }
}
