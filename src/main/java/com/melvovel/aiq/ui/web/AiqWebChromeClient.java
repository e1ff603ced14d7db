/*
 * Copies messages from the web page's JavaScript console into the app's SLF4J log, at a level
 * matching the console level. Each entry is tagged with the last path segment of its source and
 * its line number, and the message is then passed on to Cordova's default handling.
 */
package com.melvovel.aiq.ui.web;

import android.webkit.ConsoleMessage;

import org.apache.cordova.Config;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiqWebChromeClient extends SystemWebChromeClient {
	private static final String TAG = AiqWebChromeClient.class.getSimpleName();
	private static final Logger LOGGER = LoggerFactory.getLogger(SystemWebChromeClient.class);

	protected AiqWebChromeClient(final SystemWebViewEngine parentEngine) {
		super(parentEngine);
	}

	@Override
	public boolean onConsoleMessage(final ConsoleMessage cm) {
		// Without a message or source, nothing is logged here and only the default handling runs.
		if((cm.message() == null) || (cm.sourceId() == null)) {
			return super.onConsoleMessage(cm);
		}
		final String[] pathSegments = cm.sourceId().split("/");
		final String sourceId = pathSegments[pathSegments.length - 1];
		if(sourceId.startsWith(Config.getStartUrl())) {
			LOG.d(TAG, "%s:%d %s", sourceId, cm.lineNumber(), cm.message());
		}
		// DEBUG and TIP both map to debug; a level with no case is not written to this logger.
		switch(cm.messageLevel()) {
			case DEBUG:
				LOGGER.debug("{}:{} {}", sourceId, cm.lineNumber(), cm.message());
				break;
			case ERROR:
				LOGGER.error("{}:{} {}", sourceId, cm.lineNumber(), cm.message());
				break;
			case LOG:
				LOGGER.info("{}:{} {}", sourceId, cm.lineNumber(), cm.message());
				break;
			case TIP:
				LOGGER.debug("{}:{} {}", sourceId, cm.lineNumber(), cm.message());
				break;
			case WARNING:
				LOGGER.warn("{}:{} {}", sourceId, cm.lineNumber(), cm.message());
				break;
		}
		return super.onConsoleMessage(cm);
	}
}
