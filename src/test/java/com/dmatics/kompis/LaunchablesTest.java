/*
 * Checks launchables after a Kompis login: their rows in the content provider, the files extracted
 * for them, and how the home pager shows them. setUp logs in and settles the first sync. Each test
 * then writes launchable or notification documents, calls syncNow and waits until shown(), which
 * lays out the window and collects views by id, reflects the change. shown() is also used by
 * DeveloperHomeTest.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvovel.aiq.providers.ProviderContracts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(KompisTestRunner.class)
public class LaunchablesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Syncs syncs;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        syncs = Syncs.watch();
        // Every test starts on the home screen, with the sync that login starts already finished.
        home = LoginTest.loginToHome();
        syncs.settle();
    }

    private Cursor launchables() {
        // Returns all launchables through the app's provider authority; the callers close the
        // cursor with try-with-resources.
        return app.getContentResolver().query(ProviderContracts.Launchables.getContentUri("com.dmatics.kompis.launchables"),
                null, null, null, null);
    }

    /** The views of the pager's pages, laid out as the screen shows them. */
    static List<View> shown(Activity activity, int id) {
        // Measures and lays out the whole window at exactly 480 by 800 on every call, so the pager
        // has created and placed the page views that views added since the last call belong to.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    /**
     * Walks depth-first and checks a view before its children, so the list follows layout order;
     * the root itself can also match.
     */
    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    @Test
    public void aDownloadedLaunchableIsExtractedWithTheScriptsAndItsIcon() throws Exception {
        Platform.await(() -> {
            // A new cursor is opened and closed on each poll, so every poll sees the latest rows.
            try (Cursor c = launchables()) {
                return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("downloadStatus")) == 1;
            }
        });
        try (Cursor c = launchables()) {
            // Moves to the trafficinfo row; the loop body is empty because the condition does the
            // work.
            while (c.moveToNext() && !"trafficinfo".equals(c.getString(c.getColumnIndexOrThrow("id")))) {
                // the example's launchable; other tests may add more
            }
            assertEquals("Traffic Info", c.getString(c.getColumnIndexOrThrow("name")));
            // The url column holds a file URI; the scripts must sit beside its index.html.
            File index = new File(Uri.parse(c.getString(c.getColumnIndexOrThrow("url"))).getPath());
            assertEquals("index.html", index.getName());
            assertTrue(index.isFile());
            assertTrue(new File(index.getParentFile(), "cordova.js").isFile());
            assertTrue(new File(index.getParentFile(), "aiq/aiq.js").isFile());
            assertTrue(new File(c.getString(c.getColumnIndexOrThrow("icon"))).isFile());
        }
        // Queries one launchable by its id and organization, as opposed to the full list above.
        Uri one = ProviderContracts.Launchables.buildLaunchableUri("com.dmatics.kompis.launchables", "trafficinfo", "tkab");
        try (Cursor c = app.getContentResolver().query(one, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("trafficinfo", c.getString(c.getColumnIndexOrThrow("id")));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homePagerShowsTheLaunchableWithTitleIconAndBadge() throws Exception {
        Platform.await(() -> shown(home, R.id.launchable_text).size() > 0);
        assertEquals("TRAFFIC INFO", ((TextView) shown(home, R.id.launchable_text).get(0)).getText().toString());
        assertTrue(((ImageButton) shown(home, R.id.launchable_button).get(0)).getDrawable() != null);

        Platform.putDocument("tkab", "_notification", "trafficinfo-badge", "{\"_launchable\":\"trafficinfo\",\"message\":\"2\"}");
        syncs.syncNow();
        // The badge text comes from the message field of the notification document written above.
        Platform.await(() -> "2".equals(((TextView) shown(home, R.id.launchable_notification_text).get(0)).getText().toString()));
        assertEquals(View.VISIBLE, shown(home, R.id.launchable_notification_container).get(0).getVisibility());
    }

    @Test
    public void progressShowsWhileALaunchableDownloadsAndNoAppsViewWhenThereIsNone() throws Exception {
        Path news = Platform.DATA.resolve("tkab/docs/tkab/_launchable/news");
        Files.createDirectories(news.resolve("content"));
        Files.write(news.resolve("content/index.html"), "<h1>News</h1>".getBytes(StandardCharsets.UTF_8));
        // The empty content.tmp keeps the news launchable downloading until it is deleted below.
        Files.write(news.resolve("content.tmp"), new byte[0]);
        Path trafficInfo = Platform.DATA.resolve("tkab/docs/tkab/_launchable/trafficinfo.json");
        // Kept so that finally can restore the traffic info document this test deletes.
        byte[] trafficInfoJson = Files.readAllBytes(trafficInfo);
        try {
            Platform.putDocument("tkab", "_launchable", "news", "{\"name\":\"News\"}");
            syncs.syncNow();
            Platform.await(() -> shown(home, R.id.launchable_text).size() == 2);
            // get(0) is taken to be the news page's progress view.
            View newsProgress = shown(home, R.id.launchable_progress).get(0);
            assertEquals(View.VISIBLE, newsProgress.getVisibility());

            // With the .tmp file gone, the next sync lets the download finish and the progress
            // view disappear.
            Files.delete(news.resolve("content.tmp"));
            syncs.syncNow();
            Platform.await(() -> shown(home, R.id.launchable_progress).get(0).getVisibility() == View.GONE);

            // Removing both documents leaves no launchables, and the home shows its no-apps view.
            Files.delete(trafficInfo);
            Files.delete(news.getParent().resolve("news.json"));
            syncs.syncNow();
            Platform.await(() -> shown(home, R.id.home_no_apps_view).get(0).getVisibility() == View.VISIBLE);
        } finally {
            // Puts traffic info back and drops news, even if an assertion failed.
            Files.write(trafficInfo, trafficInfoJson);
            Files.deleteIfExists(news.getParent().resolve("news.json"));
        }
    }
}
