/*
 * IntentService that fetches one URI into one file per request and reports the outcome with
 * broadcasts. DOWNLOADING, DOWNLOADED and ERROR all carry FROM_URI. Downloads run one after
 * another on the worker thread, while CANCEL intents are handled on the main thread. The two share
 * state through the volatile fields, so a cancel can stop the read loop in the middle of a
 * transfer.
 */
package com.Evraren;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time off the main thread, and reports
 * through com.Evraren.FileDownloader.broadcast.* actions. A CANCEL is taken as it arrives and stops
 * the running download if it is for that URI.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written by the worker thread and read on the main thread, hence volatile. downloadingUri is
	 * null between downloads.
	 */
	volatile String downloadingUri;
	volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled at once instead of queued, because the worker thread is busy with the download
		// it should stop. A CANCEL for a URI that is not downloading right now is dropped, so a
		// queued download still runs later.
		if("com.Evraren.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if(intent.getStringExtra("com.Evraren.extra.FROM_URI").equals(downloadingUri)) {
				cancelled = true;
			}
			// This intent is never passed to super, so it never reaches onHandleIntent.
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Intent reply(String name, String fromUri) {
		Intent i = new Intent("com.Evraren.FileDownloader.broadcast." + name);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FROM_URI", fromUri);
		return i;
	}

	/**
	 * A response that is not 2xx, a content type in UNACCEPTABLE_MIME_TYPES, or a failed transfer
	 * leaves no file and broadcasts ERROR with what went wrong. Without OVERWRITE a file already
	 * at TO_PATH is left alone and is an error too.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.Evraren.extra.TO_PATH");
		File file = new File(toPath);
		// A TO_PATH that already exists is refused unless OVERWRITE is true.
		if(file.exists() && !intent.getBooleanExtra("com.Evraren.extra.OVERWRITE", false)) {
			sendBroadcast(reply("ERROR", fromUri).putExtra("com.Evraren.extra.ERROR_MESSAGE", "File already exists: " + toPath));
			return;
		}
		// Set before connecting, so a CANCEL that arrives while connecting is still seen. Clearing
		// cancelled keeps a cancel from an earlier download from stopping this one.
		downloadingUri = fromUri;
		cancelled = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.Evraren.extra.ACCEPT_HEADER"));
			// getResponseCode connects and reads the status line.
			int code = connection.getResponseCode();
			// Example: a 404 becomes an IOException reading "HTTP 404" plus the server's reason
			// phrase, which the catch below turns into ERROR.
			if(code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.Evraren.extra.UNACCEPTABLE_MIME_TYPES");
			// Example: "text/html; charset=utf-8" is compared as "text/html", so list entries
			// match only in lower case and without parameters. With no content type or no list,
			// the download goes on.
			if(type!=null && unacceptableTypes!=null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type);
			}
			// Sent only after the checks pass, so a refused download broadcasts ERROR without
			// DOWNLOADING.
			sendBroadcast(reply("DOWNLOADING", fromUri).putExtra("com.Evraren.extra.TO_PATH", toPath));
			// Both streams are closed before the file is deleted or reported, so a DOWNLOADED file
			// is complete on disk.
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int n;
				// cancelled is checked before each read, so a cancel takes effect after at most
				// one more read of up to 8192 bytes.
				while(!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			if(cancelled) {
				// A cancelled download leaves no partial file.
				file.delete();
				sendBroadcast(reply("CANCELLED", fromUri));
			}
			else {
				// AUTOPLAY is passed on unchanged for the receiver to act on.
				sendBroadcast(reply("DOWNLOADED", fromUri).putExtra("com.Evraren.extra.TO_PATH", toPath)
						.putExtra("com.Evraren.extra.AUTOPLAY", intent.getBooleanExtra("com.Evraren.extra.AUTOPLAY", false)));
			}
		} catch(IOException e) {
			// Reached for the two IOExceptions thrown above as well as for failed connects, reads
			// and writes. Anything already written is removed.
			file.delete();
			// toString includes the exception class, e.g. "java.net.ConnectException: Connection
			// refused".
			sendBroadcast(reply("ERROR", fromUri).putExtra("com.Evraren.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			// Cleared on every exit, so a CANCEL arriving after this download ended matches
			// nothing.
			downloadingUri = null;
			if(connection!=null) {
				connection.disconnect();
			}
		}
	}
}
