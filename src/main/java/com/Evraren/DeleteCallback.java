/*
 * Carries an item's URI and path from deleteItem until the delete result arrives on the main
 * thread, then applies that result to the service's items and broadcasts it.
 */
package com.Evraren;

/**
 * Result of the FileDeleteTask that deleteItem starts for one item.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	/**
	 * A deleted file resets the item as a missing one does in deleteItem. A file that could not
	 * be deleted leaves the item as it was.
	 */
	void onDeleted(boolean deleted) {
		if(deleted) {
			// Downloaded is cleared before status is set, so whoever hears the READY change
			// already sees isCached false.
			service.setItemDownloaded(fromUri, false);
			service.setItemStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, path);
		}
		else {
			service.broadcastErrorMessage(fromUri, "Could not delete " + path);
		}
	}
}
