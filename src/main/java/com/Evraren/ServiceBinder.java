/*
 * Binder for binding within the same process. A client casts the IBinder from onBind to this class
 * and calls getService.
 */
package com.Evraren;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind; hands a bound client the service itself.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
