// Stand-in for the Dropbox Core SDK v1's ProgressListener (no registry serves the SDK): told of the
// bytes sent, at most once per progressInterval() milliseconds, and once at the end.
package com.dropbox.client2;

public abstract class ProgressListener {

	public long progressInterval() {
		return 500;
	}

	public abstract void onProgress(long bytes, long total);
}
