/*
 * Tests of deleteItem, both through DELETE intents and by direct calls. They cover cached files,
 * uncached items, files already gone, and the offline case.
 */
package com.Evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class DeleteTest extends BoundClient {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Marks an item cached on an empty temp file without downloading anything.
	 */
	File cache(String uri) throws Exception {
		File file = folder.newFile();
		service.setItemPath(uri, file.getPath());
		service.setItemDownloaded(uri, true);
		return file;
	}

	@Test
	public void deletesCachedFiles() throws Exception {
		File a = cache(A);
		File b = cache(B);
		// Each DELETE is expected to start a FileDeleteTask, and each finished delete to broadcast
		// DELETED.
		host.app.startService(host.action("DELETE").putExtra("com.Evraren.extra.FROM_URI", A));
		host.app.startService(host.action("DELETE").putExtra("com.Evraren.extra.FROM_URI", B));
		host.runUntil(() -> host.heard("DELETED").size() == 2);

		assertFalse(a.exists() || b.exists());
		assertFalse(service.isCached(A) || service.isCached(B));
		// A deleted item goes back to READY and is no longer cached.
		assertEquals(CacheStatus.READY, service.getItemStatus(A));
		// DELETED carries the deleted path in TO_PATH and the item in FROM_URI.
		assertEquals(b.getPath(), host.heard("DELETED").get(1).getStringExtra("com.Evraren.extra.TO_PATH"));
		assertEquals(B, host.heard("DELETED").get(1).getStringExtra("com.Evraren.extra.FROM_URI"));
	}

	@Test
	public void uncachedOfflineAndMissingFilesDeleteNothing() throws Exception {
		// An item that is not cached is refused.
		assertFalse(service.deleteItem(A));

		File b = cache(B);
		// With the file already gone, deleteItem should return true and reset the item at once,
		// without a task.
		assertTrue(b.delete());
		assertTrue(service.deleteItem(B));
		assertFalse(service.isCached(B));
		assertEquals(CacheStatus.READY, service.getItemStatus(B));

		File a = cache(A);
		// Offline, deleteItem refuses, and both the file and the item stay as they are.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.deleteItem(A));
		host.deliver();
		assertTrue(a.exists());
		assertTrue(service.isCached(A));
		assertTrue(host.heard("DELETED").isEmpty());
	}
}
