/*
 * Keeps a single shared instance holding a WebViewController and forwards Java strings to the
 * page's JavaScript console through a javascript: URL loaded by that controller. Messages are
 * silently dropped until a controller is set or while the web view is not running.
 */
package com.melvovel.aiq.synchronization.local;

import com.melvovel.aiq.ui.web.WebViewController;

public class JsConsoleMessenger {
    private static JsConsoleMessenger ourInstance = new JsConsoleMessenger();

    private WebViewController controller;

    public static JsConsoleMessenger getInstance() {
        return ourInstance;
    }

    private JsConsoleMessenger() {
    }

    public void setWebViewController(WebViewController controller) {
        this.controller = controller;
    }

    public void sendMessage(String message) {
        if (WebViewController.isRunning() && this.controller != null) {
            // Escape the message so it stays inside the single-quoted JavaScript string literal
            String escaped = String.valueOf(message).replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            // For example, a message of it's becomes javascript:console.log('it\'s'); before it is
            // loaded.
            String jsFunction = "javascript:console.log('" + escaped + "');";
            controller.invokeLoadUrl(jsFunction);
        }
    }
}
