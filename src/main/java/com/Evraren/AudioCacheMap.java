/*
 * Holds every cache item by its source URI, together with the folder where item files are created.
 * Setters create items on demand, and status setters tell the single listener. The same text form,
 * built by toText and read back by fromText, is used both to write the parcel and to save to disk,
 * so the two always agree.
 */
package com.Evraren;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items keyed by URI, and the folder their files go to. The map travels as a
 * parcelable extra and is saved to a file in the same plain text: the folder on the first line,
 * then a line per item with URI, path, status, progress and downloaded flag split by tabs.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * A single shared instance with the default folder and no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keys are source URIs. The first setter called for a URI adds its key, and nothing in this
	 * class removes one.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	/**
	 * java.io.tmpdir is the app's cache folder on Android, so no Context is needed.
	 */
	String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

	/**
	 * Null means no one is told. It is not written to the parcel, so a copy starts with none.
	 */
	AudioCacheListener listener;

	/**
	 * Setters go through here, so setting anything on a new URI adds its item.
	 */
	private CacheItem item(String fromUri) {
		return items.computeIfAbsent(fromUri, uri -> new CacheItem());
	}

	@Override
	public void setItemStatus(String fromUri, CacheStatus status) {
		item(fromUri).status = status;
		if(listener!=null) {
			listener.onStatusChange(fromUri, status);
		}
	}

	@Override
	public void setItemProgressAndStatus(String fromUri, int itemProgress, CacheStatus status) {
		// Progress is set before status, so a listener told of the status already reads the new
		// progress.
		setItemProgress(fromUri, itemProgress);
		setItemStatus(fromUri, status);
	}

	@Override
	public void setItemProgress(String fromUri, int itemProgress) {
		// Progress alone tells the listener nothing; only setItemStatus does.
		item(fromUri).progress = itemProgress;
	}

	@Override
	public void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI reads as a fresh item with an empty path, NONE, progress 0 and not
		// downloaded. Reading adds nothing, so hasItem stays false.
		return item!=null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	@Override
	public void setItemDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public boolean isCached(String fromUri) {
		// True only after setItemDownloaded(true). A path or status on its own is not enough.
		return getItem(fromUri).downloaded;
	}

	@Override
	public String getItemPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public CacheStatus getItemStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	/**
	 * A path in the cache folder that no file occupies yet: the item's file name, with a number
	 * put in front while that name is taken.
	 */
	@Override
	public String generateItemPath(String fromUri) {
		String name = getItemFileName(fromUri);
		File file = new File(cacheDirectory, name);
		// Only existence is checked. Example: if a.mp3 is taken, 1_a.mp3 is tried next, then
		// 2_a.mp3, until a free name turns up.
		for(int i = 1; file.exists(); i++) {
			file = new File(cacheDirectory, i + "_" + name);
		}
		return file.getPath();
	}

	/**
	 * The last segment of the URI's path, with characters a file name should not hold replaced.
	 */
	@Override
	public String getItemFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		return name!=null ? name.replaceAll("[^\\w.-]", "_") : "audio";
	}

	String toText() {
		StringBuilder text = new StringBuilder(cacheDirectory);
		// Lines follow HashMap order, so saved line order may differ between saves. fromText does
		// not depend on it.
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// Status is written as the enum name, which valueOf reads back.
			text.append('\n').append(entry.getKey()).append('\t').append(item.path).append('\t').append(item.status)
					.append('\t').append(item.progress).append('\t').append(item.downloaded);
		}
		return text.toString();
	}

	static AudioCacheMap fromText(String text) {
		String[] lines = text.split("\n");
		AudioCacheMap map = new AudioCacheMap();
		map.cacheDirectory = lines[0];
		for(int i = 1; i < lines.length; i++) {
			// A limit of -1 keeps empty fields, so an empty path reads back as an empty string.
			String[] fields = lines[i].split("\t", -1);
			// item() is used rather than a setter, so no listener is told. A URI that appears
			// twice keeps the fields of its last line.
			CacheItem item = map.item(fields[0]);
			item.path = fields[1];
			// An unknown status name, a non-numeric progress or a short line throws here.
			// AudioCacheLoader catches that and replies ERROR.
			item.status = CacheStatus.valueOf(fields[2]);
			item.progress = Integer.parseInt(fields[3]);
			// Anything other than "true", in any case, reads as false.
			item.downloaded = Boolean.parseBoolean(fields[4]);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole map goes into one string, which CREATOR hands to fromText.
		dest.writeString(toText());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			return fromText(source.readString());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
