/*
 * Uploads a local folder to Google Drive in the background, then either passes control to the
 * Dropbox step or records the upload and restarts the auto-sync service. The constructor reads the
 * auto-sync preference once. doInBackground first deletes any same-named item in the Drive root,
 * then uploads with UploadFolderToDrive.insertFile and sets the goAhead and isError flags.
 * onPostExecute reads those flags on the UI thread to pick what happens next. The item map
 * returned by the upload is handed to either the activity or the history record.
 */
package com.alrobex.syncapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DriveApiAsyncTask extends AsyncTask<Void, Void, Void> {

	protected MainActivity mActivity;
	protected Drive mService;
    protected String uploadDirectory;
	protected String description = "Uploaded By My Folder Sync App";
	/**
	 * Starts empty and is replaced by the map returned from UploadFolderToDrive.insertFile; it
	 * then goes into the history record, or onto the activity when Dropbox follows.
	 */
	HashMap<String, String> map;
	/**
	 * goAhead and isError are written in doInBackground and read in onPostExecute; a Play Services
	 * or recoverable-auth exception leaves both false, so onPostExecute then only resets the
	 * counter.
	 */
	private boolean goAhead;
	private boolean isError;
	private boolean isAutoSyncFolder;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 */

	DriveApiAsyncTask(MainActivity activity, Drive mService,String path) {

		this.mActivity = activity;
		this.mService = mService;
		this.uploadDirectory=path;
		this.goAhead = false;
		this.isError=false;
		// Read once at construction, so a later change to the preference does not affect this run.
		SharedPreferences sp = mActivity.getSharedPreferences("com.alrobex.syncapp", Context.MODE_PRIVATE);
		  isAutoSyncFolder =sp.getBoolean("autosync", false);
		 map = new HashMap<String, String>();
	}

	/**
	 * Background task to call Drive API.
	 * 
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			System.err.println("Start uploading to Drive...");
			// Runs before the upload so the new copy replaces any same-named root item; failures
			// inside it are swallowed and the upload still proceeds.
			deleteExistingFolder();
			MainActivity.setShared(false);
			map = UploadFolderToDrive.insertFile(mActivity, mService,
					description, null, uploadDirectory,map);
			MainActivity.setIsSavedConnection(false);
			goAhead = true;
			if (mActivity.mProgress.isShowing()) {
				mActivity.mProgress.dismiss();
			}
			isError=false;
		} catch (GooglePlayServicesAvailabilityIOException availabilityException) {
			// Neither flag is set on this path or the next, so no completion or error dialog
			// follows.
			mActivity
					.showGooglePlayServicesAvailabilityErrorDialog(availabilityException
							.getConnectionStatusCode());
			
		} catch (UserRecoverableAuthIOException userRecoverableException) {
			mActivity.startActivityForResult(
					userRecoverableException.getIntent(),
					MainActivity.REQUEST_AUTHORIZATION);
			
		} catch (GoogleAuthIOException e) {
			isError=true;
			if (mActivity.mProgress.isShowing()) {
				mActivity.mProgress.dismiss();
			}
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			isError=true;
			if (mActivity.mProgress.isShowing()) {
				mActivity.mProgress.dismiss();
			}
			e.printStackTrace();
		} catch (Exception e) {
			isError=true;
			System.err.println("Error occured..:" + e.getMessage());
			if (mActivity.mProgress.isShowing()) {
				mActivity.mProgress.dismiss();
			}
			e.printStackTrace();
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(Void noValue) {
		// The static counter is reset to 1 on every completion, whether the upload succeeded or
		// not.
		UploadFolderToDrive.cnt = 1;
		if (goAhead) {
			// Unboxing requires a "DropBox" key in selectedMethods. When Dropbox is also chosen,
			// no history is written here; setMapOfDrive leaves the Drive map on the activity,
			// where the Dropbox task reads it back with getMapOfDrive.
			if(MainActivity.selectedMethods.get("DropBox")) {
				mActivity.DropBoxUpload();
				mActivity.setMapOfDrive(map);
			}else{
			Date dateOfLastUpdate=Calendar.getInstance().getTime();
			boolean isDeletableDirectory=MainActivity.cb_isDelete.isChecked();
			ArrayList<String> selectedClouds=new ArrayList<>();
			selectedClouds.add("Google Drive");
			MainActivity.addUploadHistory(mActivity, uploadDirectory, isAutoSyncFolder,
					dateOfLastUpdate,selectedClouds, isDeletableDirectory, map,new HashMap<String, String>());
			if(isAutoSyncFolder){
				// Stopping and then starting restarts the service; a failure to stop is ignored so
				// the start still runs.
				try {
					mActivity.stopService(new Intent(mActivity,
							MyBackgroundServiceForAutoSync.class));
				} catch (Exception e) {
				}
			Intent intent=new Intent(mActivity, MyBackgroundServiceForAutoSync.class);
			mActivity.startService(intent);
			mActivity.makeToast("Auto Sync service started");
			}
			mActivity.showCompletionDialog(1);
			}
		}
		// Checked separately from goAhead; after doInBackground the two are never both true.
		if(isError){
			mActivity.showErrorDialog();
		}
	}

	/******
	 * Method to delete existing folder from Google Drive
	 ******/
	private boolean deleteExistingFolder() throws IOException {
		List<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();

		// Only the last path component is compared, e.g. "/sdcard/Photos" gives "Photos".
		File uploadFile = new File(uploadDirectory);
		Drive.Files.List request = null;
		try {
			request = mService.files().list();
			// Drive gives the root's items a page at a time; each next page is asked for.
			do {
           // Trashed items are excluded, so only a live root item can match.
           FileList files=request.setQ("'root' in parents and trashed=false").execute();
			result.addAll(files.getItems());
			request.setPageToken(files.getNextPageToken());
			} while (request.getPageToken() != null && request.getPageToken().length() > 0);
			for (com.google.api.services.drive.model.File f : result) {
				// f contains the file/folder meta data
				System.out.println("root file/folder: " + f.getTitle());
				// Only the first matching title is deleted; any later items with the same title
				// remain.
				if (f.getTitle().equals(uploadFile.getName())) {
					mService.files().delete(f.getId()).execute();
					System.out.println("deleted folder: " + f.getTitle());
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println("An error occurred to delete: " + e);
			request.setPageToken(null);
		}
		// True is returned on every path, including after an error, so the result never shows
		// whether anything was deleted.
		return true;
	}

	/**
	 * Compares fully qualified class names against every running service and returns false when
	 * none matches.
	 */
	public static boolean isMyServiceRunning(Context context, String servicename) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (servicename.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
