/*
 * Keeps a map of audio items keyed by source URI and coordinates the services that download files
 * and that save and load that map. Callers reach it through start intents or a binder, and the
 * store methods forward to cacheMap, treating a null map as empty. Downloads, saves and loads are
 * launched with startService and finish asynchronously through the three receivers registered in
 * onCreate, which write back into the package-private fields. Switching cache files is ordered:
 * the current map is saved first, and the requested file is loaded only once that save is
 * reported.
 */
package com.Evraren;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

	/**
	 * Set only when the loader receiver accepts a LOADED report; while empty, selectCache loads
	 * directly because there is nothing to save.
	 */
	String cacheFileName ="";
	
	/**
	 * File to load once the running save is reported; empty means nothing is waiting. Set by
	 * selectCache and consumed by the saver receiver or by startLoad.
	 */
	String pendingFileName ="";

	boolean loading;
	boolean saving;

	/**
	 * Replaced by each loaded map and set to null in onDestroy, which is why every method here
	 * checks it for null.
	 */
	AudioCacheStore cacheMap = new AudioCacheMap();

	/**
	 * Name of the running load and save. startLoad and startSave refuse a name equal to these, so
	 * a file is not requested twice while in progress. Both start null and are set to "" in
	 * onCreate.
	 */
	String loadingFileName;
	String savingFileName;
	
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

	private final Handler handler = new Handler();

	AudioCacheListener listener;

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33, a receiver registered at runtime must state whether other apps may send to
		// it, and RECEIVER_NOT_EXPORTED limits it to broadcasts from within the app. Older
		// versions take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}

	private void startSave(String filename) {
		// Sends the whole map to the saver service as a parcelable extra, together with the target
		// name. Nothing is sent for an empty name, a null map, or a name already being saved. The
		// map must be an AudioCacheMap for the cast to succeed.
		if(filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);

			saveIntent.putExtra("com.Evraren.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
			saveIntent.putExtra("com.Evraren.extra.FILENAME", filename);
			saving = true;
			savingFileName = filename;
			startService(saveIntent);
		}
	}

	// AudioCacheStore
	@Override
	public final void setItemStatus(String fromUri, CacheStatus status) {
		// Each store method forwards to cacheMap. When the map is null, it does nothing or returns
		// an empty value: "", false, CacheItem.empty() or CacheStatus.NONE.
		if(cacheMap!=null) {
			cacheMap.setItemStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemProgressAndStatus(String fromUri, int itemProgress, CacheStatus status) {
		if(cacheMap!=null) {
			cacheMap.setItemProgressAndStatus(fromUri, itemProgress, status);
		}
	}

	@Override
	public final void setItemProgress(String fromUri, int itemProgress) {
		if(cacheMap!=null) {
			cacheMap.setItemProgress(fromUri, itemProgress);
		}
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		// The listener is kept in this field and is not passed to cacheMap; the map's own listener
		// is the ServiceCacheListener set in onCreate and on load.
		this.listener = listener;
	}

	@Override
	public final String getCacheDirectory() {
		return cacheMap!=null ? cacheMap.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		return cacheMap!=null ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(String fromUri) {
		return cacheMap!=null ? cacheMap.hasItem(fromUri) : false;
	}

	@Override
	public final void setItemPath(String fromUri, String path) {
		if(cacheMap!=null) {
			cacheMap.setItemPath(fromUri,  path);
		}
	}

	@Override
	public final void setItemDownloaded(String fromUri, boolean downloaded) {
		if(cacheMap!=null) {
			cacheMap.setItemDownloaded(fromUri, downloaded);
		}
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cacheMap!=null ? cacheMap.isCached(fromUri) : false;
	}

	@Override
	public final String getItemPath(String fromUri) {
		return cacheMap!=null ? cacheMap.getItemPath(fromUri) : "";
	}

	@Override
	public final CacheStatus getItemStatus(String fromUri) {
		return cacheMap!=null ? cacheMap.getItemStatus(fromUri) : CacheStatus.NONE;
	}

	@Override
	public final String generateItemPath(String fromUri) {
		return cacheMap!=null ? cacheMap.generateItemPath(fromUri) : "";
	}

	@Override
	public final String getItemFileName(String fromUri) {
		return cacheMap!=null ? cacheMap.getItemFileName(fromUri) : "";
	}

	final void startLoad(String filename) {
		// Starts the loader service, and the loader receiver later swaps in the loaded map. An
		// empty name, a null map or the name already loading is skipped. If pendingFileName named
		// this file, it is cleared so the saver receiver does not load it a second time.
		if(filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(loadingFileName)) {

			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.Evraren.extra.FILENAME", filename);

			loading = true;
			loadingFileName = filename;
			startService(loadIntent);

			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}

	}

	public final void selectCache(String filename) {
		// Has three cases: with no file loaded it loads directly; for a different file it saves
		// the current one first and parks the new name; for the same file it only drops a pending
		// switch. For example, with "a.dat" loaded, selectCache("b.dat") followed by
		// selectCache("a.dat") clears "b.dat" from pendingFileName, so the save still runs but no
		// load follows.
		if(filename!=null && filename.length()>0) {
			if(cacheFileName==null || cacheFileName.length()==0) {
				startLoad(filename);
			}
			else if(!filename.equals(cacheFileName)) {
				pendingFileName = filename;
				startSave(cacheFileName);
				//filename is loaded after save is completed
			}
			else {
				pendingFileName = "";
			}

		}
	}

	public final void cancelDownload(String fromUri) {
		if(cacheMap!=null) {
			if(fromUri!=null && fromUri.length()>0) {
				CacheStatus status = cacheMap.getItemStatus(fromUri);
				// Only an item whose status is DOWNLOADING gets a cancel intent sent to the
				// downloader; QUEUED and all other statuses leave the item as it is.
				if(status==CacheStatus.QUEUED) {

				} else if(status==CacheStatus.DOWNLOADING) {
					Intent intent = new Intent("com.Evraren.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
					intent.putExtra("com.Evraren.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}

	final void broadcastDownloading(String fromUri, String path) {
		Intent i = new Intent();
		i.setAction("com.Evraren.AudioCache.broadcast.DOWNLOADING");
		// Each broadcast method builds an intent with one of the service's own action names plus
		// CATEGORY_DEFAULT, so it matches filters that use the default category.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FROM_URI", fromUri);
		i.putExtra("com.Evraren.extra.TO_PATH", path);
		sendBroadcast(i);
    }

	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction("com.Evraren.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FILENAME", filename);
		sendBroadcast(i);
	}

	/**
	 * This method, broadcastError and broadcastFileError share one ERROR action and differ only in
	 * extras. Here the message and the URI are both set, while broadcastError sends an empty FILE
	 * extra to mean no particular file.
	 */
	final void broadcastErrorMessage(String fileUri, String message) {
		Intent i = new Intent();
        i.setAction("com.Evraren.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.ERROR_MESSAGE", message);
		i.putExtra("com.Evraren.extra.FILE", fileUri);
	    sendBroadcast(i);
	}

	final void broadcastError() {
		Intent i = new Intent();
        i.setAction("com.Evraren.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FILE", "");
	    sendBroadcast(i);
	}

	final void broadcastFileError(String fileUri) {
		Intent i = new Intent();
        i.setAction("com.Evraren.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FILE", fileUri);
	    sendBroadcast(i);
	}

	final void broadcastDownloaded(String fromUri, String path, boolean autoPlay) {
		Intent i = new Intent();
		i.setAction("com.Evraren.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FROM_URI", fromUri);
		i.putExtra("com.Evraren.extra.TO_PATH", path);
		i.putExtra("com.Evraren.extra.AUTOPLAY", autoPlay);
		sendBroadcast(i);
    }

	final void broadcastStatusChange(String fileUri, CacheStatus status) {
		Intent i = new Intent();
		i.setAction("com.Evraren.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its name() string rather than as the object itself.
		i.putExtra("com.Evraren.extra.STATUS", status.name());
		i.putExtra("com.Evraren.extra.FILE", fileUri);
		sendBroadcast(i);
    }

	/**
	 * Returns false only for a null map, an empty URI, or when a download is needed while offline;
	 * otherwise it returns true, including when the file is already present. A download starts
	 * when overwrite is set or the item is not cached, and also when a cached item's file is
	 * missing from disk.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) {
		boolean started = true;
		if(cacheMap!=null && fromUri!=null && fromUri.length()>0) {
			if(overwrite || !cacheMap.isCached(fromUri)) {
				if(NetworkUtils.isOnline()) {
					// The status is set to QUEUED and a freshly generated path is stored in the
					// map. The intent's TO_PATH is then read back from the map, so the downloader
					// writes to the path the map records.
					cacheMap.setItemStatus(fromUri, CacheStatus.QUEUED);

					File cacheDir = new File(cacheMap.getCacheDirectory());
					// mkdirs also creates missing parents and has no effect when the directory
					// already exists.
					cacheDir.mkdirs();

					String path = cacheMap.generateItemPath(fromUri);
					cacheMap.setItemPath(fromUri, path);

					Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
					fileDownloadIntent.putExtra("com.Evraren.extra.FROM_URI", fromUri);
					fileDownloadIntent.putExtra("com.Evraren.extra.TO_PATH", cacheMap.getItemPath(fromUri));
					// The downloader is asked for audio content and is given text/html as a MIME
					// type to reject.
					fileDownloadIntent.putExtra("com.Evraren.extra.ACCEPT_HEADER", "audio/*");
					fileDownloadIntent.putExtra("com.Evraren.extra.AUTOPLAY", autoPlay); //Pass autoPlay to FileDownloader to return with DOWNLOADED
					fileDownloadIntent.putExtra("com.Evraren.extra.OVERWRITE", false);

					ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");

					fileDownloadIntent.putStringArrayListExtra( "com.Evraren.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

					this.startService(fileDownloadIntent);
				}
				else {
					started = false;
				}
			}
			else {
				//File already exists so don't download
				String path = cacheMap.getItemPath(fromUri);
				// The path is stored on the item but may point to a file that is gone, so
				// existence is checked before the item is reported as ready.
				File file = new File(path);
				if(file.exists()) {
					cacheMap.setItemStatus(fromUri, CacheStatus.READY);
					// ALREADY_IN_CACHE carries the same URI, path and autoplay extras as
					// DOWNLOADED, so a caller can handle both in the same way.
					Intent i = new Intent();
					i.setAction("com.Evraren.AudioCache.broadcast.ALREADY_IN_CACHE");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.Evraren.extra.FROM_URI", fromUri);
					i.putExtra("com.Evraren.extra.TO_PATH", path);
					i.putExtra("com.Evraren.extra.AUTOPLAY", autoPlay);
					sendBroadcast(i);
				}
				else {
					if(NetworkUtils.isOnline()) {
						// This is the same setup as the download branch above, with a new path
						// generated in place of the stale one.
						cacheMap.setItemStatus(fromUri, CacheStatus.QUEUED);
						File cacheDir = new File(cacheMap.getCacheDirectory());
						cacheDir.mkdirs();

						path = cacheMap.generateItemPath(fromUri);
						cacheMap.setItemPath(fromUri, path);

						Intent fileDownloadIntent = new Intent(this, FileDownloader.class);
						fileDownloadIntent.putExtra("com.Evraren.extra.FROM_URI", fromUri);
						fileDownloadIntent.putExtra("com.Evraren.extra.TO_PATH", cacheMap.getItemPath(fromUri));
						fileDownloadIntent.putExtra("com.Evraren.extra.ACCEPT_HEADER", "audio/*");
						fileDownloadIntent.putExtra("com.Evraren.extra.AUTOPLAY", autoPlay); //Pass autoPlay to FileDownloader to return with DOWNLOADED
						fileDownloadIntent.putExtra("com.Evraren.extra.OVERWRITE", false);

						ArrayList<String> unacceptableTypes = new ArrayList<String>();
						unacceptableTypes.add("text/html");

						fileDownloadIntent.putStringArrayListExtra( "com.Evraren.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

						this.startService(fileDownloadIntent);
					}
					else {
						started = false;
					}
				}
			}
		}
		else {
			started = false;
		}
		return started;
	}

	/**
	 * Returns false for a null map, an empty URI, while offline, or for an item that is not
	 * cached. Otherwise it returns true, even when the stored path is empty and nothing is done.
	 * An existing file is deleted asynchronously by a FileDeleteTask whose DeleteCallback holds
	 * the URI and path. A file already gone only resets the item to not downloaded and READY.
	 */
	public final boolean deleteItem(String fromUri) {
		boolean deleted = true;
		if(cacheMap!=null && fromUri!=null && fromUri.length()>0) {
			if(NetworkUtils.isOnline()) {
				if(cacheMap.isCached(fromUri)) {
					String path = cacheMap.getItemPath(fromUri);
					if(path!=null && path.length()>0) {
						File file = new File(path);
						if(file.exists()) {
							FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUri, path));
							task.execute(path);
						}
						else {
							cacheMap.setItemDownloaded(fromUri,false);
							cacheMap.setItemStatus(fromUri, CacheStatus.READY);
						}
					}
				}
				else {
					deleted = false;
				}
			}
			else {
				deleted = false;
			}
		}
		else {
			deleted = false;
		}
		return deleted;
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent i = new Intent();
		i.setAction("com.Evraren.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FROM_URI", fromUri);
		i.putExtra("com.Evraren.extra.TO_PATH", path);
		sendBroadcast(i);
	}

	final void broadcastSaved(String filename) {
		Intent i = new Intent();
        i.setAction("com.Evraren.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FILENAME", filename);

	    sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
        i.setAction("com.Evraren.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.Evraren.extra.FILENAME", filename);

	    sendBroadcast(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service instance.
		return new ServiceBinder(this);
	}
	
	@Override
	public void onDestroy() {
		// The receivers are unregistered and the save state is cleared before the final save. With
		// savingFileName reset, startSave does not skip the current file as already saving.
		if(downloaderReceiver!=null) {
			this.unregisterReceiver(downloaderReceiver);
			downloaderReceiver=null;
		}
		if(saverReceiver!=null) {
			this.unregisterReceiver(saverReceiver);
			saverReceiver=null;
			saving = false;
			savingFileName = "";
		}
		if(loaderReceiver!=null) {
			this.unregisterReceiver(loaderReceiver);
			loaderReceiver=null;
			loading = false;
			loadingFileName="";
		}
		//Save before shutting down
		startSave(cacheFileName);
		
		if(cacheMap!=null) {
			cacheMap.setListener(null);
		}
		cacheMap = null;
	}

	@Override
	public void onCreate() {
		// A map that is missing or is the EMPTY placeholder is replaced with a new one before the
		// listener is attached.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}

		cacheMap.setListener(new ServiceCacheListener(this));
		// NetworkUtils gets the application context here, before any download or delete asks it
		// whether the device is online.
		NetworkUtils.context = getApplicationContext();

		IntentFilter downloaderIntentFilter;
		// Each receiver is created and registered only if none exists, so repeated calls do not
		// register twice. Its in-progress flags are reset at registration.
		if(downloaderReceiver==null) {
			downloaderIntentFilter = new IntentFilter("com.Evraren.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.Evraren.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.Evraren.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.Evraren.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
	
			if(downloaderReceiver!=null) {
				registerAppReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		IntentFilter saverIntentFilter;
		if(saverReceiver==null) {
			saverIntentFilter = new IntentFilter("com.Evraren.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.Evraren.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.Evraren.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);

			if(saverReceiver!=null) {
				registerAppReceiver(saverReceiver, saverIntentFilter);
				saving = false;
				savingFileName = "";
			}
		}
		
		IntentFilter loaderIntentFilter;
		if(loaderReceiver==null) {
			loaderIntentFilter = new IntentFilter("com.Evraren.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.Evraren.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.Evraren.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);

			if(loaderReceiver!=null) {
				registerAppReceiver(loaderReceiver, loaderIntentFilter);
				loading = false;
				loadingFileName = "";
			}
		}

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after all
		// clients have unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags,  int startId) {
		// START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE
		// fall back to the default file name when none is given. DOWNLOAD and DELETE ignore the
		// boolean results of the methods they call.
		String action = intent.getAction();
		String filename;
		if (action.equals("com.Evraren.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.Evraren.AudioCache.action.SAVE_CACHE")) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename == null || filename.length()==0) {
				filename = "com.Evraren_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.Evraren.AudioCache.action.LOAD_CACHE")) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename == null || filename.length()==0) {
				filename = "com.Evraren_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.Evraren.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.Evraren.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Evraren.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.Evraren.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.Evraren.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
			deleteItem(fromUri);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}
}
