package com.Evraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Does the Android system's part under Robolectric, which only records started services: each
 * intent passed to startService goes, parcelled as Android does, to the one live instance of the
 * named service, and the main looper is idled so broadcasts reach their receivers. Like a client
 * app, it also hears each com.Evraren.AudioCache.broadcast.* and keeps it in broadcasts.
 */
class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per class name, so repeated startService calls reach the same object, as they
	 * do on Android.
	 */
	final HashMap<String, Service> live = new HashMap<String, Service>();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Incremented for each delivered intent, like the ids Android gives onStartCommand.
	 */
	int startId;

	AndroidHost() {
		IntentFilter filter = new IntentFilter();
		// Only AudioCache actions are kept. Broadcasts the worker services send under their own
		// prefixes are not stored here.
		for(String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "ERROR", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction("com.Evraren.AudioCache.broadcast." + name);
		}
		// The services add CATEGORY_DEFAULT to their broadcasts, and an intent matches only if the
		// filter lists every category it carries.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	Service create(String className) throws ClassNotFoundException {
		// create() runs onCreate before the instance is stored.
		Service service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
		live.put(className, service);
		return service;
	}

	/**
	 * Creates AudioCacheService and binds to it as a client does.
	 */
	AudioCacheService startAndBind() throws ClassNotFoundException {
		Service service = create(AudioCacheService.class.getName());
		return ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	Intent action(String name) {
		return new Intent(app, AudioCacheService.class).setAction("com.Evraren.AudioCache.action." + name);
	}

	List<Intent> heard(String name) {
		// Matching is by suffix, so heard("ERROR") covers every AudioCache ERROR, whatever caused
		// it.
		return broadcasts.stream().filter(i -> i.getAction().endsWith("." + name)).collect(Collectors.toList());
	}

	void deliver() throws ClassNotFoundException {
		// Idling first lets broadcasts already sent, and the intents they start, be handled before
		// the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Each delivery may start more services, so the looper is idled after each one and the
		// queue is read again until it is empty.
		for(Intent intent; (intent = shadowOf(app).getNextStartedService())!=null; shadowOf(Looper.getMainLooper()).idle()) {
			String className = intent.getComponent().getClassName();
			// Worker services such as AudioCacheSaver are created the first time an intent names
			// them.
			Service service = live.containsKey(className) ? live.get(className) : create(className);
			Parcel parcel = Parcel.obtain();
			// Parcelling copies the intent and its extras, so a service gets an AudioCacheMap
			// rebuilt by CREATOR, not the caller's object.
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			// For an IntentService this only queues the intent; the work runs on its own thread.
			service.onStartCommand(Intent.CREATOR.createFromParcel(parcel), 0, ++startId);
			parcel.recycle();
		}
	}

	/**
	 * Delivers until done holds, while the services work on their own threads.
	 */
	void runUntil(BooleanSupplier done) throws Exception {
		// Ten seconds at most.
		long end = System.currentTimeMillis() + 10000;
		// Delivering before each check is what makes broadcasts posted from worker threads reach
		// receivers, because they arrive only when the main looper is idled.
		for(deliver(); !done.getAsBoolean(); deliver()) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; heard " + broadcasts);
			}
			Thread.sleep(10);
		}
	}
}
