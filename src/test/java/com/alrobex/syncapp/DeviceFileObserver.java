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
 * The device's rule for FileObservers, which Robolectric's shadow lacks: one inotify watch per
 * folder, so the observer that starts watching a folder last is the one that hears its events.
 * Without it every observer the service leaves behind would handle each event again.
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
		super.startWatching();
		DeviceFileObserver previous;
		synchronized (WATCHING) {
			previous = WATCHING.put(folder, this);
		}
		if (previous != null && previous != this) {
			previous.stopWatching();
		}
	}
}
