/*
 * Mutable record of one item. Its field defaults are what an unknown URI reads as.
 */
package com.Evraren;

/**
 * State of one cached audio file.
 */
public class CacheItem {
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public int progress;
	public boolean downloaded;

	/**
	 * A new item each time, so changing it changes no map.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
