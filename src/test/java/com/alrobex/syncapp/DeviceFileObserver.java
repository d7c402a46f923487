package com.alrobex.syncapp;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's rule for FileObservers, which Robolectric's shadow lacks: one inotify watch serves
 * a folder, so each event in it is handled once. Robolectric gives every observer a watcher of
 * its own, and every observer the service leaves behind would handle each event again; here the
 * observer that watches a folder first hears its events, and later ones of that folder stay
 * silent while it watches.
 */
@Implements(FileObserver.class)
public class DeviceFileObserver extends ShadowFileObserver {
	private static final Map<String, DeviceFileObserver> WATCHING = new HashMap<String, DeviceFileObserver>();
	private String folder;

	@Override
	@Implementation
	protected void __constructor__(String path, int mask) {
		folder = new File(path).getAbsolutePath();
		super.__constructor__(path, mask);
	}

	@Override
	@Implementation
	protected synchronized void startWatching() throws IOException {
		synchronized (WATCHING) {
			DeviceFileObserver watching = WATCHING.get(folder);
			if (watching != null && watching != this) {
				return;
			}
			WATCHING.put(folder, this);
		}
		super.startWatching();
	}

	@Override
	@Implementation
	protected void stopWatching() {
		synchronized (WATCHING) {
			WATCHING.remove(folder, this);
		}
		super.stopWatching();
	}
}
