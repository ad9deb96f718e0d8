/*
 * Manual run against real URLs, with no assertions. Its output goes to standard out, and it needs
 * network access for whatever URLs it is given.
 */
package com.Evraren;

import android.content.Intent;

import org.junit.Test;

/**
 * Runs the service the way an app does, with Robolectric as its host: binds it, sends START, a
 * DOWNLOAD for each URL in the system property urls (comma separated) and SAVE_CACHE, then prints
 * each broadcast heard and each item. Surefire runs it only when asked with -Dtest.
 */
public class AudioCacheExample extends BoundClient {

	@Test
	public void run() throws Exception {
		// Without the property, split yields one empty string, so urls has length 1 and one
		// DOWNLOAD with an empty URI is sent.
		String[] urls = System.getProperty("urls", "").split(",");
		host.app.startService(host.action("START"));
		for(String url : urls) {
			host.app.startService(host.action("DOWNLOAD").putExtra("com.Evraren.extra.FROM_URI", url));
		}
		// Each URL is expected to end in either DOWNLOADED or ERROR, so the wait ends once their
		// combined count reaches the number of URLs.
		host.runUntil(() -> host.heard("DOWNLOADED").size() + host.heard("ERROR").size() >= urls.length);
		host.app.startService(host.action("SAVE_CACHE"));
		host.runUntil(() -> !host.heard("SAVED").isEmpty());

		for(Intent intent : host.broadcasts) {
			System.out.println(intent.getAction() + " " + intent.getExtras());
		}
		for(String url : urls) {
			System.out.println(url + ": " + service.getItemStatus(url) + " " + service.getItemPath(url));
		}
	}
}
