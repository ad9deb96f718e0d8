/*
 * Lifecycle states of one item. NONE is the default for new items.
 */
package com.Evraren;

public enum CacheStatus {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
