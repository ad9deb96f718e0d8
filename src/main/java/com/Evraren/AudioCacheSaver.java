/*
 * Background service that writes a parcelled AudioCacheMap as text to a file in the app's files
 * folder. The reply names the same file, so a receiver can tell which save finished.
 */
package com.Evraren;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files folder, one request at a time off
 * the main thread, and broadcasts SAVED or ERROR naming FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.Evraren.extra.AUDIO_CACHE");
		String result = "SAVED";
		try {
			// Files.write creates the file or truncates it, so each save replaces the whole
			// earlier content.
			Files.write(new File(getFilesDir(), filename).toPath(), map.toText().getBytes(StandardCharsets.UTF_8));
		} catch(IOException e) {
			result = "ERROR";
		}
		// The action ends in SAVED or ERROR. Both carry FILENAME.
		Intent i = new Intent("com.Evraren.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
