/*
 * Wraps a web app's WebView so tests can call its JavaScript bridges and read what the app sends
 * back. bridge fetches a registered interface by name, and id hands out callback ids 1, 2, 3 and
 * so on. The app's replies are the scripts PageWebView records from loadUrl. script, value and
 * error poll that list until a script naming the id appears, then parse it.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.util.Base64;
import android.webkit.WebView;

import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** A web app's page as its scripts see the bridges: calls them with callback ids, reads the callbacks sent. */
public final class Page {

    public final WebView view;
    /**
     * The counter belongs to each Page, so ids are unique only within one page.
     */
    private int nextId;

    public Page(Activity web) {
        view = WebAppTest.webView(web);
    }

    @SuppressWarnings("unchecked")
    public <T> T bridge(String name) {
        // Interfaces are registered as aiqInternal plus the name, e.g. aiqInternalMessaging.
        // Because the cast is unchecked, a wrong type argument only fails where the result is
        // used.
        return (T) shadowOf(view).getJavascriptInterface("aiqInternal" + name);
    }

    public String id() {
        return String.valueOf(++nextId);
    }

    public List<String> loaded() {
        return ((PageWebView) Shadow.extract(view)).loaded;
    }

    /** Waits for the page to be sent the callback with this id; answers its script. */
    public String script(String id) throws Exception {
        Platform.await(() -> find(id) != null);
        return find(id);
    }

    private String find(String id) {
        List<String> loaded = loaded();
        // loadUrl may add to the list from another thread, so the iteration holds the list's lock.
        synchronized (loaded) {
            for (String url : loaded) {
                // Matches a call whose first argument is this quoted id. The closing quote keeps
                // id 1 from matching a script for id 12.
                if (url.contains("('" + id + "'")) {
                    return url;
                }
            }
        }
        return null;
    }

    /** The value the callback with this id carried. */
    public String value(String id) throws Exception {
        // The second argument is the value in URL-safe Base64. If the pattern does not match,
        // group throws IllegalStateException.
        Matcher m = Pattern.compile("\\('" + id + "', '([^']*)'").matcher(script(id));
        m.find();
        return new String(Base64.decode(m.group(1), Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /** The error name the failure callback with this id carried. */
    public String error(String id) throws Exception {
        // The third argument, a bare word, is the error name; this returns null when the callback
        // for the id is not a failure callback.
        Matcher m = Pattern.compile("fireFailureCallback\\('" + id + "', '[^']*', (\\w+),").matcher(script(id));
        return m.find() ? m.group(1) : null;
    }
}
