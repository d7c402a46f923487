/*
 * Mirrors watched local folders to Google Drive and Dropbox from a started foreground service.
 * onStartCommand loads the saved folder list, a description and two offline-work maps from the
 * app's files directory. It then starts a RecursiveFileObserver per active folder, which puts a
 * SingleFileObserver on every subdirectory and routes each event, under the service's lock, to a
 * handler that creates, updates or deletes the cloud entry. Per-folder maps link each local
 * absolute path to a Drive file id or a Dropbox path, and handled events pass them to
 * MainActivity.addUploadHistory. Failed cloud calls queue the path under CREATE, CLOSE_WRITE or
 * DELETE in the offline maps, which are written to disk and replayed by syncOfflineFiles on one
 * background thread per active folder at start.
 */
package com.alrobex.syncapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Started-only service: onCreate builds the cloud clients and goes foreground, onStartCommand
 * loads saved state and starts watchers, and onDestroy decides whether to ask for a restart. The
 * handlers below all reach the clients, the description and the two offline maps through the
 * fields of this one instance.
 */
public class MyBackgroundServiceForAutoSync extends Service {


	/**
	 * Built in onCreate only when a non-empty Google account name is stored in preferences;
	 * otherwise it stays null, and so does service.
	 */
	GoogleAccountCredential credential;
	
	/**
	 * Set in onCreate only when a non-empty Dropbox access token is stored. Every Dropbox create,
	 * upload, overwrite and delete in this class goes through it.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;	

	FileNameMap fileNameMap = URLConnection.getFileNameMap();
	/**
	 * Drive client built in onCreate from credential. Every Drive insert, get, update and delete
	 * in this class goes through it.
	 */
	Drive service;
	/**
	 * Read from description.ksa in onStartCommand and set as the description of each Drive file or
	 * folder that is created or updated.
	 */
	String description;
	String r_parentId;

	/**
	 * Watched folders, each with its path, active flag, deletable flag, selected clouds and its
	 * two id maps; deserialized from uploadPathHistory.ksa in onStartCommand.
	 */
	ArrayList<UploadPathObj> uploadPathHistory;
	
	/**
	 * Pending Drive work: the handlers and the replay use the keys "CREATE", "CLOSE_WRITE" and
	 * "DELETE", each mapping to a list of local absolute paths. CopyOnWriteArrayList iterators
	 * work on a snapshot, so the replay loops can remove or re-add entries of the very list they
	 * are walking without a ConcurrentModificationException.
	 */
	HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_GDrive;
	/**
	 * Pending Dropbox work, with the same three keys and list rules as mapForOffline_GDrive. It is
	 * saved to its own file, mapForOffline_DropBox.ksa.
	 */
	HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_DropBox;
	
	/**
	 * Returning null means no client can bind; the service only runs through startService and
	 * onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Loads the saved state, marks the service as started with autosync on, and for each saved
	 * folder builds an observer; active folders start watching and get a background replay of
	 * their queued offline work. On any load failure the method logs and still returns
	 * START_STICKY, with no observers running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("SyncAppReceiver", "Attempt to start Service");
		
		// Fresh empty maps are in place before loading; the deserialized maps below replace them,
		// and when loading stops early these empty maps stay as the fields' values.
		mapForOffline_GDrive=new HashMap<String, CopyOnWriteArrayList<String>>();
		mapForOffline_DropBox=new HashMap<String, CopyOnWriteArrayList<String>>();

		uploadPathHistory = new ArrayList<UploadPathObj>();

		// All four reads, the preferences write and the observer setup share this one try, so if
		// any file is missing or unreadable, every later step is skipped and control goes to the
		// catch at the end.
		try { 
			FileInputStream fis = new FileInputStream(getFilesDir()+"/uploadPathHistory.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Unchecked cast: the file must hold a serialized ArrayList of UploadPathObj, as
			// written elsewhere in the app; any other content fails here with a ClassCastException
			// or a deserialization error.
			uploadPathHistory = (ArrayList<UploadPathObj>) ois.readObject();
			fis.close();
			ois.close(); 
			
			Log.d("MainActivity", "Upload History Found.....size:"+uploadPathHistory.size());
			
			// Retrieving description
			FileInputStream fis1 = new FileInputStream(getFilesDir()+"/description.ksa");
			ObjectInputStream ois1 = new ObjectInputStream(fis1);
			description = (String) ois1.readObject();
			fis1.close();
			ois1.close(); 
			Log.d("SyncAppReceiver", "desc:"+description);

			FileInputStream fis2 = new FileInputStream(getFilesDir()+"/mapForOffline_GDrive.ksa");
			ObjectInputStream ois2 = new ObjectInputStream(fis2);
			mapForOffline_GDrive = (HashMap<String, CopyOnWriteArrayList<String>>) ois2.readObject();
			fis2.close();
			ois2.close();
			
			FileInputStream fis3 = new FileInputStream(getFilesDir()+"/mapForOffline_DropBox.ksa");
			ObjectInputStream ois3 = new ObjectInputStream(fis3);
			mapForOffline_DropBox = (HashMap<String, CopyOnWriteArrayList<String>>) ois3.readObject();
			fis3.close();
			ois3.close();
			
			System.err.println("Retrieving object for re-boot time: Successed");
			
			//Mark the service as started
			SharedPreferences settings = getSharedPreferences("com.alrobex.syncapp", Context.MODE_PRIVATE);
			// Writing autosync as true here is what makes onDestroy send the restart broadcast;
			// commit writes synchronously before the observers are started.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isServiceStarted", true);
			editor.putBoolean("autosync", true);
			editor.commit();

			// One pass per saved folder. The two id maps taken from obj are shared by reference
			// with the observer and with the replay thread, so any changes those make are made to
			// the same maps.
			for (final UploadPathObj obj : uploadPathHistory) {
				final String folderPath = obj.getPath();
				Log.d("SyncAppService", "Start Processing:"+folderPath);
				
			final HashMap<String,String> mapOfFileIdsWithFileName = obj.getMapOfFileIdsWithFileName();
			final HashMap<String,String> mapOfFileRevWithFileNameForDrop = obj.getMapOfFileRevWithFileNameForDrop();
			
			final boolean isDeletable=obj.isDeletableDirectory();
			
			boolean google=false;boolean drop=false;
			// Only the exact strings "Google Drive" and "DropBox" turn a cloud on; any other entry
			// is ignored, and a folder with neither one gets an observer that makes no cloud
			// calls.
			for (String method : obj.getSelectedClouds()) {
				if(method.equals("Google Drive")) google=true;
				if(method.equals("DropBox")) drop=true;
			}
			final boolean isDriveSync=google;
			final boolean isDropSync=drop;
			
			final boolean isActive=obj.isActive();
			
			// Built for every folder, inactive ones included; the isActive flag stored in it also
			// decides whether stopWatching re-arms a fresh observer later.
			final RecursiveFileObserver observer= new RecursiveFileObserver(folderPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
			if(isActive)
			{
			// startWatching scans the folder tree and registers one SingleFileObserver per
			// directory before the replay thread starts, so events can arrive while the replay
			// runs; both take the service's lock, so they run one after the other.
			observer.startWatching();
			
			//Try Now to sync whatever we have lost in Offline/Create/Delete Mode
			if(mapForOffline_GDrive!=null && mapForOffline_DropBox!=null)
			{ new Thread(new Runnable() {
				// One thread per active folder. All of these threads work on the same two
				// offline maps, one at a time under the service's lock.
				public void run() {
					try {
					// Try in background to sync initially
						syncOfflineFiles(folderPath,isActive,isDeletable,isDriveSync,isDropSync,observer
								,mapForOffline_GDrive,mapForOffline_DropBox,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
					} catch (Exception e) {
						Log.d("Offline Sync Error:"+folderPath,"Error:: "+e.getMessage());
					}
				}
			}).start();
			}
			}
			else
				try {
					// This observer was never started, so mObservers is still null and
					// stopWatching returns at its first check without re-arming.
					observer.stopWatching();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			
			
		} catch(Exception e){
			// Reached when any of the four state files cannot be read or cast, or when a later
			// step in the try throws; the stack trace is printed and no further folders are set
			// up.
			System.err.println("Retrieving object for re-boot time: Error");
			e.printStackTrace();
		}

		
		
		Log.d("MyFolderSyncService", "Service started..successfully:");
		// START_STICKY asks the system to recreate the service after it is killed, in which case
		// onStartCommand runs again, possibly with a null intent, and reloads everything from the
		// files.
		return START_STICKY;
	}

	/**
	 * Builds the Drive and Dropbox clients from stored preferences and promotes the service to the
	 * foreground with a notification. Runs once per service instance, before the first
	 * onStartCommand; any exception is printed and the service goes on with whatever was built by
	 * then.
	 */
	@Override
	public void onCreate() {
		try {
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

			// onStartCommand and onDestroy use the same preferences file name.
			SharedPreferences settings = getSharedPreferences("com.alrobex.syncapp", Context.MODE_PRIVATE);

			//Initialize Google Drive Upload account name
			String googleAccountName=settings.getString("googleAccountName",null);
			// A missing or empty account name leaves credential and service null.
			if (googleAccountName != null && !googleAccountName.equals("")) {
				// Lower-cased before being passed to setSelectedAccountName.
				googleAccountName=googleAccountName.toLowerCase();		
			// OAuth2 credential for MainActivity.SCOPES; the ExponentialBackOff makes the client
			// library retry failed requests with growing delays instead of failing on the first
			// error.
			credential = GoogleAccountCredential.usingOAuth2(
					getApplicationContext(), Arrays.asList(MainActivity.SCOPES))
					.setBackOff(new ExponentialBackOff())
					.setSelectedAccountName(googleAccountName);
			service = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName("Drive API Android").build();
			}
			
			//Initialize Dropbox upload access token
			String dropboxAccessToken=settings.getString("dropboxAccessToken",null);
			// Without a stored token, mDBApi stays null.
			if (dropboxAccessToken != null && !dropboxAccessToken.equals("")) {
			 	  AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
			      AndroidAuthSession session = new AndroidAuthSession(appKeys);
			      mDBApi = new DropboxAPI<AndroidAuthSession>(session);
				  // The stored OAuth2 token is set directly on the session, so no interactive
				  // Dropbox login happens inside the service.
				  mDBApi.getSession().setOAuth2AccessToken(dropboxAccessToken);
			}
			// Label that will be displayed in the notification
		    CharSequence noti_title = "My Folder Sync";
		    // Text that will be displayed in the notification
		    CharSequence noti_text = "App is running in background";
	
		    // Prepare notification builder
		    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
		            this);
		    mBuilder.setSmallIcon(R.drawable.ic_launcher);
		    mBuilder.setContentTitle(noti_title);
		    mBuilder.setContentText(noti_text);
	
		    // Creates an intent for notification
		    Intent notificationIntent = new Intent(this, LauncherActivity.class);
		    // Tapping the notification opens LauncherActivity; request code 0 and flags 0 mean no
		    // extras or update behaviour are requested.
		    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		            notificationIntent, 0);
	
