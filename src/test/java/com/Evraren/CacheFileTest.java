/*
 * Tests that save and load the cache through the service: the default file name, loading into a
 * new instance, error handling, switching files with selectCache, and the save made on destroy.
 */
package com.Evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import java.io.File;

public class CacheFileTest extends BoundClient {
	/**
	 * Counts every reply a save or load can produce. ERROR is included because heard matches by
	 * suffix.
	 */
	int replies() {
		return host.heard("SAVED").size() + host.heard("LOADED").size() + host.heard("ERROR").size();
	}

	void send(String action, String filename) throws Exception {
		int before = replies();
		host.app.startService(host.action(action).putExtra("com.Evraren.extra.FILENAME", filename));
		// Waits for the count to grow, so each call returns after at least one new reply.
		host.runUntil(() -> replies() > before);
	}

	String last(String name) {
		// FILENAME of the latest broadcast with that name.
		return host.heard(name).get(host.heard(name).size() - 1).getStringExtra("com.Evraren.extra.FILENAME");
	}

	@Test
	public void savesToTheNamedOrTheDefaultFile() throws Exception {
		send("SAVE_CACHE", "mine.dat");
		assertEquals("mine.dat", last("SAVED"));
		// With no name, the reply is expected to name com.Evraren_cache.dat.
		send("SAVE_CACHE", null);
		assertEquals("com.Evraren_cache.dat", last("SAVED"));
		assertTrue(new File(host.app.getFilesDir(), "mine.dat").exists());
		assertTrue(new File(host.app.getFilesDir(), "com.Evraren_cache.dat").exists());
	}

	@Test
	public void newInstanceLoadsSavedItemsAndKeepsItsMapOnError() throws Exception {
		service.setItemPath(A, "/a.mp3");
		service.setItemDownloaded(A, true);
		service.setItemProgressAndStatus(A, 100, CacheStatus.DOWNLOADED);
		service.setItemStatus(B, CacheStatus.ERROR);
		send("SAVE_CACHE", "items.dat");
		// The first instance is ended, so the one startAndBind returns next is a new object with
		// its own map.
		service.onDestroy();

		AudioCacheService loaded = host.startAndBind();
		send("LOAD_CACHE", "items.dat");
		assertEquals("items.dat", last("LOADED"));
		assertEquals("/a.mp3", loaded.getItemPath(A));
		assertTrue(loaded.isCached(A));
		assertEquals(100, loaded.getItem(A).progress);
		assertEquals(CacheStatus.DOWNLOADED, loaded.getItemStatus(A));
		assertEquals(CacheStatus.ERROR, loaded.getItemStatus(B));
		assertFalse(loaded.isCached(B));
		// Checks that a status change on the loaded map still produces a STATUS_CHANGE broadcast.
		loaded.setItemStatus(B, CacheStatus.QUEUED);
		host.deliver();
		assertEquals(B, host.heard("STATUS_CHANGE").get(host.heard("STATUS_CHANGE").size() - 1).getStringExtra("com.Evraren.extra.FILE"));

		// Loading a missing file must give one ERROR and leave the current map as it was, so B
		// keeps QUEUED.
		send("LOAD_CACHE", "none.dat");
		assertEquals(1, host.heard("ERROR").size());
		assertEquals(CacheStatus.QUEUED, loaded.getItemStatus(B));
	}

	@Test
	public void selectCacheSavesTheLoadedFileThenLoadsTheOther() throws Exception {
		// a.dat holds an empty map, and b.dat holds A as READY.
		send("SAVE_CACHE", "a.dat");
		service.setItemStatus(A, CacheStatus.READY);
		send("SAVE_CACHE", "b.dat");
		service.selectCache("a.dat");
		host.runUntil(() -> host.heard("LOADED").size() == 1);
		// Loading a.dat replaced the map, so A is gone.
		assertFalse(service.hasItem(A));

		service.setItemStatus(B, CacheStatus.READY);
		// Switching to b.dat should first save a.dat, which now holds B as READY, and then load
		// b.dat, which holds A but not B.
		service.selectCache("b.dat");
		host.runUntil(() -> host.heard("LOADED").size() == 2);
		assertEquals("a.dat", last("SAVED"));
		assertEquals("b.dat", last("LOADED"));
		// The save must be heard before the load.
		assertTrue(host.broadcasts.indexOf(host.heard("SAVED").get(2)) < host.broadcasts.indexOf(host.heard("LOADED").get(1)));
		assertTrue(service.hasItem(A));
		assertFalse(service.hasItem(B));

		// Selecting the file already loaded must start no service.
		service.selectCache("b.dat");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void stoppingSavesTheLoadedFile() throws Exception {
		send("SAVE_CACHE", "stop.dat");
		service.selectCache("stop.dat");
		host.runUntil(() -> host.heard("LOADED").size() == 1);
		service.setItemStatus(A, CacheStatus.READY);
		service.onDestroy();
		// Reads Robolectric's record of the saver's own SAVED broadcasts: the first comes from
		// send, the second from the save onDestroy starts.
		host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("com.Evraren.AudioCacheSaver.broadcast.SAVED")).count() == 2);

		AudioCacheService loaded = host.startAndBind();
		send("LOAD_CACHE", "stop.dat");
		// A new instance loading stop.dat sees the change made just before destroy.
		assertEquals(CacheStatus.READY, loaded.getItemStatus(A));
	}
}
