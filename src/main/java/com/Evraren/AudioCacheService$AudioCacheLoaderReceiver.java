/*
 * Applies the result of a cache load that the service started. For LOADED, CANCELLED and ERROR, a
 * report whose file name matches the service's loadingFileName updates the service's shared fields
 * and is rebroadcast. Reports for any other file name, or with no file name, are ignored, so a
 * late result from an earlier load cannot overwrite the current one.
 */
package com.Evraren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    private final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    String filename;
	    
	    if("com.Evraren.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename!=null && filename.equals(service.loadingFileName)) {
				service.cacheFileName = filename;
				// The loaded map replaces the service's map as a whole, so the
				// ServiceCacheListener is attached to this new instance below.
				service.cacheMap = (AudioCacheMap)intent.getParcelableExtra("com.Evraren.extra.AUDIO_CACHE");

				if(filename.equals(service.pendingFileName)) {
					service.pendingFileName = "";
				}

				service.cacheMap.setListener(new ServiceCacheListener(service));

				service.broadcastLoaded(filename);

				service.loading = false;
				// Clearing loadingFileName lets startLoad accept this name again, since it refuses
				// a name equal to the one loading.
				service.loadingFileName = "";
			}
		}  else if("com.Evraren.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename!=null && filename.equals(service.loadingFileName)) {
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFileName = "";
			}
		} else if("com.Evraren.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename!=null && filename.equals(service.loadingFileName)) {
				service.broadcastError();
				service.loading = false;
				service.loadingFileName = "";
			}
		} 
        
	}
	
	
}