		    // The notification built here is then passed to startForeground with id 2, so the
		    // service runs as a foreground service with a visible notification.
		    mBuilder.setContentIntent(pendingIntent);
	
		    // Start service in foreground
		    startForeground(2, mBuilder.build());
		} catch (Exception e) {
			// Failures in onCreate are only printed; the service is still created, possibly
			// without the notification or the clients.
			e.printStackTrace();
		}
	}

	/**
	 * If "autosync" is true, sends the "com.android.alrobex.myFolderSync" broadcast so a
	 * receiver can start the service again. Otherwise it records the service as stopped. The flag
	 * reads as false if it was never written.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		SharedPreferences settings = getSharedPreferences("com.alrobex.syncapp", Context.MODE_PRIVATE);
		// Written as true by onStartCommand after loading succeeds.
		boolean isAutoSync = settings.getBoolean("autosync", false);

		Log.d("MyFolderSyncService", "Service stopped..AutoSync:"+isAutoSync);
		
		if (isAutoSync) {
			Intent intent = new Intent("com.android.alrobex.myFolderSync");
			sendBroadcast(intent);
			
			Log.d("MyFolderSyncService", "Trying to restart Service..");
			
		} else {
			if (!isAutoSync) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isServiceStarted", false);
				editor.commit();
			}
			Log.d("MyFolderSyncService", "Service stopped..");
		}
	}

	/**
	 * Uploads a local path and, for a directory, everything below it, to each selected cloud,
	 * removing the path from the CREATE list on success and adding it on failure. Each directory
	 * is created remotely before recursion, so its children can look up its id or Dropbox path in
	 * the maps. For example, a new /s/A/B holding c.txt: B is inserted as a Drive folder with /s/A
	 * as parent, /s/A/B gets its id, then the c.txt call finds that id as its parent. Called from
	 * the CREATE and MOVED_TO handlers and from the replay.
	 */
	private void createMoreFiles(String fileDirectory, boolean isDriveSync,boolean isDropSync,HashMap<String, String> mapOfFileIdsWithFileName,HashMap<String, String> mapOfFileRevWithFileNameForDrop) {
	File ff = new File(fileDirectory);
	Log.d("Back Ground Drive App", "File/Folder More Created [" + fileDirectory + "]");
	
	// Directory branch: create remote folders, save the offline maps, then recurse. The else
	// branch handles a single file and does not recurse.
	if(ff.isDirectory())
	{
		File realFile = new File(fileDirectory);
		
		//Sync the folder to Drive
		if(isDriveSync){
		
			try {
				// A path already in the id map is not inserted again; it is still removed from the
				// CREATE list below, so a replayed entry for an uploaded folder just clears
				// itself.
				if(!mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
				{ 
					       com.google.api.services.drive.model.File dFile = new com.google.api.services.drive.model.File();
					       
					       // The parent must already be in the map. When it is not, the folder is
					       // inserted with no parent reference.
					       String parentId = mapOfFileIdsWithFileName.get(realFile.getParentFile().getAbsolutePath());

							Log.d("Back Ground Drive App", "size"+mapOfFileIdsWithFileName.size()+" Parent Folder:"+realFile.getParentFile().getAbsolutePath());
							
							dFile.setTitle(realFile.getName());
							dFile.setDescription(description);
							// This is the Drive MIME type for a folder, so the insert makes a
							// folder with no content.
							dFile.setMimeType("application/vnd.google-apps.folder");
							
							// Set the parent folder.
							if (parentId != null && parentId.length() > 0) {
								dFile.setParents(Arrays
										.asList(new ParentReference()
												.setId(parentId)));
							} else {
								System.out.println("Oppppsss!!! Parent not found");
							}										

					// Create the folder.
					com.google.api.services.drive.model.File updatedFile = service.files().insert(dFile).execute();

					Log.d("Back Ground Drive App", "Folder Created " + updatedFile.getId());
				
				//Now Replace realfile Id with Object File Id
				if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
				mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
				}
				// Keyed by local absolute path; later updates and deletes of this path use the id
				// stored here.
				mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
				}
				
				//Here No Exception so all is right so remove from marked offline
				CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
				
				// Reached only when the insert succeeded or the path was already mapped, so the
				// path no longer needs a replay.
				if(al.contains(realFile.getAbsolutePath())){
					al.remove(realFile.getAbsolutePath());
				}
				mapForOffline_GDrive.put("CREATE",al);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
				//On any failure mark realFile as offline
				CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
				
				// Any failure, including a network error or a null service, queues the path for a
				// CREATE replay; the contains check keeps each path in the list at most once.
				if(!al.contains(realFile.getAbsolutePath())){
					al.add(realFile.getAbsolutePath());
				}
				mapForOffline_GDrive.put("CREATE",al);
			}
			
			//Obviously Save State
			try {
				// The whole map is written again to mapForOffline_GDrive.ksa after each change, so
				// the file holds the latest queue if the service is killed; the old file is
				// deleted first so the new one starts empty.
				File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
						
				if(f.exists())
					  f.delete();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_GDrive);
				oos.flush(); 
				oos.close();
				
				Log.d("Sync Offline Success:More","GDrive:"+mapForOffline_GDrive.get("CREATE").size());
				
			} catch (Exception e) {
				Log.d("Sync Offline Error",e.getMessage());
			}
		}
		
		//Sync the folder to DropBox
		if(isDropSync){
			
			try {
				
				if(!mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
				{  	       
					       // Dropbox folder entries hold their remote path ending in "/", so
					       // parent path plus name is the child's remote path. Example: /s/A maps
					       // to "/A/", so new folder /s/A/B is created as "/A/B" and stored as
					       // "/A/B/".
					       String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());

							DropboxAPI.Entry response = mDBApi.createFolder(parentId + realFile.getName()); 
							System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
							
				            //Now Replace realfile Id with Object File Id
							if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
							mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
							}
							// The stored value ends with "/" so children of this folder can append
							// their names directly.
							mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(),parentId + realFile.getName() + "/");
				}
				
				//Here No Exception so all is right so remove from marked offline
				CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
				
				if(al.contains(realFile.getAbsolutePath())){
					al.remove(realFile.getAbsolutePath());
				}
				mapForOffline_DropBox.put("CREATE",al);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
				//On any failure mark realFile as offline
				CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
				
				if(!al.contains(realFile.getAbsolutePath())){
					al.add(realFile.getAbsolutePath());
				}
				mapForOffline_DropBox.put("CREATE",al);
			}
			
			//Obviously Save State
			try {
				File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
						
				if(f.exists())
					  f.delete();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_DropBox);
				oos.flush(); 
				oos.close();
				
				Log.d("Sync Offline Success:More","DropBox:"+mapForOffline_DropBox.get("CREATE").size());
				
			} catch (Exception e) {
				Log.d("Sync Offline Error",e.getMessage());
			}
		}
		
		  // Recursion starts after both clouds are handled, so every child sees this folder's id
		  // and path in the maps; if the folder vanished meanwhile, nothing below it is processed.
		  File f = new File(realFile.getAbsolutePath());
		    if (!f.exists()) { System.out.println("File/Directory Does not exists");
		    } else {
		        // Recurse into the children
		        for (File childFile : f.listFiles()) {
		            createMoreFiles(childFile.getAbsolutePath(), isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
		        }
		    }
	}
	else{
		// Single file: same create-or-queue steps as the directory branch, but with an upload of
		// the file's bytes.
		File realFile = new File(fileDirectory);
		//Sync To Drive If Allowed
		if(isDriveSync){
		
			try {
				if(!mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
				{ 
					com.google.api.services.drive.model.File dFile = new com.google.api.services.drive.model.File();
												
									// Set the title of the file.
									dFile.setTitle(realFile.getName());
									
									// Set the description.
									dFile.setDescription(description);
									
									// Set the MIME type of the file.
									dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

									String parentId = mapOfFileIdsWithFileName.get(realFile.getParentFile().getAbsolutePath());

									Log.d("Back Ground Drive App", "size"+mapOfFileIdsWithFileName.size()+" Parent Folder:"+realFile.getParentFile().getAbsolutePath());

									// Set the parent folder.
									if (parentId != null && parentId.length() > 0) {
										dFile.setParents(Arrays
												.asList(new ParentReference()
														.setId(parentId)));
									}
									// Uses the same extension-based MIME type as the metadata;
									// FileContent reads realFile when the request is executed.
									FileContent mediaContent = new FileContent(
										fileNameMap.getContentTypeFor("file://"
												+ realFile.getAbsolutePath()), realFile);

									// Upload the file
									com.google.api.services.drive.model.File updatedFile = service.files()
											.insert(dFile, mediaContent).execute();

									Log.d("Back Ground Drive App", "File Created "+ updatedFile.getId());
				
				//Now Replace realfile Id with Object File Id
				if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
				mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
				}
				mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
				}
				
				//Here No Exception so all is right so remove from marked offline
				CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
				
				if(al.contains(realFile.getAbsolutePath())){
					al.remove(realFile.getAbsolutePath());
				}
				mapForOffline_GDrive.put("CREATE",al);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
				//On any failure mark realFile as offline
				CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
				
				if(!al.contains(realFile.getAbsolutePath())){
					al.add(realFile.getAbsolutePath());
				}
				mapForOffline_GDrive.put("CREATE",al);
			}
			
			//Obviously Save State
			try {
				File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
						
				if(f.exists())
					  f.delete();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_GDrive);
				oos.flush(); 
				oos.close();
				
				Log.d("Sync Offline Success:More","GDrive:"+mapForOffline_GDrive.get("CREATE").size());
				
			} catch (Exception e) {
				Log.d("Sync Offline Error",e.getMessage());
			}
		}
		
		//Sync To DropBox If Allowed
		if(isDropSync){
		
			try {
				if(!mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
				{ 
									// Same parent lookup as folders. File entries store their
									// remote path without a trailing "/".
									String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
									
									// Upload the file
									 FileInputStream inputStream = new FileInputStream(realFile);
								      // putFile with a null parent revision and no progress
								      // listener uploads realFile.length() bytes read from the
								      // stream.
								      DropboxAPI.Entry response = mDBApi.putFile(parentId + realFile.getName(), inputStream,
								          realFile.length(), null, null); 
								      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
				//Now Replace realfile Id with Object File Id
				if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
				mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
				}
				// Example: parent /s/A stored as "/A/", file /s/A/x.txt is stored as "/A/x.txt",
				// the path later overwrites and deletes use.
				mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());
				}
				
				//Here No Exception so all is right so remove from marked offline
				CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
				
				if(al.contains(realFile.getAbsolutePath())){
					al.remove(realFile.getAbsolutePath());
				}
				mapForOffline_DropBox.put("CREATE",al);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
				//On any failure mark realFile as offline
				CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
				
				if(!al.contains(realFile.getAbsolutePath())){
					al.add(realFile.getAbsolutePath());
				}
				mapForOffline_DropBox.put("CREATE",al);
			}
			
			//Obviously Save State
			try {
				File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
						
				if(f.exists())
					  f.delete();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_DropBox);
				oos.flush(); 
				oos.close();
				
				Log.d("Sync Offline Success:More","DropBox:"+mapForOffline_DropBox.get("CREATE").size());
				
			} catch (Exception e) {
				Log.d("Sync Offline Error",e.getMessage());
			}
		}
	}

}

	/**
	 * A FileObserver for an entire tree
	 * 
	 */
	public class RecursiveFileObserver extends FileObserver {

		/**
		 * Root folder of the watched tree; every refresh builds its new observer from this path.
		 */
		String mPath;
		int mMask;
		/**
		 * Null until startWatching and again after stopWatching; while non-null, further
		 * startWatching calls return at once.
		 */
		List<SingleFileObserver> mObservers;
		boolean isDriveSync;
		boolean isDropSync;
		/**
		 * Local absolute path to Drive file id, shared by reference with the UploadPathObj it came
		 * from and with the replay; handlers add and remove entries in place.
		 */
		HashMap<String, String> mapOfFileIdsWithFileName;
		/**
		 * Local absolute path to Dropbox path; folder values end with "/", file values do not.
		 */
		HashMap<String, String> mapOfFileRevWithFileNameForDrop;
		boolean isDeletable;
		boolean isActive;
		
		/**
		 * Takes ALL_EVENTS as its mask, so every inotify event type reaches onEvent, where only
		 * five kinds are handled.
		 */
		public RecursiveFileObserver(String path, boolean isActive,
		boolean isDeletable,boolean isDriveSync,boolean isDropSync,
		HashMap<String, String> mapOfFileIdsWithFileName,
		HashMap<String, String> mapOfFileRevWithFileNameForDrop) {
			
		this(path, FileObserver.ALL_EVENTS);
			this.mapOfFileIdsWithFileName=mapOfFileIdsWithFileName;
			this.mapOfFileRevWithFileNameForDrop=mapOfFileRevWithFileNameForDrop;
			this.isDeletable=isDeletable;
			this.isDriveSync=isDriveSync;
			this.isDropSync=isDropSync;
			this.isActive=isActive;
		}
		
		/**
		 * super registers this object for path, but startWatching below is overridden and does not
		 * call super.startWatching, so events reach onEvent only through the SingleFileObservers.
		 */
		public RecursiveFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
			mMask = mask;
		}

		/**
		 * Holds the observer most recently made by startWatching; each one is also kept in
		 * mObservers.
		 */
		SingleFileObserver SFO;

		/**
		 * Walks the tree depth-first with a stack, creating one SingleFileObserver per directory,
		 * root included. Example: /s/A with subfolders B and B/C gives observers for /s/A, /s/A/B
		 * and /s/A/B/C. All of them start only after the walk ends.
		 */
		@Override
		public void startWatching() {
			Log.d("Watcher","Start Watching:"+mPath);
			if (mObservers != null)
				return;
			mObservers = new ArrayList<SingleFileObserver>();
			Stack<String> stack = new Stack<String>();
			stack.push(mPath);

			while (!stack.empty()) {
				String parent = stack.pop();
				SFO=new SingleFileObserver(parent, mMask);
				mObservers.add(SFO);
				File path = new File(parent);
				File[] files = path.listFiles();
				// listFiles returns null for an unreadable path or one that is not a directory;
				// such an entry keeps its observer but adds no children.
				if (null == files)
					continue;
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()
							&& !files[i].getName().equals(".")
							&& !files[i].getName().equals("..")) {
						stack.push(files[i].getPath());
					}
				}
			}
			for (int i = 0; i < mObservers.size(); i++)
				mObservers.get(i).startWatching();
			
			
		}

		/**
		 * Stops and drops every per-directory observer. For an active folder it then builds and
		 * starts a new RecursiveFileObserver over the same path and maps, which rescans the tree,
		 * so stopping an active folder re-arms watching instead of ending it.
		 */
		@Override
		public void stopWatching() {
			if (mObservers == null)
				return;
			for (int i = 0; i < mObservers.size(); i++) {
				mObservers.get(i).stopWatching();
				}

			mObservers.clear();
			mObservers = null;
			Log.d("Watcher","Stop Watching:"+mPath);
			
			if(isActive){
			RecursiveFileObserver o = new RecursiveFileObserver(mPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
			o.startWatching();	  
			Log.d("Back Ground Drive App", "Folder Observer Updated");
			}
		}

		/**
		 * Gets the full path from SingleFileObserver, under the service's lock. The event bits are
		 * tested in the order CLOSE_WRITE, CREATE, DELETE, MOVED_FROM, MOVED_TO, and only the
		 * first match runs; other events do nothing. A handled branch ends by starting a new
		 * observer over mPath and saving the history, except that DELETE and MOVED_FROM do all of
		 * it only for deletable folders.
		 */
		@Override
		public void onEvent(int event, String file) {
			if((FileObserver.CLOSE_WRITE & event)!=0)
			{
				Log.d("CLOSE_WRITE:Back Ground Drive App", "File modified [" + file + "]");
				
				//This is Drive Sync Option
				File realFile = new File(file);
				if(isDriveSync)
				{
							
							try { 
								// A path with no stored id gives a null fileId; the get call then
								// fails and the path is queued in the catch below.
								String fileId = mapOfFileIdsWithFileName.get(realFile.getAbsolutePath());		
								
									Log.d("BackGround Service Sync...",fileId + " " + realFile.getAbsolutePath());
						            // Fetches the file's current metadata, then sends it back with
						            // the new title, description, type and content, so the Drive
						            // file keeps its id and parents.
						            com.google.api.services.drive.model.File dFile = service.files()
						                            .get(fileId).execute();

									// Set the title of the file.
									dFile.setTitle(realFile.getName());

									// Set the description.
									dFile.setDescription(description);

									// Set the MIME type of the file.
									dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

									// Set the content of the file.
									FileContent mediaContent = new FileContent(
											fileNameMap.getContentTypeFor("file://"
													+ realFile.getAbsolutePath()), realFile);

									// Send the request to the API.
									com.google.api.services.drive.model.File updatedFile = service.files()
											.update(fileId, dFile, mediaContent).execute();

									Log.d("Back Ground Drive App", "File Updated "+ updatedFile.getId());
									
									//Now Replace realfile Id with Object File Id
									if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
									mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
									}
									mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
									
									//Now Backup
									File f=new File(getFilesDir()+"/mapOfFileIdsWithFileName.ksa");
											
									// The id map is also written to mapOfFileIdsWithFileName.ksa.
									if(f.exists())
										  f.delete();
									
									f.createNewFile();
									FileOutputStream fos = new FileOutputStream(f);
									ObjectOutputStream oos = new ObjectOutputStream(fos);
									oos.writeObject(mapOfFileIdsWithFileName);
									oos.flush(); 
									oos.close(); 
				            }

														
							 catch (Exception e) {
							  Log.d("SOnline Sync", "Error:"+e.getMessage());
								//If any exception Update Offline Work done
								
								Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
								
								// A failed update is queued under CLOSE_WRITE only when the path
								// is not already waiting in CREATE, since a CREATE replay uploads
								// the file's current content anyway.
								CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CLOSE_WRITE");
								CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("CREATE");
								
								if(cal.contains(realFile.getAbsolutePath()))
								{
									Log.d("Sync Offline Success:CloseWrite","File already in Create Sync"+mapForOffline_GDrive.get("CREATE").size());
								}
								else
								{
								if(!al.contains(realFile.getAbsolutePath())){
									al.add(realFile.getAbsolutePath());
								}
								mapForOffline_GDrive.put("CLOSE_WRITE",al);
															
								//Obviously Save State
								try {
									File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
											
									if(f.exists())
										  f.delete();
									
									f.createNewFile();
									FileOutputStream fos = new FileOutputStream(f);
									ObjectOutputStream oos = new ObjectOutputStream(fos);
									oos.writeObject(mapForOffline_GDrive);
									oos.flush(); 
									oos.close();
									
									Log.d("Sync Offline Success:Write","GDrive:CW"+mapForOffline_GDrive.get("CLOSE_WRITE").size());
									
								} catch (Exception e2) {
									Log.d("Sync Offline Error",e2.getMessage());
								}
								}
							}
				}
				
				//This is DropBox Sync Option
				if(isDropSync){
					try {
											// Remote path is built as in the create handlers:
											// parent's stored Dropbox path plus file name.
											String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
											
											// Upload the file
											 FileInputStream inputStream = new FileInputStream(realFile);
										      // putFileOverwrite replaces whatever is stored at
										      // that Dropbox path with the current bytes.
										      DropboxAPI.Entry response = mDBApi.putFileOverwrite(parentId + realFile.getName(), inputStream,
										          realFile.length(), null);
										      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
										      
						//Now Replace realfile Id with Object File Id
						if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
						mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
						}
						mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());						
					
					} catch (Exception e) {
									  Log.d("SOnline Sync", "Error:"+e.getMessage());
										//If any exception Update Offline Work done
										
										Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
										
										CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CLOSE_WRITE");
										CopyOnWriteArrayList<String> cal = mapForOffline_DropBox.get("CREATE");
										
										// Same rule as the Drive side: a path already waiting in
										// Dropbox's CREATE list is not added to CLOSE_WRITE.
										if(cal.contains(realFile.getAbsolutePath()))
										{
											Log.d("Sync Offline Success:WriteClose","Already in Create Sync"+mapForOffline_DropBox.get("CREATE").size());
										}
										else
										{
										if(!al.contains(realFile.getAbsolutePath())){
											al.add(realFile.getAbsolutePath());
										}
										mapForOffline_DropBox.put("CLOSE_WRITE",al);
																	
										//Obviously Save State
										try {
											File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
													
											if(f.exists())
												  f.delete();
											
											f.createNewFile();
											FileOutputStream fos = new FileOutputStream(f);
											ObjectOutputStream oos = new ObjectOutputStream(fos);
											oos.writeObject(mapForOffline_DropBox);
											oos.flush(); 
											oos.close();
											
											Log.d("Sync Offline Success:Write","DropBox:"+mapForOffline_DropBox.get("CLOSE_WRITE").size());
											
										} catch (Exception e2) {
											Log.d("Sync Offline Error",e2.getMessage());
										}
										}
									}
				
				}
				//Here Double Sync is almost done so update History Database
				
				new RecursiveFileObserver(mPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop).startWatching();
				// The new observer rescans the tree, so directories created since the last scan
				// get watchers; this observer is left as it is.
				Log.d("Back Ground Drive App", "Folder Observer Updated");
				
				// Each of these history updates passes autosync as true and the current time as
				// the date of last update.
				boolean isAutoSync=true;
				Date dateOfLastUpdate=Calendar.getInstance().getTime();
				
				ArrayList<String> selectedClouds = new ArrayList<String>();			
				
				if(isDriveSync) selectedClouds.add("Google Drive");
				if(isDropSync) selectedClouds.add("DropBox");
				
				// Hands the folder's path, flags, cloud list and current id maps to MainActivity,
				// so the saved history includes the ids gained or lost by this event.
				MainActivity.addUploadHistory(getApplicationContext(),mPath,isAutoSync,dateOfLastUpdate,selectedClouds,isDeletable,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);	
				
			}
			else if((FileObserver.CREATE & event)!=0)
			{
				// A created directory goes through createMoreFiles, which uploads it and
				// everything already inside it to both selected clouds and queues failures itself.
				File ff = new File(file);
				Log.d("CREATE:Back Ground Drive App",
						"File/Folder created [" + file + "]");
				if(ff.isDirectory())
				{
					createMoreFiles(ff.getAbsolutePath(), isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				}
				else{
					
					File realFile = new File(file);
					
					//This is Drive Sync Option
					if(isDriveSync)
					{
								
								try {
									// A path that already has a Drive id is not inserted again, so
									// a CREATE for a known path makes no Drive call.
									if(!mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
									{ 	
										com.google.api.services.drive.model.File dFile = new com.google.api.services.drive.model.File();
																	
										// Set the title of the file.
										dFile.setTitle(realFile.getName());
										
										// Set the description.
										dFile.setDescription(description);
										
										// Set the MIME type of the file.
										dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

										String parentId = mapOfFileIdsWithFileName.get(realFile.getParentFile().getAbsolutePath());

										Log.d("Back Ground Drive App", "size"+mapOfFileIdsWithFileName.size()+" Parent Folder:"+realFile.getParentFile().getAbsolutePath()+":"+parentId);

										// Set the parent folder.
										if (parentId != null && parentId.length() > 0) {
											dFile.setParents(Arrays
													.asList(new ParentReference()
															.setId(parentId)));
										}
										FileContent mediaContent = new FileContent(
											fileNameMap.getContentTypeFor("file://"
													+ realFile.getAbsolutePath()), realFile);

										// Upload the file
										com.google.api.services.drive.model.File updatedFile = service.files()
												.insert(dFile, mediaContent).execute();

										Log.d("Back Ground Drive App", "File Created "+ updatedFile.getId());
					
					//Now Replace realfile Id with Object File Id
					if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
					mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
					}
					mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
					}
									
				} catch (Exception e) {
				  Log.d("SOnline Sync", "Error:"+e.getMessage());
					//If any exception Update Offline Work done
					
					Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
					
					// On failure the path moves to CREATE and is taken out of DELETE and
					// CLOSE_WRITE, since a create replay uploads the whole current file. Example:
					// a file deleted offline and then recreated ends up only in CREATE.
					CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
					CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("DELETE");
					CopyOnWriteArrayList<String> wal = mapForOffline_GDrive.get("CLOSE_WRITE");
					
					if(cal.contains(realFile.getAbsolutePath()))
					{
					 cal.remove(realFile.getAbsolutePath());
					}

					if(wal.contains(realFile.getAbsolutePath()))
					{
					 wal.remove(realFile.getAbsolutePath());
					}
					
					
					//Start Working Creation
					if(!al.contains(realFile.getAbsolutePath())){
						al.add(realFile.getAbsolutePath());
					}
					mapForOffline_GDrive.put("CREATE",al);
					mapForOffline_GDrive.put("DELETE",cal);
					mapForOffline_GDrive.put("CLOSE_WRITE",wal);
												
					//Obviously Save State
					try {
						File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
								
						if(f.exists())
							  f.delete();
						
						f.createNewFile();
						FileOutputStream fos = new FileOutputStream(f);
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.writeObject(mapForOffline_GDrive);
						oos.flush(); 
						oos.close();
						
						Log.d("Sync Offline Success:Create","GDrive:"+mapForOffline_GDrive.get("CREATE").size());
						
					} catch (Exception e2) {
						Log.d("Sync Offline Error",e2.getMessage());
					}
				}
					}
					
					if(isDropSync){
						try {
							// Same skip as the Drive side when the path already has a Dropbox
							// path.
							if(!mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
							{ 
												String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
												
												// Upload the file
												 FileInputStream inputStream = new FileInputStream(realFile);
											      DropboxAPI.Entry response = mDBApi.putFile(parentId + realFile.getName(), inputStream,
											          realFile.length(), null, null); 
											      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
							
							//Now Replace realfile Id with Object File Id
							if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
							mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
							}
							mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());
							}
						} catch (Exception e1) {
						  Log.d("SOnline Sync", "Error:"+e1.getMessage());
							//If any exception Update Offline Work done
							
							Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
							
							// Same resolution as the Drive catch: the path is dropped from DELETE
							// and CLOSE_WRITE and added to CREATE.
							CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
							CopyOnWriteArrayList<String> cal = mapForOffline_DropBox.get("DELETE");
							CopyOnWriteArrayList<String> wal = mapForOffline_DropBox.get("CLOSE_WRITE");
							
							if(cal.contains(realFile.getAbsolutePath()))
							{
							 cal.remove(realFile.getAbsolutePath());
							}

							if(wal.contains(realFile.getAbsolutePath()))
							{
							 wal.remove(realFile.getAbsolutePath());
							}
							
							
							//Start Working Creation
							if(!al.contains(realFile.getAbsolutePath())){
								al.add(realFile.getAbsolutePath());
							}
							mapForOffline_DropBox.put("CREATE",al);
							mapForOffline_DropBox.put("DELETE",cal);
							mapForOffline_DropBox.put("CLOSE_WRITE",wal);
														
							//Obviously Save State
							try {
								File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
										
								if(f.exists())
									  f.delete();
								
								f.createNewFile();
								FileOutputStream fos = new FileOutputStream(f);
								ObjectOutputStream oos = new ObjectOutputStream(fos);
								oos.writeObject(mapForOffline_DropBox);
								oos.flush(); 
								oos.close();
								
								Log.d("Sync Offline Success:Create","DropBox:"+mapForOffline_DropBox.get("CREATE").size());
								
							} catch (Exception e2) {
								Log.d("Sync Offline Error",e2.getMessage());
							}
						}
					}
				}
				
				//Here Double Sync is almost done so update History Database
				
				new RecursiveFileObserver(mPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop).startWatching();
				Log.d("Back Ground Drive App", "Folder Observer Updated");
				
				boolean isAutoSync=true;
				Date dateOfLastUpdate=Calendar.getInstance().getTime();
				
				ArrayList<String> selectedClouds = new ArrayList<String>();			
				
				if(isDriveSync) selectedClouds.add("Google Drive");
				if(isDropSync) selectedClouds.add("DropBox");
				
				MainActivity.addUploadHistory(getApplicationContext(),mPath,isAutoSync,dateOfLastUpdate,selectedClouds,isDeletable,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				
			}
			else if((FileObserver.DELETE & event)!=0 )
			{
				//Only When deleteable
			if(isDeletable){
				// Non-deletable folders ignore deletions completely: no cloud call, no queue
				// entry, no observer refresh and no history update.
				Log.d("DELETE:Back Ground Drive App", "File deleted [" + file + "]");
			
				//This is Drive Sync Option
				File realFile = new File(file);
				if(isDriveSync){
					
										
									try {
										// A path with no stored id gives a null fileId, so delete
										// fails and the path goes through the queue rules below.
										String fileId = mapOfFileIdsWithFileName.get(realFile.getAbsolutePath());		
										Log.d("Back Ground Drive App", realFile.getAbsolutePath()+":File Deleted "+ fileId);
										
										service.files().delete(fileId).execute();   
										// The mapping is dropped only after Drive confirmed the
										// delete; on failure it stays so a replay can still find
										// the id.
										if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
										mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
										}
																				
									} catch (Exception e) {
										e.printStackTrace();
										
										Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
										
										CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("DELETE");
										CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("CREATE");
										CopyOnWriteArrayList<String> wal = mapForOffline_GDrive.get("CLOSE_WRITE");
										
										// A path still pending in CREATE never reached Drive, so
										// the delete cancels that entry and nothing is queued. A
										// pending write gives way to the delete, and any other
										// path is added to DELETE.
										if(cal.contains(realFile.getAbsolutePath()))
										{
										 cal.remove(realFile.getAbsolutePath());
										}
										else if(wal.contains(realFile.getAbsolutePath()))
										{
										 wal.remove(realFile.getAbsolutePath());
										 // The file is on the cloud already, so its delete is queued in place of the write.
										 if(!al.contains(realFile.getAbsolutePath())){
											 al.add(realFile.getAbsolutePath());
										 }
										}
										else{
											if(!al.contains(realFile.getAbsolutePath())){
												al.add(realFile.getAbsolutePath());
											}
										}
										
										mapForOffline_GDrive.put("DELETE",al);
										mapForOffline_GDrive.put("CREATE",cal);
										mapForOffline_GDrive.put("CLOSE_WRITE",wal);
													
										//Obviously Save State
										try {
											File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
													
											if(f.exists())
												  f.delete();
											
											f.createNewFile();
											FileOutputStream fos = new FileOutputStream(f);
											ObjectOutputStream oos = new ObjectOutputStream(fos);
											oos.writeObject(mapForOffline_GDrive);
											oos.flush(); 
											oos.close();
											
											Log.d("Sync Offline Success:Delete","GDrive:"+mapForOffline_GDrive.get("DELETE").size());
											
										} catch (Exception e2) {
											e2.printStackTrace();
											Log.d("Sync Offline Error",e2.getMessage());
										}
									}
				}
				
				
				if(isDropSync){
				
										
									try {
						                    
						                      // The remote path comes from the parent's stored
						                      // path plus the name, not from this path's own
						                      // entry, so it resolves even if the file's own entry
						                      // is missing.
						                      String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
											  mDBApi.delete(parentId+realFile.getName());
										      System.out.println("DropBox:"+parentId+realFile.getName() + " ID: deleted");
									
										      if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
												  mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
												  }
										      
									} catch (Exception e) {
										e.printStackTrace();
										//Work done in Sync Offline
										
										Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
										
										CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("DELETE");
										CopyOnWriteArrayList<String> cal = mapForOffline_DropBox.get("CREATE");
										CopyOnWriteArrayList<String> wal = mapForOffline_DropBox.get("CLOSE_WRITE");
										
										// Example: a file made and deleted while offline is still
										// in CREATE, so it is simply removed and nothing is sent
										// to Dropbox.
										if(cal.contains(realFile.getAbsolutePath()))
										{
										 cal.remove(realFile.getAbsolutePath());
										}
										else if(wal.contains(realFile.getAbsolutePath()))
										{
										 wal.remove(realFile.getAbsolutePath());
										 // The file is on the cloud already, so its delete is queued in place of the write.
										 if(!al.contains(realFile.getAbsolutePath())){
											 al.add(realFile.getAbsolutePath());
										 }
										}
										else{
											if(!al.contains(realFile.getAbsolutePath())){
												al.add(realFile.getAbsolutePath());
											}
										}
										
										mapForOffline_DropBox.put("DELETE",al);
										mapForOffline_DropBox.put("CREATE",cal);
										mapForOffline_DropBox.put("CLOSE_WRITE",wal);
													
										//Obviously Save State
										try {
											File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
													
											if(f.exists())
												  f.delete();
											
											f.createNewFile();
											FileOutputStream fos = new FileOutputStream(f);
											ObjectOutputStream oos = new ObjectOutputStream(fos);
											oos.writeObject(mapForOffline_DropBox);
											oos.flush(); 
											oos.close();
											
											Log.d("Sync Offline Success:Delete","DropBox:"+mapForOffline_DropBox.get("DELETE").size());
											
										} catch (Exception e2) {
											e2.printStackTrace();
											Log.d("Sync Offline Error",e2.getMessage());
										}
									}
				}
				//Here Double Sync is almost done so update History Database
				
				new RecursiveFileObserver(mPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop).startWatching();
				Log.d("Back Ground Drive App", "Folder Observer Updated");
				
				boolean isAutoSync=true;
				Date dateOfLastUpdate=Calendar.getInstance().getTime();
				
				ArrayList<String> selectedClouds = new ArrayList<String>();			
				
				if(isDriveSync) selectedClouds.add("Google Drive");
				if(isDropSync) selectedClouds.add("DropBox");
				
				MainActivity.addUploadHistory(getApplicationContext(),mPath,isAutoSync,dateOfLastUpdate,selectedClouds,isDeletable,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				}
			}
			else if((FileObserver.MOVED_FROM & event)!=0)
			{
				//This is Drive files For Delete of MOved Option
			if(isDeletable){
				// A file moved out of the watched tree is handled like a delete of its old path,
				// on both clouds, with the same queue rules.
				Log.d("MOVED_FROM:Back Ground Drive App", "File moved From [" + file + "]");
			
				File realFile = new File(file);
				
				if(isDriveSync){
										
									try {
										String fileId = mapOfFileIdsWithFileName.get(realFile.getAbsolutePath());
										
										// The stored id is removed only after this call succeeds.
										service.files().delete(fileId).execute();
										Log.d("Back Ground Drive App", "File Moved From "+ fileId);
										
										if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
										mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
										}
																				
									} catch (Exception e) {
										e.printStackTrace();
										
										Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
										
										CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("DELETE");
										CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("CREATE");
										CopyOnWriteArrayList<String> wal = mapForOffline_GDrive.get("CLOSE_WRITE");
										
										if(cal.contains(realFile.getAbsolutePath()))
										{
										 cal.remove(realFile.getAbsolutePath());
										}
										else if(wal.contains(realFile.getAbsolutePath()))
										{
										 wal.remove(realFile.getAbsolutePath());
										 // The file is on the cloud already, so its delete is queued in place of the write.
										 if(!al.contains(realFile.getAbsolutePath())){
											 al.add(realFile.getAbsolutePath());
										 }
										}
										else{
											if(!al.contains(realFile.getAbsolutePath())){
												al.add(realFile.getAbsolutePath());
											}
										}
										
										mapForOffline_GDrive.put("DELETE",al);
										mapForOffline_GDrive.put("CREATE",cal);
										mapForOffline_GDrive.put("CLOSE_WRITE",wal);
													
										//Obviously Save State
										try {
											File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
													
											if(f.exists())
												  f.delete();
											
											f.createNewFile();
											FileOutputStream fos = new FileOutputStream(f);
											ObjectOutputStream oos = new ObjectOutputStream(fos);
											oos.writeObject(mapForOffline_GDrive);
											oos.flush(); 
											oos.close();
											
											Log.d("Sync Offline Success:MoveFrom","GDrive:"+mapForOffline_GDrive.get("DELETE").size());
											
										} catch (Exception e2) {
											e2.printStackTrace();
											Log.d("Sync Offline Error",e2.getMessage());
										}
									}
									
				}
								
				if(isDropSync){
					// The parent lookup here is done before the try, unlike in the DELETE branch.
					String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
					                        try {
											  mDBApi.delete(parentId+realFile.getName());
										      System.out.println("DropBox:"+parentId+realFile.getName() + " ID: Moved From");
										      
										      if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
												  mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
												  }
										      
											} catch (Exception e) {
												e.printStackTrace();
												//Work done in Sync Offline
												
												Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
												
												CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("DELETE");
												CopyOnWriteArrayList<String> cal = mapForOffline_DropBox.get("CREATE");
												CopyOnWriteArrayList<String> wal = mapForOffline_DropBox.get("CLOSE_WRITE");
												
												// Same queue resolution as DELETE: a pending CREATE
												// is cancelled, a pending CLOSE_WRITE is replaced by
												// DELETE, and anything else is added to DELETE.
												if(cal.contains(realFile.getAbsolutePath()))
												{
												 cal.remove(realFile.getAbsolutePath());
												}
												else if(wal.contains(realFile.getAbsolutePath()))
												{
												 wal.remove(realFile.getAbsolutePath());
												 // The file is on the cloud already, so its delete is queued in place of the write.
												 if(!al.contains(realFile.getAbsolutePath())){
													 al.add(realFile.getAbsolutePath());
												 }
												}
												else{
													if(!al.contains(realFile.getAbsolutePath())){
														al.add(realFile.getAbsolutePath());
													}
												}
												
												mapForOffline_DropBox.put("DELETE",al);
												mapForOffline_DropBox.put("CREATE",cal);
												mapForOffline_DropBox.put("CLOSE_WRITE",wal);
															
												//Obviously Save State
												try {
													File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
															
													if(f.exists())
														  f.delete();
													
													f.createNewFile();
													FileOutputStream fos = new FileOutputStream(f);
													ObjectOutputStream oos = new ObjectOutputStream(fos);
													oos.writeObject(mapForOffline_DropBox);
													oos.flush(); 
													oos.close();
													
													Log.d("Sync Offline Success:MoveFrom","DropBox:"+mapForOffline_DropBox.get("DELETE").size());
													
												} catch (Exception e2) {
													Log.d("Sync Offline Error",e2.getMessage());
												}
					}
				}
				//Here Double Sync is almost done so update History Database
				
				new RecursiveFileObserver(mPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop).startWatching();
				Log.d("Back Ground Drive App", "Folder Observer Updated");
				
				boolean isAutoSync=true;
				Date dateOfLastUpdate=Calendar.getInstance().getTime();
				
				ArrayList<String> selectedClouds = new ArrayList<String>();			
				
				if(isDriveSync) selectedClouds.add("Google Drive");
				if(isDropSync) selectedClouds.add("DropBox");
				
				MainActivity.addUploadHistory(getApplicationContext(),mPath,isAutoSync,dateOfLastUpdate,selectedClouds,isDeletable,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				}
			}
			else if((FileObserver.MOVED_TO & event)!=0)
			{
				// Something moved into the tree: a directory is uploaded in full by
				// createMoreFiles; a file is updated when already known, otherwise inserted.
				File ff = new File(file);
				Log.d("MOVED_TO:Back Ground Drive App", "File/Folder moved To [" + file + "]");
				if(ff.isDirectory())
				{
					createMoreFiles(ff.getAbsolutePath(), isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				}
				else{
					File realFile = new File(file);
					
					//This is Drive Sync Option
					if(isDriveSync)
					{
										
										try { 
											// A known path keeps its Drive id, and its content and
											// metadata are updated as in CLOSE_WRITE.
											if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
											{		
											  try {
												String fileId = mapOfFileIdsWithFileName.get(realFile.getAbsolutePath());		
												
												Log.d("BackGround Service Sync...",fileId + " " + realFile.getAbsolutePath());
									            com.google.api.services.drive.model.File dFile = service.files()
									                            .get(fileId).execute();

													// Set the title of the file.
													dFile.setTitle(realFile.getName());

													// Set the description.
													dFile.setDescription(description);

													// Set the MIME type of the file.
													dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

													// Set the content of the file.
													FileContent mediaContent = new FileContent(
															fileNameMap.getContentTypeFor("file://"
																	+ realFile.getAbsolutePath()), realFile);

													// Send the request to the API.
													com.google.api.services.drive.model.File updatedFile = service.files()
															.update(fileId, dFile, mediaContent).execute();

													Log.d("Back Ground Drive App", "File Updated "+ updatedFile.getId());
													
													//Now Replace realfile Id with Object File Id
													if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
													mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
													}
													mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
													
													
													//Now Backup
													File f=new File(getFilesDir()+"/mapOfFileIdsWithFileName.ksa");
															
													if(f.exists())
														  f.delete();
													
													f.createNewFile();
													FileOutputStream fos = new FileOutputStream(f);
													ObjectOutputStream oos = new ObjectOutputStream(fos);
													oos.writeObject(mapOfFileIdsWithFileName);
													oos.flush(); 
													oos.close(); 
											  } catch (Exception e) {
												  Log.d("SOnline Sync", "Error:"+e.getMessage());
												  //If any exception Update Offline Work done
												  Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
												  
												  // Same rule as CLOSE_WRITE: a path already in CREATE
												  // is not queued again.
												  CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CLOSE_WRITE");
												  CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("CREATE");
												  
												  if(cal.contains(realFile.getAbsolutePath()))
												  {
													  Log.d("Sync Offline Success:CloseWrite","File already in Create Sync"+mapForOffline_GDrive.get("CREATE").size());
												  }
												  else
												  {
													  if(!al.contains(realFile.getAbsolutePath())){
														  al.add(realFile.getAbsolutePath());
													  }
													  mapForOffline_GDrive.put("CLOSE_WRITE",al);
													  
													  //Obviously Save State
													  try {
														  File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
														  
														  if(f.exists())
															  f.delete();
														  
														  f.createNewFile();
														  FileOutputStream fos = new FileOutputStream(f);
														  ObjectOutputStream oos = new ObjectOutputStream(fos);
														  oos.writeObject(mapForOffline_GDrive);
														  oos.flush(); 
														  oos.close();
														  
														  Log.d("Sync Offline Success:Write","GDrive:CW"+mapForOffline_GDrive.get("CLOSE_WRITE").size());
														  
													  } catch (Exception e2) {
														  Log.d("Sync Offline Error",e2.getMessage());
													  }
												  }
											  }
									            }
												
												else
												{
												  // Unknown path: insert a new Drive file under the
												  // parent's id, as in the CREATE handler.
												  try {
													com.google.api.services.drive.model.File dFile = new com.google.api.services.drive.model.File();
													// Set the title of the file.
													dFile.setTitle(realFile.getName());

													// Set the description.
													dFile.setDescription(description);

													// Set the MIME type of the file.
													dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

													String parentId = mapOfFileIdsWithFileName.get(realFile.getParentFile().getAbsolutePath());

													Log.d("Back Ground Drive App", "size"+mapOfFileIdsWithFileName.size()+" Parent Folder:"+realFile.getParentFile().getAbsolutePath());

													// Set the parent folder.
													if (parentId != null && parentId.length() > 0) {
														dFile.setParents(Arrays
																.asList(new ParentReference()
																		.setId(parentId)));
													}
													FileContent mediaContent = new FileContent(
														fileNameMap.getContentTypeFor("file://"
																+ realFile.getAbsolutePath()), realFile);

													// Upload the file
													com.google.api.services.drive.model.File updatedFile = service.files()
															.insert(dFile, mediaContent).execute();

													Log.d("Back Ground Drive App", "File Created "+ updatedFile.getId());
								
													//Now Replace realfile Id with Object File Id
													if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
													mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
													}
													mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
								            if(!isDeviceOnline())
								            {
								            	Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
								            	
												CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
												CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("DELETE");
												CopyOnWriteArrayList<String> wal = mapForOffline_GDrive.get("CLOSE_WRITE");
												
												if(cal.contains(realFile.getAbsolutePath()))
												{
												 cal.remove(realFile.getAbsolutePath());
												}
												
												if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
												{
													if(!wal.contains(realFile.getAbsolutePath()))
													 wal.add(realFile.getAbsolutePath());
												}
												else{
													if(!al.contains(realFile.getAbsolutePath())){
														al.add(realFile.getAbsolutePath());
													}
												}
												
												mapForOffline_GDrive.put("CREATE",al);
												mapForOffline_GDrive.put("DELETE",cal);
												mapForOffline_GDrive.put("CLOSE_WRITE",wal);
															
												//Obviously Save State
												try {
													File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
															
													if(f.exists())
														  f.delete();
													
													f.createNewFile();
													FileOutputStream fos = new FileOutputStream(f);
													ObjectOutputStream oos = new ObjectOutputStream(fos);
													oos.writeObject(mapForOffline_GDrive);
													oos.flush(); 
													oos.close();
													
													Log.d("Sync Offline Success:MoveTo","GDrive:"+mapForOffline_GDrive.get("CREATE").size());
													
												} catch (Exception e2) {
													Log.d("Sync Offline Error",e2.getMessage());
												}
								            }
								    } catch (Exception e) {
								    	// On failure the path leaves DELETE, then goes to
								    	// CLOSE_WRITE if it already has a Drive id, or to CREATE
								    	// if not. Example: a file moved in while offline, never
								    	// uploaded, goes to CREATE.
								    	e.printStackTrace();
								    	Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
								    	
										CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
										CopyOnWriteArrayList<String> cal = mapForOffline_GDrive.get("DELETE");
										CopyOnWriteArrayList<String> wal = mapForOffline_GDrive.get("CLOSE_WRITE");
										
										if(cal.contains(realFile.getAbsolutePath()))
										{
										 cal.remove(realFile.getAbsolutePath());
										}
										
										if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
										{
											if(!wal.contains(realFile.getAbsolutePath()))
											 wal.add(realFile.getAbsolutePath());
										}
										else{
											if(!al.contains(realFile.getAbsolutePath())){
												al.add(realFile.getAbsolutePath());
											}
										}
										
										mapForOffline_GDrive.put("CREATE",al);
										mapForOffline_GDrive.put("DELETE",cal);
										mapForOffline_GDrive.put("CLOSE_WRITE",wal);
										
									//Obviously Save State
									try {
										File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
												
										if(f.exists())
											  f.delete();
										
										f.createNewFile();
										FileOutputStream fos = new FileOutputStream(f);
										ObjectOutputStream oos = new ObjectOutputStream(fos);
										oos.writeObject(mapForOffline_GDrive);
										oos.flush(); 
										oos.close();
										
										Log.d("Sync Offline Success:MoveTo","GDrive:"+mapForOffline_GDrive.get("CREATE").size());
										
									} catch (Exception e2) {
										Log.d("Sync Offline Error",e2.getMessage());
									}
								    }
												}
										} catch (Exception e) {
											e.printStackTrace();
										}
					}
					
					
					if(isDropSync){
						try {
							// A known Dropbox path is overwritten in place; an unknown one is
							// uploaded with putFile in the else branch.
							if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
							{ 							
								             try {
								            	 	String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
									            	 	// Upload the file
									            	 FileInputStream inputStream = new FileInputStream(realFile);
												      DropboxAPI.Entry response = mDBApi.putFileOverwrite(parentId + realFile.getName(), inputStream,
												          realFile.length(), null);
												      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
								            	 	
								      if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
								    	  mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
								      }
								      mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());
							} catch (Exception e) {
								  Log.d("SOnline Sync", "Error:"+e.getMessage());
									//If any exception Update Offline Work done
									
									Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
									
									CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CLOSE_WRITE");
									CopyOnWriteArrayList<String> cal = mapForOffline_DropBox.get("CREATE");
									
									if(cal.contains(realFile.getAbsolutePath()))
									{
										// Already pending as a create, so no CLOSE_WRITE entry is
										// added and nothing is saved.
										Log.d("Sync Offline Success:WriteClose","Already in Create Sync"+mapForOffline_DropBox.get("CREATE").size());
									}
									else
									{
									if(!al.contains(realFile.getAbsolutePath())){
										al.add(realFile.getAbsolutePath());
									}
									
									mapForOffline_DropBox.put("CLOSE_WRITE",al);
																
									//Obviously Save State
									try {
										File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
												
										if(f.exists())
											  f.delete();
										
										f.createNewFile();
										FileOutputStream fos = new FileOutputStream(f);
										ObjectOutputStream oos = new ObjectOutputStream(fos);
										oos.writeObject(mapForOffline_DropBox);
										oos.flush(); 
										oos.close();
										
										Log.d("Sync Offline Success:Write","DropBox:"+mapForOffline_DropBox.get("CLOSE_WRITE").size());
										
									} catch (Exception e2) {
										Log.d("Sync Offline Error",e2.getMessage());
									}
									}
								}
							}
							else
							{ 
												// Upload the file
												try {
													String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
													 FileInputStream inputStream = new FileInputStream(realFile);
												      DropboxAPI.Entry response = mDBApi.putFile(parentId + realFile.getName(), inputStream,
												          realFile.length(), null, null); 
												      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
								
								//Now Replace realfile Id with Object File Id
								if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
								mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
								}
								mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());
								
				} catch (Exception e) {
								e.printStackTrace();
								//If any exception Update Offline Work done
								
								Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
								
								// Same split as the Drive side: out of DELETE, then into
								// CLOSE_WRITE when the path has a Dropbox entry, otherwise into
								// CREATE.
								CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
								CopyOnWriteArrayList<String> cal = mapForOffline_DropBox.get("DELETE");
								CopyOnWriteArrayList<String> wal = mapForOffline_DropBox.get("CLOSE_WRITE");
								
								if(cal.contains(realFile.getAbsolutePath()))
								{
								 cal.remove(realFile.getAbsolutePath());
								}
								
								if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
								{
									if(!wal.contains(realFile.getAbsolutePath()))
									 wal.add(realFile.getAbsolutePath());
								}
								else{
									if(!al.contains(realFile.getAbsolutePath())){
										al.add(realFile.getAbsolutePath());
									}
								}
								
								mapForOffline_DropBox.put("CREATE",al);
								mapForOffline_DropBox.put("DELETE",cal);
								mapForOffline_DropBox.put("CLOSE_WRITE",wal);
											
								//Obviously Save State
								try {
									File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
											
									if(f.exists())
										  f.delete();
									
									f.createNewFile();
									FileOutputStream fos = new FileOutputStream(f);
									ObjectOutputStream oos = new ObjectOutputStream(fos);
									oos.writeObject(mapForOffline_DropBox);
									oos.flush(); 
									oos.close();
									
									Log.d("Sync Offline Success:MoveTo","DropBox:"+mapForOffline_DropBox.get("CREATE").size());
									
								} catch (Exception e2) {
									Log.d("Sync Offline Error",e2.getMessage());
								}
								}
							}
						} catch (Exception e1) {
							// As on the Drive side, failures outside the inner handlers are only
							// printed.
							e1.printStackTrace();
						}
					}
				}
				//Here Double Sync is almost done so update History Database
				
				new RecursiveFileObserver(mPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop).startWatching();
				Log.d("Back Ground Drive App", "Folder Observer Updated");
				
				boolean isAutoSync=true;
				Date dateOfLastUpdate=Calendar.getInstance().getTime();
				
				ArrayList<String> selectedClouds = new ArrayList<String>();			
				
				if(isDriveSync) selectedClouds.add("Google Drive");
				if(isDropSync) selectedClouds.add("DropBox");
				
				MainActivity.addUploadHistory(getApplicationContext(),mPath,isAutoSync,dateOfLastUpdate,selectedClouds,isDeletable,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				
			}

		}

		/**
		 * Monitor single directory and dispatch all events to its parent, with the
		 * full path to the actual file that generated the event.
		 * 
		 */
		private class SingleFileObserver extends FileObserver {
			/**
			 * Directory this observer watches; inotify reports names relative to it.
			 */
			private String mPath;

			/**
			 * Gets the mask of the owning RecursiveFileObserver, which is ALL_EVENTS there.
			 */
			public SingleFileObserver(String path, int mask) {
				super(path, mask);
				mPath = path;
			}

			@Override
			public void onEvent(int event, String path) {
				// Turns the relative name into a full path, e.g. "/s/A" and "x.txt" give
				// "/s/A/x.txt", which the parent's handlers use as the key into the id maps and
				// offline lists.
				String newPath = mPath + "/" + path;
				// One event or replay at a time changes the shared maps and their files.
				synchronized (MyBackgroundServiceForAutoSync.this) {
					RecursiveFileObserver.this.onEvent(event, newPath);
				}
			}
		}
	}
	
	/**
	 * Replays the pending CREATE, CLOSE_WRITE and DELETE lists, first for Drive, then for Dropbox,
	 * and saves each offline map once at the end of its pass. The lists are shared by every
	 * watched folder, so each call takes only the pending paths below the folder it was given,
	 * the ones that folder's id maps resolve; the others are left to their own folder's call. The
	 * map_GDrive and map_DropBox parameters choose which lists are read, while removals and
	 * additions go to the mapForOffline fields; the only caller passes those same fields. Each map
	 * must hold all three keys, because size() is called on every list without a null check. It
	 * holds the service's lock, as event handling does, so replays and events never change the
	 * shared maps and their files at the same time.
	 */
	public synchronized void syncOfflineFiles (final String folderPath,final boolean isActive,final boolean isDeletable,final boolean isDriveSync,final boolean isDropSync,final RecursiveFileObserver observer,
			final HashMap<String,CopyOnWriteArrayList<String>> map_GDrive,final HashMap<String,CopyOnWriteArrayList<String>> map_DropBox,final HashMap<String, String> mapOfFileIdsWithFileName,final HashMap<String, String> mapOfFileRevWithFileNameForDrop){
		// Drive pass: CREATE first, then CLOSE_WRITE, then DELETE, so a folder made offline exists
		// on Drive before its files are updated.
		if(map_GDrive!=null)
		{
			//First Start with Create

			if (map_GDrive.get("CREATE").size() > 0) {

			  for (String path : map_GDrive.get("CREATE")) {
				// The trailing "/" keeps folders with a shared prefix apart: for folderPath
				// "/s/A", "/s/AB/x" is skipped and "/s/A/x" is handled.
				if(!path.startsWith(folderPath+"/")) continue;
				File ff = new File(path);
				// Queued directories are sent to createMoreFiles, which covers both selected
				// clouds and clears or re-adds its own CREATE entries.
				if(ff.isDirectory())
				{
					 createMoreFiles(ff.getAbsolutePath(), isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				}
				else{
					File realFile = new File(path);
					try {
						
						// An already mapped path makes no Drive call and is only removed from the
						// list below.
						if(!mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath()))
						{ 	
							com.google.api.services.drive.model.File dFile = new com.google.api.services.drive.model.File();
														
											// Set the title of the file.
											dFile.setTitle(realFile.getName());
											
											// Set the description.
											dFile.setDescription(description);
											
											// Set the MIME type of the file.
											dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

											String parentId = mapOfFileIdsWithFileName.get(realFile.getParentFile().getAbsolutePath());

											Log.d("OFFLINE:Offline: Back Ground Drive App", "size"+mapOfFileIdsWithFileName.size()+" Parent Folder:"+realFile.getParentFile().getAbsolutePath()+":"+parentId);
											
											// Set the parent folder.
											if (parentId != null && parentId.length() > 0) {
												dFile.setParents(Arrays
														.asList(new ParentReference()
																.setId(parentId)));
											}
											FileContent mediaContent = new FileContent(
												fileNameMap.getContentTypeFor("file://"
														+ realFile.getAbsolutePath()), realFile);

											// Upload the file
											com.google.api.services.drive.model.File updatedFile = service.files()
													.insert(dFile, mediaContent).execute();

											Log.d("OFFLINE:Offline: Back Ground Drive App", "File Created "+ updatedFile.getId()+":"+realFile.getAbsolutePath());
						
						//Now Replace realfile Id with Object File Id
						if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
						mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
						}
						mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
						}

						//Here No Exception so all is right so remove from marked offline
						CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
						
						// The loop walks a snapshot, so removing from this same list does not
						// change the iteration; this entry just leaves the saved queue.
						if(al.contains(realFile.getAbsolutePath())){
							al.remove(realFile.getAbsolutePath());
						}
						mapForOffline_GDrive.put("CREATE",al);
						
						
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
						//On any failure mark realFile as offline
						CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CREATE");
						
						if(!al.contains(realFile.getAbsolutePath())){
							al.add(realFile.getAbsolutePath());
						}
						mapForOffline_GDrive.put("CREATE",al);
					}
				}
			  }
			}
			
			if (map_GDrive.get("CLOSE_WRITE").size() > 0) {

			  for (String path : map_GDrive.get("CLOSE_WRITE")) {
				if(!path.startsWith(folderPath+"/")) continue;
				File realFile = new File(path);
				try { 
					// The stored id is used for a metadata get followed by an update with the
					// current content; a missing id makes the call fail and keeps the entry.
					String fileId = mapOfFileIdsWithFileName.get(realFile.getAbsolutePath());		
					
						Log.d("BackGround Online Sync...",fileId + " " + realFile.getAbsolutePath());
			            com.google.api.services.drive.model.File dFile = service.files()
			                            .get(fileId).execute();

						// Set the title of the file.
						dFile.setTitle(realFile.getName());

						// Set the description.
						dFile.setDescription(description);

						// Set the MIME type of the file.
						dFile.setMimeType(fileNameMap.getContentTypeFor("file://"+ realFile.getAbsolutePath()));

						// Set the content of the file.
						FileContent mediaContent = new FileContent(
								fileNameMap.getContentTypeFor("file://"
										+ realFile.getAbsolutePath()), realFile);

						// Send the request to the API.
						com.google.api.services.drive.model.File updatedFile = service.files()
								.update(fileId, dFile, mediaContent).execute();

						Log.d("Offline: Back Ground Drive App", "File Updated "+ updatedFile.getId());
						
						//Now Replace realfile Id with Object File Id
						if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
						mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
						}
						mapOfFileIdsWithFileName.put(realFile.getAbsolutePath(), updatedFile.getId());
						
						//Here No Exception so all is right so remove from marked offline
						CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CLOSE_WRITE");
						
						if(al.contains(realFile.getAbsolutePath())){
							al.remove(realFile.getAbsolutePath());
						}
						mapForOffline_GDrive.put("CLOSE_WRITE",al);
						
	            }

												
				 catch (Exception e) {
					e.printStackTrace();
					Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
					
					//On any failure mark realFile as offline
					CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("CLOSE_WRITE");
					
					// Re-adding is skipped when the entry is still there, so a path that fails
					// again stays once in the list.
					if(!al.contains(realFile.getAbsolutePath())){
						al.add(realFile.getAbsolutePath());
					}
					mapForOffline_GDrive.put("CLOSE_WRITE",al);
				}
			  }
			}

			if (map_GDrive.get("DELETE").size() > 0) {

			  for (String path : map_GDrive.get("DELETE")) {
				if(!path.startsWith(folderPath+"/")) continue;
			   File realFile = new File(path);
				try { 
					// The id is removed from the map and the path from DELETE only after Drive
					// confirms; a failure leaves both for the next replay.
					String fileId = mapOfFileIdsWithFileName.get(realFile.getAbsolutePath());		
					
						Log.d("Offline: Back Ground Drive App:Deleted", realFile.getAbsolutePath()+"File ID:"+fileId);
						service.files().delete(fileId).execute();   
				        
						 if(mapOfFileIdsWithFileName.containsKey(realFile.getAbsolutePath())){
						 mapOfFileIdsWithFileName.remove(realFile.getAbsolutePath());
						 }
						 
									CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("DELETE");
									if(al.contains(realFile.getAbsolutePath())){
										al.remove(realFile.getAbsolutePath());
									}
									mapForOffline_GDrive.put("DELETE",al);
				
				} catch (Exception e) {
								  e.printStackTrace();
								  Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
									
									CopyOnWriteArrayList<String> al = mapForOffline_GDrive.get("DELETE");
									if(!al.contains(realFile.getAbsolutePath())){
										al.add(realFile.getAbsolutePath());
									}
									mapForOffline_GDrive.put("DELETE",al);
				}
			  }
			}

			// Saved once, after all three Drive lists have been walked, and not after each entry
			// as in the event handlers.
			try {
				File f=new File(getFilesDir()+"/mapForOffline_GDrive.ksa");
						
				if(f.exists())
					  f.delete();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_GDrive);
				oos.flush(); 
				oos.close();
				
				// Sizes are joined with no separator: 2 writes, 0 creates and 1 delete log as
				// "201".
				Log.d("Sync Offline Success:offline","GDrive:"+mapForOffline_GDrive.get("CLOSE_WRITE").size()+mapForOffline_GDrive.get("CREATE").size()+mapForOffline_GDrive.get("DELETE").size());
				
			} catch (Exception e) {
				Log.d("Sync Offline Error",e.getMessage());
			}
		}
		// Dropbox pass, in the same order and with the same prefix filter, reading remote paths
		// from the parent's stored path.
		if(map_DropBox!=null)
		{
			if (map_DropBox.get("CREATE").size() > 0) {

			  for (String path : map_DropBox.get("CREATE")) {
				if(!path.startsWith(folderPath+"/")) continue;
				File ff = new File(path);
				if(ff.isDirectory())
				{
					 createMoreFiles(ff.getAbsolutePath(), isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
				}
				else{
					File realFile = new File(path);
						try {
							if(!mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
							{ 
											// Same remote path rule as the create handler:
											// parent's stored path plus file name.
											String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
											
											// Upload the file
											 FileInputStream inputStream = new FileInputStream(realFile);
										      DropboxAPI.Entry response = mDBApi.putFile(parentId + realFile.getName(), inputStream,
										          realFile.length(), null, null); 
										      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
							
							//Now Replace realfile Id with Object File Id
							if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
							mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
							}
							mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());
							}
								
									
								//Here No Exception so all is right so remove from marked offline
								CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
								
								if(al.contains(realFile.getAbsolutePath())){
									al.remove(realFile.getAbsolutePath());
								}
								mapForOffline_DropBox.put("CREATE",al);

						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
							//On any failure mark realFile as offline
							CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CREATE");
							
							if(!al.contains(realFile.getAbsolutePath())){
								al.add(realFile.getAbsolutePath());
							}
							mapForOffline_DropBox.put("CREATE",al);
						}
					}
			  }
			}
			
			if (map_DropBox.get("CLOSE_WRITE").size() > 0) {

			  for (String path : map_DropBox.get("CLOSE_WRITE")) {
				if(!path.startsWith(folderPath+"/")) continue;
				File realFile = new File(path);
				try {
					// Overwrites the file at the path derived from its parent, so the entry needs
					// the parent's path, not its own.
					String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
					
					// Upload the file
					 FileInputStream inputStream = new FileInputStream(realFile);
				      DropboxAPI.Entry response = mDBApi.putFileOverwrite(parentId + realFile.getName(), inputStream,
				          realFile.length(), null);
				      System.out.println("DropBox:"+parentId + realFile.getName() + " ID: "+response.rev);
				
					if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath()))
					{
						mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
					}
					mapOfFileRevWithFileNameForDrop.put(realFile.getAbsolutePath(), parentId + realFile.getName());
				
				
				CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CLOSE_WRITE");
				
				if(al.contains(realFile.getAbsolutePath())){
					al.remove(realFile.getAbsolutePath());
				}
				mapForOffline_DropBox.put("CLOSE_WRITE",al);
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
				//On any failure mark realFile as offline
				CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("CLOSE_WRITE");
				
				if(!al.contains(realFile.getAbsolutePath())){
					al.add(realFile.getAbsolutePath());
				}
				mapForOffline_DropBox.put("CLOSE_WRITE",al);
			}
			  }
			}
			

			if (map_DropBox.get("DELETE").size() > 0) {

			  for (String path : map_DropBox.get("DELETE")) {
				if(!path.startsWith(folderPath+"/")) continue;
			   File realFile = new File(path);
				try { 
						// The file's own entry is removed only after Dropbox confirms the delete.
						String parentId = mapOfFileRevWithFileNameForDrop.get(realFile.getParentFile().getAbsolutePath());
					
							  mDBApi.delete(parentId+realFile.getName());
						      System.out.println("DropBox:"+parentId+realFile.getName() + " ID: deleted");
						      
						      if(mapOfFileRevWithFileNameForDrop.containsKey(realFile.getAbsolutePath())){
								  mapOfFileRevWithFileNameForDrop.remove(realFile.getAbsolutePath());
								  }
				
									CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("DELETE");
									if(al.contains(realFile.getAbsolutePath())){
										al.remove(realFile.getAbsolutePath());
									}
									mapForOffline_DropBox.put("DELETE",al);
				
				} catch (Exception e) {
								  e.printStackTrace();
								  Log.d("Sync Offline Work","File:"+realFile.getAbsolutePath());
									
									CopyOnWriteArrayList<String> al = mapForOffline_DropBox.get("DELETE");
									if(!al.contains(realFile.getAbsolutePath())){
										al.add(realFile.getAbsolutePath());
									}
									mapForOffline_DropBox.put("DELETE",al);
				}
			  }
			}

			// The Dropbox map is saved once, even when none of its lists had entries for this
			// folder.
			try {
				File f=new File(getFilesDir()+"/mapForOffline_DropBox.ksa");
						
				if(f.exists())
					  f.delete();
				
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_DropBox);
				oos.flush(); 
				oos.close();
				
				// Same log format as the Drive pass: three sizes joined with no separator.
				Log.d("Sync Offline Success:offline","DropBox:"+mapForOffline_DropBox.get("CLOSE_WRITE").size()+mapForOffline_DropBox.get("CREATE").size()+mapForOffline_DropBox.get("DELETE").size());
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Sync Offline Error",e.getMessage());
			}
		}
		
		//Update The Observer
		if(observer!=null)
		{
		// The observer argument is only checked for null; a new RecursiveFileObserver is built
		// from the parameters and started, so the tree is rescanned after the replay.
		new RecursiveFileObserver(folderPath,isActive,isDeletable,isDriveSync,isDropSync,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop).startWatching();
		Log.d("Offline: Back Ground Drive App", "Folder Observer Updated");
		}
	}
	
	 /**
	  * Reports true only when there is an active network that is connected; its one caller is the
	  * MOVED_TO handler for Drive.
	  */
	 private boolean isDeviceOnline() {
		    ConnectivityManager connMgr = 
		            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected()) {
		        return true;
		    }
		    return false;
		}
}
