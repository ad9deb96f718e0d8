/*
 * Copies the downloader's progress reports into the service's cache map and rebroadcasts them
 * under the service's own actions. Each report is keyed by its source URI. A report is dropped
 * unless that URI is non-empty and already has an entry in the map, so this receiver never acts on
 * downloads the map does not hold.
 */
package com.Evraren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    private final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    String fromUri;
	    boolean autoplay;

		if("com.Evraren.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
			if(fromUri!=null && fromUri.length()>0 && service.cacheMap.hasItem(fromUri) ) {
				String toPath = intent.getStringExtra("com.Evraren.extra.TO_PATH");
				service.cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADING);
				//Tell user its downloading
				service.broadcastDownloading(fromUri, toPath);

			} 
		}

		// This is a plain if rather than else-if, but because the action strings differ, at most
		// one branch runs per intent.
		if("com.Evraren.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
			if(fromUri!=null && fromUri.length()>0  && service.cacheMap.hasItem(fromUri) ) {
				String toPath = intent.getStringExtra("com.Evraren.extra.TO_PATH");
				//Set downloaded flag
				service.cacheMap.setItemDownloaded(fromUri, true);
				//Set status
				service.cacheMap.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
				//broadcast the DOWNLOADED intent
				autoplay = intent.getBooleanExtra("com.Evraren.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fromUri, toPath, autoplay);
			}
		}  else if("com.Evraren.FileDownloader.broadcast.CANCELLED".equals(action)) {
			fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
			// A cancel only changes the item's status; no broadcast is sent from this branch.
			if(fromUri!=null && fromUri.length()>0  && service.cacheMap.hasItem(fromUri) ) {
				//Set status to CANCELLED
				service.cacheMap.setItemStatus(fromUri, CacheStatus.CANCELLED);
			}
		} else if("com.Evraren.FileDownloader.broadcast.ERROR".equals(action)) {
			fromUri = intent.getStringExtra("com.Evraren.extra.FROM_URI");
			if(fromUri!=null && fromUri.length()>0  && service.cacheMap.hasItem(fromUri) ) {
				//Set status to ERROR
				service.cacheMap.setItemStatus(fromUri, CacheStatus.ERROR);
				//Pass along an error message if FileDownloader sent one
				String message = intent.getStringExtra("com.Evraren.extra.ERROR_MESSAGE");
				// An empty message is treated like a missing one and falls back to the generic
				// error broadcast, which carries no file.
				if(message!=null && message.length()>0) {
					service.broadcastErrorMessage(fromUri, message);
				}
				else {
					//Broadcast the default error
					service.broadcastError();
				}
			}
		}
	}
	
	
}
