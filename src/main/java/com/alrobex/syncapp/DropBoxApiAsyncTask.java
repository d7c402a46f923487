/*
 * Uploads a local folder to the Dropbox root in the background, first deleting a remote folder of
 * the same name, then writes the upload history in onPostExecute. The history covers either
 * Dropbox alone or both clouds, in which case the Drive map is taken from the activity. The
 * auto-sync service is restarted only when auto-sync is on and both clouds were selected. Errors
 * from the upload set isError, which makes onPostExecute show the error dialog and stop there.
 */
package com.alrobex.syncapp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DropBoxApiAsyncTask extends AsyncTask<Void, Void, Void> {

    private MainActivity mActivity;
    private DropboxAPI<AndroidAuthSession> mDBApi;
    /**
     * Remote paths are built from this root plus the folder name, e.g. "/" + "Photos" gives
     * "/Photos".
     */
    private String rootDirectory = "/";
    private String uploadDirectory;
    protected String description = "Uploaded By My Folder Sync App";
    HashMap<String, String> map;
    private boolean isAutoSyncFolder;
    private boolean isError;


    public DropBoxApiAsyncTask(MainActivity mActivity,DropboxAPI<AndroidAuthSession> mDBApi,String path) {
        this.mActivity = mActivity;
        this.mDBApi=mDBApi;
        this.uploadDirectory=path;
        SharedPreferences sp = mActivity.getSharedPreferences("com.alrobex.syncapp", Context.MODE_PRIVATE);
        isAutoSyncFolder =sp.getBoolean("autosync", false);
        isError=false;
        map = new HashMap<String, String>();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        System.err.println("Start Uploading to DropBox...");
        try {
            File deleteExistedFile = new File(uploadDirectory);
            // Deletion is tried only for a directory; a missing remote folder throws, is logged,
            // and the upload below still runs.
            if (deleteExistedFile.isDirectory()) {
                mDBApi.delete(rootDirectory + deleteExistedFile.getName());
            }
        } catch (Exception e) {
            System.err.println("Folder not found : " + e.getMessage());
        }
        try {
            map = UploadFolderToDropBox.insertFile(mActivity, mDBApi, rootDirectory, uploadDirectory,map);
            // Set only when insertFile returns without throwing.
            mActivity.isCompleted = true;
            MainActivity.setIsSavedConnection(false);
            if (mActivity.mProgress.isShowing()) {
                mActivity.mProgress.dismiss();
            }
        } catch (Exception e) {
            System.err.println("Error occured..:" + e.getMessage());
            if (mActivity.mProgress.isShowing()) {
                mActivity.mProgress.dismiss();
            }
            isError=true;
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void noValue) {
        // The static counter is reset to 1 even when the upload failed.
        UploadFolderToDropBox.count = 1;
        // On error no history is written and the service is not touched.
        if(isError){
            mActivity.showErrorDialog();
            return;
        }

        // Both keys must be present in selectedMethods for unboxing. Dropbox-only runs with
        // auto-sync on skip this block and reach the else branch below, which does not start the
        // service.
        if(isAutoSyncFolder && MainActivity.selectedMethods.get("Google Drive") && MainActivity.selectedMethods.get("DropBox")){
            // Stopped only when already running, so startService then gives a fresh start.
            if (isMyServiceRunning(mActivity, MyBackgroundServiceForAutoSync.class.getName())) {
                mActivity.stopService(new Intent(mActivity,
                        MyBackgroundServiceForAutoSync.class));}

            Intent intent=new Intent(mActivity, MyBackgroundServiceForAutoSync.class);
            mActivity.startService(intent);
            mActivity.makeToast("AutoSync service started");
            mActivity.showCompletionDialog(2);
            Date dateOfLastUpdate=Calendar.getInstance().getTime();
            boolean isDeletableDirectory=MainActivity.cb_isDelete.isChecked();
            ArrayList<String> selectedClouds=new ArrayList<>();
            selectedClouds.add("Google Drive");
            selectedClouds.add("DropBox");
            MainActivity.addUploadHistory(mActivity, uploadDirectory, isAutoSyncFolder,
                    dateOfLastUpdate, selectedClouds,isDeletableDirectory, mActivity.getMapOfDrive(),map);
            return;
        }


        // Reached only when the auto-sync case above did not apply, so here both clouds selected
        // means auto-sync is off.
        if(MainActivity.selectedMethods.get("Google Drive") && MainActivity.selectedMethods.get("DropBox")){
            mActivity.showCompletionDialog(2);
            Date dateOfLastUpdate=Calendar.getInstance().getTime();
            boolean isDeletableDirectory=MainActivity.cb_isDelete.isChecked();
            ArrayList<String> selectedClouds=new ArrayList<>();
            selectedClouds.add("Google Drive");
            selectedClouds.add("DropBox");
            MainActivity.addUploadHistory(mActivity, uploadDirectory, isAutoSyncFolder,
                    dateOfLastUpdate, selectedClouds,isDeletableDirectory, mActivity.getMapOfDrive(), map);
        }else {
            mActivity.showCompletionDialog(1);
            Date dateOfLastUpdate=Calendar.getInstance().getTime();
            boolean isDeletableDirectory=MainActivity.cb_isDelete.isChecked();
            ArrayList<String> selectedClouds=new ArrayList<>();
            selectedClouds.add("DropBox");
            MainActivity.addUploadHistory(mActivity, uploadDirectory, isAutoSyncFolder,
                    dateOfLastUpdate, selectedClouds,isDeletableDirectory, new HashMap<String, String>(), map);
        }


    }

    /**
     * Scans every running service by class name and returns false when none matches.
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
