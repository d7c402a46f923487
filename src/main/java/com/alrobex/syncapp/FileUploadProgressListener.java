/*
 * Turns Google API media upload states into a percentage on the given MainActivity's progress bar.
 * It shows 0 while the upload starts, 5 once initiation completes, the uploader's progress
 * fraction times 100 (capped at 100) while sending, and 100 at the end.
 */
package com.alrobex.syncapp;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

public class FileUploadProgressListener implements
		MediaHttpUploaderProgressListener {
	private MainActivity mActivity;

	public FileUploadProgressListener(MainActivity mActivity) {
		this.mActivity = mActivity;
	}

	@Override
	public void progressChanged(MediaHttpUploader mediaHttpUploader)
			throws IOException {
		if (mediaHttpUploader != null) {
			switch (mediaHttpUploader.getUploadState()) {
			case INITIATION_STARTED:
				mActivity.setProgressBarPercentage(0);
				break;
			case INITIATION_COMPLETE:
				mActivity.setProgressBarPercentage(5);
				break;
			case MEDIA_IN_PROGRESS:
				// getProgress is a fraction, so 0.42 becomes 42 once the int cast drops the
				// decimals.
				double percent = mediaHttpUploader.getProgress() * 100;
				if (percent > 100)
					percent = 100;
				mActivity.setProgressBarPercentage((int) percent);
				break;
			case MEDIA_COMPLETE:
				mActivity.setProgressBarPercentage(100);
			default:
				break;
			}
		}

	}
}
