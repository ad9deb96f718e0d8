/*
 * Tests of the bound service's item state, its status broadcasts and listener, and of
 * AudioCacheMap used directly: defaults, path generation and the parcel round trip.
 */
package com.Evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioCacheServiceTest extends BoundClient {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void boundClientHoldsServiceAndItsReceiverHearsDownloader() throws Exception {
		// START must reach the instance already bound, not a second one.
		host.app.startService(host.action("START"));
		host.deliver();
		assertSame(service, host.live.get(AudioCacheService.class.getName()));

		service.setItemStatus(A, CacheStatus.QUEUED);
		// Sent as if by FileDownloader. The service is expected to set DOWNLOADING and relay its
		// own AudioCache DOWNLOADING broadcast with TO_PATH kept.
		host.app.sendBroadcast(new Intent("com.Evraren.FileDownloader.broadcast.DOWNLOADING")
				.putExtra("com.Evraren.extra.FROM_URI", A).putExtra("com.Evraren.extra.TO_PATH", "/a.mp3"));
		host.deliver();
		assertEquals(CacheStatus.DOWNLOADING, service.getItemStatus(A));
		assertEquals("/a.mp3", host.heard("DOWNLOADING").get(0).getStringExtra("com.Evraren.extra.TO_PATH"));
	}

	@Test
	public void clientSetsItemsAndHearsEachStatusChange() throws Exception {
		List<String> changes = new ArrayList<String>();
		service.setListener((uri, status) -> changes.add(uri + " " + status));
		// Setting path and downloaded must not count as status changes.
		service.setItemPath(A, "/a.mp3");
		service.setItemDownloaded(A, true);
		service.setItemProgressAndStatus(A, 40, CacheStatus.DOWNLOADING);
		service.setItemStatus(A, CacheStatus.READY);
		// Delivering lets the STATUS_CHANGE broadcasts reach the host receiver.
		host.deliver();

		assertTrue(service.isCached(A));
		assertEquals("/a.mp3", service.getItemPath(A));
		assertEquals(40, service.getItem(A).progress);
		assertEquals(CacheStatus.READY, service.getItemStatus(A));
		// Exactly two changes are heard: setItemProgressAndStatus counts once, and the path and
		// downloaded setters not at all.
		assertEquals(Arrays.asList(A + " DOWNLOADING", A + " READY"), changes);
		List<Intent> broadcasts = host.heard("STATUS_CHANGE");
		assertEquals(2, broadcasts.size());
		// The broadcast names the item in FILE and the status by its enum name in STATUS.
		assertEquals(A, broadcasts.get(1).getStringExtra("com.Evraren.extra.FILE"));
		assertEquals("READY", broadcasts.get(1).getStringExtra("com.Evraren.extra.STATUS"));
	}

	@Test
	public void unknownUrisReadEmptyAndOnlyDownloadedItemsAreCached() {
		AudioCacheMap map = new AudioCacheMap();
		assertFalse(map.hasItem(A));
		// An unknown URI reads NONE, an empty path and not downloaded, and stays absent.
		assertEquals(CacheStatus.NONE, map.getItemStatus(A));
		assertEquals("", map.getItemPath(A));
		assertFalse(map.getItem(A).downloaded);
		map.setItemPath(A, "/a.mp3");
		assertTrue(map.hasItem(A));
		// Having an item is not the same as being cached.
		assertFalse(map.isCached(A));
		map.setItemDownloaded(A, true);
		assertTrue(map.isCached(A));
	}

	@Test
	public void generatedPathIsInCacheFolderAndNotTaken() throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		map.cacheDirectory = folder.getRoot().getPath();
		// The decoded last segment "my song.mp3" should become "my_song.mp3", with the query
		// ignored.
		String uri = "http://127.0.0.1/dir/my%20song.mp3?x=1";
		String first = map.generateItemPath(uri);
		assertEquals(new File(folder.getRoot(), "my_song.mp3").getPath(), first);
		// Creating the first file forces the next call to pick another free name in the same
		// folder.
		assertTrue(new File(first).createNewFile());
		String second = map.generateItemPath(uri);
		assertNotEquals(first, second);
		assertEquals(folder.getRoot(), new File(second).getParentFile());
		assertFalse(new File(second).exists());
	}

	@Test
	public void parcelKeepsEveryItemAndTheFolder() {
		AudioCacheMap map = new AudioCacheMap();
		map.cacheDirectory = "/cache";
		map.setItemPath(A, "/cache/a.mp3");
		map.setItemDownloaded(A, true);
		map.setItemProgressAndStatus(A, 100, CacheStatus.DOWNLOADED);
		// B has only a status, so its other fields travel as defaults.
		map.setItemStatus(B, CacheStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinding is needed so CREATOR reads from the start of what was written.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

		assertEquals("/cache", copy.getCacheDirectory());
		assertEquals("/cache/a.mp3", copy.getItemPath(A));
		assertTrue(copy.isCached(A));
		assertEquals(100, copy.getItem(A).progress);
		assertEquals(CacheStatus.DOWNLOADED, copy.getItemStatus(A));
		assertEquals(CacheStatus.ERROR, copy.getItemStatus(B));
	}
}
