/*
 * Uploads a local folder tree to Dropbox. insertFile walks the tree depth-first: it creates one
 * remote folder for each local directory and uploads each plain file into the matching remote
 * folder, reporting progress to the activity as it goes. The same map is filled in place through
 * every recursive call, from local absolute path to remote path, so the caller keeps the entries
 * made before any exception.
 */
package com.alrobex.syncapp;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class UploadFolderToDropBox {

	/**
	 * Shared by all calls and never reset here, so the numbering carries on across separate
	 * uploads; it rises by one for each folder and each file.
	 */
	static int count = 1;

	// Recursively uploads the given path below parentFolder and records local path -> Dropbox path in map
	public static HashMap<String, String> insertFile(final MainActivity mActivity,DropboxAPI<AndroidAuthSession> service, String parentFolder, String filePath, HashMap<String, String> map) throws Exception {
		   
      File fileMetadata = new File(filePath);
      if(fileMetadata.isDirectory()){
    	  mActivity.setProgressBarMessage(count);
    	  count++;
    	  mActivity.setProgressBarPercentage(5);
		// parentFolder must already end in "/". With "/" and /sdcard/Photos, this creates /Photos,
		// and parentFolder then becomes "/Photos/", the prefix passed to every child.
		DropboxAPI.Entry folderEntry = service.createFolder(parentFolder+fileMetadata.getName());
		  parentFolder=parentFolder+fileMetadata.getName()+"/";
		  map.put(fileMetadata.getAbsolutePath(), parentFolder);
		  mActivity.setProgressBarPercentage(90);
		  System.out.println(parentFolder+" ID: " + folderEntry.rev);
      }

      File folder = new File(fileMetadata.getAbsolutePath());
      if (!folder.exists())
          System.out.println("File/Directory Does not exists");
      // listFiles gives null for a plain file or a folder that can't be read, which leaves
      // nothing to walk.
      else if (folder.listFiles() != null) {
	      for (final File fileEntry : folder.listFiles()) {
	          if (fileEntry.isDirectory()) {
	              
	              // The returned map is ignored because it is the same object that is already
	              // being filled.
	              insertFile(mActivity,service, parentFolder, fileEntry.getAbsolutePath(), map);
	          }
	          else{
	        	  mActivity.setProgressBarMessage(count);
	        	  count++;
	        	  java.io.File file = new java.io.File(fileEntry.getAbsolutePath());
      	          FileInputStream inputStream = new FileInputStream(file);
      	          DropboxAPI.Entry response;
      	          try {
      	          response = service.putFile(parentFolder + file.getName(), inputStream, file.length(), null,
        	                 new ProgressListener() {
        	                     @Override
        	                     public long progressInterval() {
        	                         // Update the progress bar every 200 ms
        	                         return 200;
        	                     }

        	                     @Override
        	                     public void onProgress(long progress, long total) {
        	                    	 // Rounds to the nearest percent, so 1 of 3 bytes gives 33.83,
        	                    	 // which casts to 33. A zero total makes the double NaN or
        	                    	 // infinite, which casts to 0 or to the int maximum, and the
        	                    	 // cap below turns the maximum into 100.
        	                    	 int percent = (int)(100.0*progress/total+0.5);
        	                    	 if(percent > 100){
        	                    		 percent = 100;
        	                    	 }
        	                    	 mActivity.setProgressBarPercentage(percent);
        	                     }
        	                 });
      	          } finally {
      	        	  // Runs even when putFile throws; the exception still propagates and ends the
      	        	  // whole walk.
      	        	  inputStream.close();
      	          }
        	          System.out.println(file.getName()+" ID: " + response.rev);
        	          map.put(fileEntry.getAbsolutePath(), parentFolder + file.getName());
	          }
	      }
      }
	  return map;
	}


}
