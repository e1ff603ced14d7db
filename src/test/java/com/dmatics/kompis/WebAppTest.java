/*
 * Opens the downloaded launchable from the home screen and checks the web app screen it starts.
 * setUp logs in under a Syncs watcher and settles, so the launchable is stored first. open() taps
 * the first launchable once its progress is gone, follows the started intent through AppHost, then
 * plays what renderer and page scripts would: page started and finished callbacks for the last
 * loaded URL, then the bridge's getApplicationId and beginResume. webView finds the screen's
 * WebView by searching its view tree.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvovel.aiq.jsapi.CoreBridge;
import com.melvovel.tkab.ui.home.phone.PhoneHomeActivity;
import com.melvovel.tkab.ui.web.KompisWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class WebAppTest {

    private Activity home;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        Syncs syncs = Syncs.watch();
        home = LoginTest.loginToHome();
        syncs.settle();
    }

    /** Taps the downloaded launchable on the home screen and answers the screen that opens. */
    static Activity open(Activity home) throws Exception {
        // Only the first button and first progress view are checked, and the tap goes to that
        // button.
        Platform.await(() -> LaunchablesTest.shown(home, R.id.launchable_button).size() > 0
                && LaunchablesTest.shown(home, R.id.launchable_progress).get(0).getVisibility() == View.GONE);
        LaunchablesTest.shown(home, R.id.launchable_button).get(0).performClick();
        // Peeking waits without consuming the intent; getNextStartedActivity then takes it, so a
        // later open on the same home sees only the newer one.
        Platform.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity web = AppHost.follow(shadowOf(home).getNextStartedActivity());
        // The renderer's part: the page loads and its scripts run.
        WebView view = webView(web);
        String page = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        // aiq/aiq.js at load: the start-up handshake.
        CoreBridge core = (CoreBridge) shadowOf(view).getJavascriptInterface("aiqInternalCore");
        // The return value is unused; both calls are made for their effect on the bridge, in the
        // handshake's order.
        core.getApplicationId();
        core.beginResume();
        Platform.await(() -> true);
        return web;
    }

    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first over children in order; the first WebView found wins, and null comes back if the
     * tree holds none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tappingALaunchableOpensItsIndexWithTitleAndGoesBackHome() throws Exception {
        Activity web = open(home);

        assertEquals(KompisWebViewActivity.class, web.getClass());
        WebView view = webView(web);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("/tkab/trafficinfo/index.html"));
        assertEquals("Traffic Info", String.valueOf(((AppCompatActivity) web).getSupportActionBar().getTitle()));
        assertNotNull(shadowOf(view).getJavascriptInterface("aiqInternalCore"));

        // The home menu item must start PhoneHomeActivity from the web screen and finish the web
        // screen.
        shadowOf(web).clickMenuItem(R.id.action_home);
        assertEquals(PhoneHomeActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());

        // Back with no page history closes the web app.
        Activity again = open(home);
        // Finishing is polled with Platform.await rather than asserted straight after
        // onBackPressed.
        again.onBackPressed();
        Platform.await(again::isFinishing);
    }

    @Test
    public void webAppPagesReadNoOtherOriginsFromTheirFiles() throws Exception {
        // Pages loaded from files must not get universal access from file URLs.
        assertFalse(webView(open(home)).getSettings().getAllowUniversalAccessFromFileURLs());
    }
}
