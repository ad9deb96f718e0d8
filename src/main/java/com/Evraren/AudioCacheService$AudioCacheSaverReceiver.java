/*
 * Finishes a cache save the service started, then runs any load that selectCache queued behind it.
 * SAVED, CANCELLED and ERROR are handled the same way when the file name matches savingFileName:
 * the outcome is rebroadcast, the saving state is cleared, and a non-empty pendingFileName is
 * passed to startLoad. Reports for other file names are ignored.
 */
package com.Evraren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    private final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    String filename;

		if("com.Evraren.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename!=null && filename.equals(service.savingFileName)) {
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFileName = "";
				// Example: selectCache("b.dat") while "a.dat" is loaded sets pendingFileName to
				// "b.dat" and saves "a.dat". When the report for "a.dat" arrives here, "b.dat" is
				// loaded. The queued load also runs after a cancelled or failed save.
				if(service.pendingFileName != null && service.pendingFileName.length()>0) {
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		}  else if("com.Evraren.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename!=null && filename.equals(service.savingFileName)) {
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length()>0) {
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} else if("com.Evraren.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			filename = intent.getStringExtra("com.Evraren.extra.FILENAME");
			if(filename!=null && filename.equals(service.savingFileName)) {
				service.broadcastError();
				service.saving = false;
				service.savingFileName = "";
				if(service.pendingFileName != null && service.pendingFileName.length()>0) {
					service.startLoad(service.pendingFileName);
					service.pendingFileName = "";
				}
			}
		} 
	}
}
