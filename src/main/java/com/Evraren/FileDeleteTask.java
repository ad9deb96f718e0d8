/*
 * AsyncTask that deletes one file on a worker thread and hands the outcome to a DeleteCallback on
 * the main thread.
 */
package com.Evraren;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its DeleteCallback on the
 * main thread whether the file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// Counts as deleted when delete succeeds or when nothing is there afterwards, such as a
		// file that was already removed.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
