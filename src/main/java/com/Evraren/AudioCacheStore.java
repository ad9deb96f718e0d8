/*
 * Interface over per-item cache state, keyed by source URI. In AudioCacheMap, setters create
 * missing items, getters on unknown URIs read defaults, and only the status setters tell the
 * listener. The two path helpers build names inside getCacheDirectory().
 */
package com.Evraren;

/**
 * Item state of the audio cache, keyed by the URI each file is downloaded from. AudioCacheMap
 * holds it, and AudioCacheService hands every call on to its map.
 */
public interface AudioCacheStore {

	void setItemStatus(String fromUri, CacheStatus status);

	void setItemProgressAndStatus(String fromUri, int itemProgress, CacheStatus status);

	void setItemProgress(String fromUri, int itemProgress);

	void setListener(AudioCacheListener listener);

	String getCacheDirectory();

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	void setItemPath(String fromUri, String path);

	void setItemDownloaded(String fromUri, boolean downloaded);

	boolean isCached(String fromUri);

	String getItemPath(String fromUri);

	CacheStatus getItemStatus(String fromUri);

	String generateItemPath(String fromUri);

	String getItemFileName(String fromUri);
}
