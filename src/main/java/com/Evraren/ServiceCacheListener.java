/*
 * Feeds the map's single listener slot to two receivers: a broadcast for other apps and the
 * client's own listener.
 */
package com.Evraren;

/**
 * Set on the service's map: broadcasts each status change as STATUS_CHANGE and passes it on to
 * the listener a client gave AudioCacheService.setListener.
 */
public class ServiceCacheListener implements AudioCacheListener {
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, CacheStatus status) {
		// The broadcast goes first. service.listener is read on each change, so a client listener
		// set or cleared later takes effect at once.
		service.broadcastStatusChange(fromUri, status);
		if(service.listener!=null) {
			service.listener.onStatusChange(fromUri, status);
		}
	}
}
