/*
 * Static connectivity check through the system ConnectivityManager, using a context stored in a
 * static field.
 */
package com.Evraren;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

	/**
	 * The application context, which AudioCacheService sets in onCreate.
	 */
	static Context context;

	/**
	 * True when the system has an active network that is connected.
	 */
	public static boolean isOnline() {
		// context must be set before the first call.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info!=null && info.isConnected();
	}
}
