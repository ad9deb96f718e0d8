/*
 * Download tests against a local HTTP server. They cover files fetched into the cache, a cached
 * hit, a re-fetch after the file vanished, offline and empty-URI refusals, content-type, HTTP and
 * connection errors, and cancelling a slow transfer.
 */
package com.Evraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

public class FileDownloaderTest extends BoundClient {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	HttpServer server;
	String base;
	/**
	 * Written on server threads and read by the test thread, hence volatile.
	 */
	volatile String accept;

	/**
	 * Serves each path's own bytes as audio; .html as a page, /missing as 404, /slow.mp3 slowly.
	 */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, which base then records.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps the slow response from blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// HTML is sent with parameters, which tests that the downloader strips them before
			// comparing.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			try(OutputStream body = exchange.getResponseBody()) {
				// Length 0 asks for chunked output, which the slow path needs since its size is
				// not known up front. The other paths send exactly the path bytes, e.g. 6 for
				// /a.mp3.
				exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/slow") ? 0 : path.length());
				// The slow path streams 200 blocks of 1000 bytes at 20 ms intervals, about four
				// seconds, which leaves time to cancel.
				for(int i = 0; i < 200 && path.startsWith("/slow"); i++) {
					body.write(new byte[1000]);
					body.flush();
					Thread.sleep(20);
				}
				// The body is the path itself, so a file's content shows which URL it came from.
				body.write(path.getBytes());
			} catch(Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		((AudioCacheMap) service.cacheMap).cacheDirectory = folder.getRoot().getPath();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	void download(String uri, boolean autoPlay) {
		// AUTOPLAY is set so tests can check it comes back in the reply.
		host.app.startService(host.action("DOWNLOAD").putExtra("com.Evraren.extra.FROM_URI", uri).putExtra("com.Evraren.extra.AUTOPLAY", autoPlay));
	}

	@Test
	public void downloadsEachUrlIntoTheCache() throws Exception {
		download(base + "/a.mp3", true);
		download(base + "/b.mp3", false);
		host.runUntil(() -> host.heard("DOWNLOADED").size() == 2);

		assertEquals(2, host.heard("DOWNLOADING").size());
		assertEquals("audio/*", accept);
		List<Intent> downloaded = host.heard("DOWNLOADED");
		for(int i = 0; i < 2; i++) {
			String uri = base + (i==0 ? "/a.mp3" : "/b.mp3");
			assertEquals(uri, downloaded.get(i).getStringExtra("com.Evraren.extra.FROM_URI"));
			// The default is the opposite of the expected value, so a missing extra fails.
			assertEquals(i==0, downloaded.get(i).getBooleanExtra("com.Evraren.extra.AUTOPLAY", i!=0));
			assertEquals(CacheStatus.DOWNLOADED, service.getItemStatus(uri));
			assertTrue(service.isCached(uri));
			// Example: /a.mp3 should leave a file holding those six bytes.
			assertArrayEquals(uri.substring(base.length()).getBytes(), Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		}
	}

	@Test
	public void cachedFileIsReportedAndAMissingOneFetchedAgain() throws Exception {
		String uri = base + "/a.mp3";
		download(uri, false);
		host.runUntil(() -> host.heard("DOWNLOADED").size() == 1);
		// Asking again for a cached URI should give ALREADY_IN_CACHE with AUTOPLAY kept and status
		// READY, without a new download.
		download(uri, true);
		host.runUntil(() -> host.heard("ALREADY_IN_CACHE").size() == 1);
		assertEquals(CacheStatus.READY, service.getItemStatus(uri));
		assertTrue(host.heard("ALREADY_IN_CACHE").get(0).getBooleanExtra("com.Evraren.extra.AUTOPLAY", false));

		// Removing the file behind the service's back makes the next request fetch it again.
		assertTrue(new File(service.getItemPath(uri)).delete());
		download(uri, false);
		host.runUntil(() -> host.heard("DOWNLOADED").size() == 2);
		assertTrue(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void offlineOrWithoutUriNothingStarts() throws Exception {
		// An empty URI is refused.
		assertFalse(service.startDownload("", false, false));
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(base + "/a.mp3", false, false));
		// Refused requests start no service and add no item.
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(service.hasItem(base + "/a.mp3"));
	}

	@Test
	public void refusedAndFailedDownloadsReportErrors() throws Exception {
		download(base + "/page.html", false);
		download(base + "/missing.mp3", false);
		// Nothing listens on port 1, so the connection is refused.
		download("http://127.0.0.1:1/closed.mp3", false);
		host.runUntil(() -> host.heard("ERROR").size() == 3);

		// ERRORs arrive in request order because FileDownloader handles one request at a time: the
		// first is refused for its content type, the second fails with HTTP 404, the third cannot
		// connect.
		String[] expected = {"text/html", "404", "Connection refused"};
		for(int i = 0; i < 3; i++) {
			Intent error = host.heard("ERROR").get(i);
			String uri = error.getStringExtra("com.Evraren.extra.FILE");
			assertTrue(error.getStringExtra("com.Evraren.extra.ERROR_MESSAGE").contains(expected[i]));
			assertEquals(CacheStatus.ERROR, service.getItemStatus(uri));
			// No failed download leaves a file behind.
			assertFalse(new File(service.getItemPath(uri)).exists());
		}
		assertTrue(host.heard("ERROR").get(0).getStringExtra("com.Evraren.extra.FILE").endsWith("/page.html"));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = base + "/slow.mp3";
		download(uri, false);
		// DOWNLOADING is reached only after the checks pass, so by now the read loop is running or
		// about to start.
		host.runUntil(() -> service.getItemStatus(uri)==CacheStatus.DOWNLOADING);
		service.cancelDownload(uri);
		host.runUntil(() -> service.getItemStatus(uri)==CacheStatus.CANCELLED);
		// A cancelled download leaves no partial file.
		assertFalse(new File(service.getItemPath(uri)).exists());
	}
}
