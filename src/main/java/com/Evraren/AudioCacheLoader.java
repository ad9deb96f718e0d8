/*
 * Background service that turns a saved cache file back into an AudioCacheMap and reports the
 * result by broadcast. The file is looked up by name under the app's files folder, and the reply
 * carries that same name so a receiver can match it to its request.
 */
package com.Evraren;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the map that AudioCacheSaver wrote to FILENAME, one request at a time off the main
 * thread, and broadcasts LOADED with it as AUDIO_CACHE, or ERROR when the file is missing or
 * does not hold a map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
		Intent i = new Intent("com.Evraren.AudioCacheLoader.broadcast.LOADED");
		try {
			String text = new String(Files.readAllBytes(new File(getFilesDir(), filename).toPath()), StandardCharsets.UTF_8);
			i.putExtra("com.Evraren.extra.AUDIO_CACHE", AudioCacheMap.fromText(text));
		} catch(Exception e) {
			i.setAction("com.Evraren.AudioCacheLoader.broadcast.ERROR");
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Both LOADED and ERROR carry the name.
		i.putExtra("com.Evraren.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
