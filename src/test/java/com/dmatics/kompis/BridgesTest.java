/*
 * Robolectric tests of the JavaScript bridges an AIQ web app uses. setUp logs in, lets the
 * resulting syncs settle, opens the web app and wraps it in a Page. Each test takes a bridge by
 * name and calls it as the page would, passing fresh callback ids. Results are then read per id:
 * page.value for a value, page.error for an error name, page.script for the loaded script. Larger
 * results are fetched again through Core.fetchData by id.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.melvovel.aiq.authentication.AiqAccountManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridges the web view holds, called as the page calls them; answers read from the callbacks sent. */
@RunWith(KompisTestRunner.class)
public class BridgesTest {

    /**
     * The web-app activity opened in setUp; tests drive its menu, its lifecycle and the intents it
     * starts.
     */
    private Activity web;
    private WebView view;
    private Page page;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        // watch is called before the login and settle after it, so the syncs the login sets off
        // are covered.
        Syncs syncs = Syncs.watch();
        Activity home = LoginTest.loginToHome();
        syncs.settle();
        web = WebAppTest.open(home);
        page = new Page(web);
        view = page.view;
    }

    @Test
    public void coreAnswersTheApplicationAndHandsOverStoredResults() throws Exception {
        CoreBridge core = page.bridge("Core");
        assertEquals("trafficinfo", core.getApplicationId());
        core.log("page", "hello");

        DataSyncBridge dataSync = page.bridge("DataSync");
        // Each call gets fresh ids from page.id(), and an id's position decides which outcome it
        // receives: in these tests the first stands for success and the second for failure.
        String ok = page.id();
        dataSync.getDocuments("TKAB.VehicleDefectReport", "", ok, page.id(), page.id());
        assertTrue(page.script(ok).contains("fireCallbackWithString"));
        // The documents are handed over by id through fetchData rather than inside the callback
        // script; the >= 0 check only confirms a JSON array came back.
        assertTrue(new JSONArray(core.fetchData(ok)).length() >= 0);
        // A second fetch of the same id gives null, so a stored result is handed over only once.
        assertEquals(null, core.fetchData(ok));
    }

    @Test
    public void corePausesAndResumesThePageWithTheStateItKept() throws Exception {
        List<String> loaded = page.loaded();
        CoreBridge core = page.bridge("Core");
        // The page's part: it answers the pause with the state to keep.
        Thread page = new Thread(() -> {
            while (!loaded.contains("javascript:aiq._internal.pause();")) {
                Thread.yield();
            }
            core.finishPause("{\"scroll\":5}");
        });
        // This local thread shadows the page field and plays the page script. It answers the pause
        // once the pause call has been loaded, while recreate runs on the test thread.
        page.start();
        // Recreating through the controller AppHost kept saves the state, destroys the activity
        // and brings it back as a new instance.
        Activity recreated = AppHost.controller(web).recreate().get();
        page.join();

        WebView newView = WebAppTest.webView(recreated);
        // The new activity's bridge is read straight from the new WebView under its JavaScript
        // name.
        CoreBridge newCore = (CoreBridge) shadowOf(newView).getJavascriptInterface("aiqInternalCore");
        newCore.getApplicationId();
        // The await passes only once the resume script carries the state that was given to
        // finishPause.
        newCore.beginResume();
        Platform.await(() -> new Page(recreated).loaded().contains("javascript:aiq._internal.resume('{\"scroll\":5}');"));
    }

    @Test
    public void clientAnswersInfoUserSessionAndTitleAndDrawsButtons() throws Exception {
        ClientBridge client = page.bridge("Client");
        assertTrue(new JSONObject(client.getInfo()).length() > 0);
        String user = page.id();
        client.getCurrentUser(user, page.id());
        assertEquals("Anna Andersson", new JSONObject(page.value(user)).getString("fullName"));
        String session = page.id();
        client.getSession(session, page.id());
        // The session document nests the solution under _data and then under the session's own
        // key.
        assertEquals("tkab", new JSONObject(page.value(session)).getJSONObject("_data")
                .getJSONObject("com.melvovel.tkab.session").getString("solution"));

        client.setAppTitle("Trafik");
        // The title is awaited rather than asserted at once because the change is applied
        // asynchronously.
        Platform.await(() -> "Trafik".equals(String.valueOf(((AppCompatActivity) web).getSupportActionBar().getTitle())));

        String added = page.id();
        // The last argument, 77, is the callback fired when the button is clicked. The image path
        // names a script file rather than a picture.
        client.addButton("{\"label\":\"Refresh\",\"image\":\"aiq/aiq.js\",\"visible\":true}", added, page.id(), page.id(), "77");
        JSONObject button = new JSONObject(page.value(added));
        // The bridge answers with the id the menu item gets; that item is then looked up and
        // clicked.
        int buttonId = button.getInt("id");
        Platform.await(() -> shadowOf(web).getOptionsMenu() != null && shadowOf(web).getOptionsMenu().findItem(buttonId) != null);
        shadowOf(web).clickMenuItem(buttonId);
        // Asking for the script of callback 77 is how the test checks that the click reached the
        // page.
        page.script("77");

        String unknown = page.id();
        // 999 names no button, so the failure id receives IdNotFoundError.
        client.deleteButton("999", page.id(), unknown, page.id());
        assertEquals("IdNotFoundError", page.error(unknown));
        client.closeApp();
        Platform.await(web::isFinishing);
    }

    @Test
    public void dataSyncCreatesReadsUpdatesFiltersAndDeletesDocumentsAndReportsEvents() throws Exception {
        DataSyncBridge dataSync = page.bridge("DataSync");
        CoreBridge core = page.bridge("Core");
        String synced = page.id();
        // Bound before any change, so the synchronize call near the end can be checked against it.
        dataSync.bindEvent("synchronization-complete", synced);

        String created = page.id();
        dataSync.createDocument("TKAB.VehicleDefectReport", "{\"text\":\"Broken mirror\"}", created, page.id(), page.id());
        // The generated id comes back under _id and is used by every later call on the document.
        String docId = new JSONObject(page.value(created)).getString("_id");
        String updated = page.id();
        dataSync.updateDocument(docId, "{\"text\":\"Broken mirror, left\"}", updated, page.id(), page.id());
        // Reading the script for an id confirms that callback fired before the next step relies on
        // its effect.
        page.script(updated);
        String read = page.id();
        dataSync.getDocument(docId, read, page.id(), page.id());
        page.script(read);
        // The read result comes through fetchData, and its text shows the update was stored.
        assertEquals("Broken mirror, left", new JSONObject(core.fetchData(read)).getString("text"));

        String attached = page.id();
        // The attachment's content comes from the app file named by resourceUrl, under a declared
        // image type.
        dataSync.createAttachment(docId, "{\"name\":\"photo\",\"contentType\":\"image/png\",\"resourceUrl\":\"aiq/aiq.js\"}",
                attached, page.id(), page.id());
        page.script(attached);
        String attachment = page.id();
        dataSync.getAttachment(docId, "photo", attachment, page.id(), page.id());
        JSONObject photo = new JSONObject(page.value(attachment));
        assertEquals("available", photo.getString("state"));
        // resourceUrl may carry a query string; the part before ? must be a file on disk.
        assertTrue(new File(photo.getString("resourceUrl").split("\\?")[0]).isFile());
        String gone = page.id();
        dataSync.deleteAttachment(docId, "photo", gone, page.id(), page.id());
        page.script(gone);
        String missing = page.id();
        // Here the failure id is in the second position, and NameNotFoundError on it shows the
        // attachment is gone.
        dataSync.getAttachment(docId, "photo", page.id(), missing, page.id());
        assertEquals("NameNotFoundError", page.error(missing));

        String filtered = page.id();
        // The field lists two patterns; the text ending in "left" matches, so exactly one document
        // is found.
        dataSync.getDocuments("TKAB.VehicleDefectReport", "{\"text\":[\"right$\", \"left$\"]}", filtered, page.id(), page.id());
        page.script(filtered);
        JSONArray found = new JSONArray(core.fetchData(filtered));
        assertEquals(1, found.length());
        String badFilter = page.id();
        // A lone [ is not a valid regular expression, so the call fails with InvalidArgumentError
        // instead of matching nothing.
        dataSync.getDocuments("TKAB.VehicleDefectReport", "{\"text\":\"[\"}", page.id(), badFilter, page.id());
        assertEquals("InvalidArgumentError", page.error(badFilter));

        dataSync.synchronize();
        // The synchronization-complete callback bound at the start must fire after synchronize.
        page.script(synced);

        String deleted = page.id();
        dataSync.deleteDocument(docId, deleted, page.id(), page.id());
        page.script(deleted);
        String unknown = page.id();
        // An unknown id gives IdNotFoundError on the failure id.
        dataSync.getDocument("no-such-document", page.id(), unknown, page.id());
        assertEquals("IdNotFoundError", page.error(unknown));
    }

    @Test
    public void localStorageKeepsDocumentsOnTheDevice() throws Exception {
        // The same create, update, read and delete cycle as for DataSync, but through LocalStorage
        // and with no synchronize.
        LocalStorageBridge local = page.bridge("LocalStorage");
        CoreBridge core = page.bridge("Core");
        String created = page.id();
        local.createDocument("Draft", "{\"text\":\"Half written\"}", created, page.id(), page.id());
        String docId = new JSONObject(page.value(created)).getString("_id");
        String updated = page.id();
        local.updateDocument(docId, "{\"text\":\"Written\"}", updated, page.id(), page.id());
        page.script(updated);
        String read = page.id();
        local.getDocument(docId, read, page.id(), page.id());
        page.script(read);
        assertEquals("Written", new JSONObject(core.fetchData(read)).getString("text"));
        String deleted = page.id();
        local.deleteDocument(docId, deleted, page.id(), page.id());
        page.script(deleted);
        String unknown = page.id();
        // After deletion the same id reads as unknown.
        local.getDocument(docId, page.id(), unknown, page.id());
        assertEquals("IdNotFoundError", page.error(unknown));
    }

    @Test
    public void deviceAnswersInfoNetworkStatusAndConnectionChanges() throws Exception {
        DeviceBridge device = page.bridge("Device");
        assertEquals("Android", new JSONObject(device.getInfo()).getString("os"));
        String network = page.id();
        device.getNetworkInfo(network);
        // With the shadow's default connectivity the answer is the bare string true.
        assertEquals("true", page.value(network));

        // The connection event is bound through DataSync, not Device.
        String changed = page.id();
        ((DataSyncBridge) page.bridge("DataSync")).bindEvent("connection-status-changed", changed);
        ConnectivityManager connectivity = (ConnectivityManager) web.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION imitates a lost
        // connection, and the bound callback gets false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        web.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("false", page.value(changed));
    }

    @Test
    public void externalOpensAMapAndDirectCallsThePlatform() throws Exception {
        ExternalBridge external = page.bridge("External");
        external.openMap("{\"latitude\":59.33,\"longitude\":18.06,\"label\":\"Depot\"}", page.id());
        // The map is started through the application, so the test waits until an activity start is
        // recorded there.
        Platform.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The label leads the query and the coordinates follow an @, in the order they were given.
        assertEquals("https://maps.google.com/maps?&q=Depot@59.33,18.06", map.getDataString());

        DirectBridge direct = page.bridge("Direct");
        String called = page.id();
        // The answer is a two-element array: the response body first, then its status and content
        // type.
        direct.call("{\"endpoint\":\"vehicles\"}", called, page.id(), page.id());
        JSONArray answer = new JSONArray(page.value(called));
        assertEquals(200, answer.getJSONObject(1).getInt("status"));
        assertEquals("application/json", answer.getJSONObject(1).getString("contentType"));
        assertTrue(answer.get(0).toString().length() > 2);
        String missing = page.id();
        // This endpoint is answered with ConnectionError on the failure id.
        direct.call("{\"endpoint\":\"nothing-here\"}", page.id(), missing, page.id());
        assertEquals("ConnectionError", page.error(missing));
    }

    @Test
    public void imagingReturnsThePictureChosenInTheLibrary() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // The picked picture is a copy of an app drawable, so its bytes can be compared with what
        // the bridge returns.
        Files.copy(Paths.get("src/main/res/drawable/icon_app_default.png"), picture.toPath());
        ImagingBridge imaging = page.bridge("Imaging");
        String chosen = page.id();
        // A null document id and the library source make the bridge start a chooser, which the
        // await below finds.
        imaging.getImage(null, "library", chosen, page.id(), page.id());
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Platform.await(() -> (request[0] = shadowOf(web).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(request[0].intent.getAction()));

        // Answering the chooser with RESULT_OK and the file's URI stands in for the user's pick;
        // it is delivered to the activity as an activity result.
        shadowOf(web).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        File returned = new File(new JSONObject(page.value(chosen)).getString("resourceUrl"));
        // The returned file must hold exactly the picked picture's bytes.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(returned.toPath()));
    }

    @Test
    public void clientFailsTheSessionAndTheUserWhenThereAreNone() throws Exception {
        ClientBridge client = page.bridge("Client");
        // Deleting the global backendcontext document leaves no session to answer with.
        Syncs.store().delete("backendcontext", "_global");
        String session = page.id();
        client.getSession(page.id(), session);
        assertEquals("IdNotFoundError", page.error(session));
        // With no account set, the current user is reported as ContainerError rather than as a
        // missing id.
        AiqAccountManager.getInstance().setAccountForTesting(null);
        String user = page.id();
        client.getCurrentUser(page.id(), user);
        assertEquals("ContainerError", page.error(user));
    }

    /**
     * Native graphics mode makes image decoding real, so a button image that is not a picture is
     * handled as on a device; the test only needs the button to appear.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clientShowsAButtonWhoseImageIsNoPicture() throws Exception {
        ClientBridge client = page.bridge("Client");
        String added = page.id();
        client.addButton("{\"label\":\"Help\",\"image\":\"aiq/aiq.js\",\"visible\":true}", added, page.id(), page.id(), "78");
        int buttonId = new JSONObject(page.value(added)).getInt("id");
        Platform.await(() -> shadowOf(web).getOptionsMenu() != null && shadowOf(web).getOptionsMenu().findItem(buttonId) != null);
    }

    @Test
    public void coreKeepsNoEarlierStateWhenThePageDoesNotAnswerAPause() throws Exception {
        List<String> loaded = page.loaded();
        CoreBridge core = page.bridge("Core");
        Thread answer = new Thread(() -> {
            while (!loaded.contains("javascript:aiq._internal.pause();")) {
                Thread.yield();
            }
            core.finishPause("{\"scroll\":5}");
        });
        answer.start();
        // The first save triggers a pause, which the thread answers with the scroll state.
        AppHost.controller(web).saveInstanceState(new Bundle());
        answer.join();
        // The page does not answer the second pause.
        Bundle saved = new Bundle();
        // The restored page must resume with an empty string, so the state kept by the first save
        // is not reused.
        AppHost.controller(web).saveInstanceState(saved);
        // A fresh activity built from the saved Bundle plays the restored one.
        Page restored = new Page(Robolectric.buildActivity(web.getClass(), web.getIntent()).setup(saved).get());
        CoreBridge restoredCore = restored.bridge("Core");
        restoredCore.getApplicationId();
        restoredCore.beginResume();
        Platform.await(() -> restored.loaded().contains("javascript:aiq._internal.resume('');"));
    }

    @Test
    public void dataSyncTellsTheBoundCallbackWhenAnAttachmentBecomesAvailable() throws Exception {
        DataSyncBridge dataSync = page.bridge("DataSync");
        String available = page.id();
        // The callback is bound to a document id and an attachment name before either exists.
        dataSync.bindAttachmentEvent("attachment-available", "report-photo", "photo", available);
        // Writing the attachment file and the document under Platform.DATA for the tkab solution
        // gives synchronize something new to pick up.
        Path dir = Platform.DATA.resolve("tkab/docs/tkab/TKAB.VehicleDefectReport/report-photo");
        Files.createDirectories(dir);
        Files.copy(Paths.get("src/main/res/drawable/icon_app_default.png"), dir.resolve("photo.png"));
        Platform.putDocument("tkab", "TKAB.VehicleDefectReport", "report-photo", "{\"text\":\"Cracked windscreen\"}");
        dataSync.synchronize();
        assertTrue(page.script(available).contains("'attachment-available'"));
    }

    @Test
    public void directReadsJsonWithACharsetAndSendsTheAppsOwnFiles() throws Exception {
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vehicle.json");
        Files.write(sent.toPath(), "{\"vehicle\":\"7101\"}".getBytes(StandardCharsets.UTF_8));
        DirectBridge direct = page.bridge("Direct");
        String stored = page.id();
        // The content type carries a charset parameter, and the answer is still read as JSON so
        // the vehicle field comes back.
        direct.call("{\"endpoint\":\"vehicle-note\",\"method\":\"post\",\"contentType\":\"application/json; charset=utf-8\","
                + "\"resourceUrl\":\"file://" + sent.getAbsolutePath() + "\"}", stored, page.id(), page.id());
        assertEquals("7101", new JSONArray(page.value(stored)).getJSONObject(0).getString("vehicle"));
    }

    @Test
    public void imagingReturnsThePictureForAnEmptyDocumentIdAndOnlyAnErrorForOneItCannotRead() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.copy(Paths.get("src/main/res/drawable/icon_app_default.png"), picture.toPath());
        ImagingBridge imaging = page.bridge("Imaging");
        String chosen = page.id();
        // An empty document id still returns a picture, the same as null.
        imaging.getImage("", "library", chosen, page.id(), page.id());
        pick(Uri.fromFile(picture));
        assertTrue(new File(new JSONObject(page.value(chosen)).getString("resourceUrl")).isFile());

        String failed = page.id();
        // The same id fills the first and third callback slots, so two callbacks on it would show
        // up as two loads naming it.
        imaging.getImage(null, "library", failed, page.id(), failed);
        pick(Uri.fromFile(new File(picture.getParentFile(), "gone.png")));
        page.script(failed);
        // The sleep and the await leave time for any second callback to appear before counting.
        Thread.sleep(500);
        Platform.await(() -> true);
        // Exactly one loaded script may name this id, so an unreadable pick is reported once and
        // nothing more.
        assertEquals(1, page.loaded().stream().filter(url -> url.contains("('" + failed + "'")).count());
    }

    /**
     * Waits for the chooser the imaging bridge starts and answers it with the given URI, the way a
     * user's pick would.
     */
    private void pick(Uri picture) throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Platform.await(() -> (request[0] = shadowOf(web).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(request[0].intent.getAction()));
        shadowOf(web).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
