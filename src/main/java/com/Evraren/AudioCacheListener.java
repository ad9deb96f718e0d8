/*
 * Callback a store calls with an item's URI and the status just set.
 */
package com.Evraren;

/**
 * Told by the map each time an item's status is set.
 */
public interface AudioCacheListener {
	void onStatusChange(String fromUri, CacheStatus status);
}
