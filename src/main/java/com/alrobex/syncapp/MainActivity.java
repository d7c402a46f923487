/*
 * Runs a screen where the user picks a local folder, ticks Google Drive, Dropbox or both, and
 * starts an upload of that folder. onCreate wires the row toggles, the folder chooser and the sync
 * button; the button counts the files, saves the folder in the preferences file and calls
 * startSyncing, which hands off to DriveUpload or DropBoxUpload. Each path uses a saved account or
 * token, or else sends the user to an account picker or DropBoxAuthActivity and resumes from
 * onActivityResult or onResume. Progress goes to a ProgressDialog and to one notification through
 * setProgressBarMessage and setProgressBarPercentage, and each run ends in showCompletionDialog or
 * showErrorDialog. initializeUploadHistory and addUploadHistory keep serialized history and
 * offline-event files in the app's files directory, and many fields are static so other classes
 * can reach them.
 */
package com.alrobex.syncapp;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.github.drabedor.showcaseview.ShowcaseView;
import com.github.drabedor.showcaseview.ShowcaseViews;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends ActionBarActivity {

	/**
	 * Key of the comma-separated share list that setShareEmails splits, and key of the flag that
	 * decides whether that list is read at all; both live in the preferences file named by
	 * AUTHENTICATION_FILE_NAME.
	 */
	public static final String	SHARE_EMAIL_ADDRESS		= "shareEmailAddress";
	public static final String	SHARE_EMAIL_ADDRESS_ISON	= "shareEmail";

	/**
	 * Cloud names used as keys of selectedMethods and as entries of the selectedClouds list given
	 * to addUploadHistory, where they are matched with equals.
	 */
	public static final String	CLOUD_DROPBOX				= "DropBox";
	public static final String	CLOUD_DRIVE					= "Google Drive";

	/**
	 * Preference keys in the same file: a saved Dropbox token or Google account lets an upload
	 * start at once instead of asking for sign-in, and FOLDER_TO_SYNC is written each time an
	 * upload is confirmed.
	 */
	public static final String	DROPBOX_ACCESS_TOKEN		= "dropboxAccessToken";
	public static final String	DRIVE_ACCOUNT_NAME			= "googleAccountName";
	public static final String	FOLDER_TO_SYNC				= "folderPath";
	public static final String	LAST_UPLOADED_FOLDER		= "lastUploadedFolders";
	/**
	 * Read in onCreate with a default of true, so the guided tour keeps showing until its
	 * acknowledgement callback stores false.
	 */
	public static final String	APPLICATION_RUN_FIRST_TIME	= "APPLICATION_RUN_FIRST_TIME";

	public static final String	IS_SERVICE_STARTED			= "isServiceStarted";
	/**
	 * Read by showCompletionDialog; when true, the auto-sync service is stopped and started again
	 * after an upload.
	 */
	public static final String	AUTO_SYNC_ON_OFF			= "autosync";

	/**
	 * Name of the private SharedPreferences file that holds every preference key above.
	 */
	public static final String	AUTHENTICATION_FILE_NAME	= "com.alrobex.syncapp";

	/**
	 * Rebuilt with both clouds set to false on each confirmed sync, then set to true for each
	 * ticked box; startSyncing reads it, and being static it can be reached without an instance.
	 */
	public static HashMap<String, Boolean>	selectedMethods;

	/**
	 * Static, so the Drive and Dropbox paths share it: DriveUpload resets it and sets it true only
	 * for a saved account, DropBoxUpload sets it true for a saved token, and onResume sets it true
	 * after saving a new token.
	 */
	private static boolean						isSavedConnection			= false;
	private static boolean						shared						= false;
	/**
	 * Set true by DropBoxUpload when a saved token is applied, and required by onResume before it
	 * starts a Dropbox upload; onResume clears it again once it starts one.
	 */
	static boolean								dropBoxAuthenticationSuccessful	= false;

	/**
	 * Set to the current instance in onCreate; initializeUploadHistory uses it for getFilesDir
	 * while rebuilding files, so onCreate must set it first.
	 */
	static MainActivity							mActivity;

	/**
	 * Recreated on every DropBoxUpload call; onResume reuses it and does nothing while it is null.
	 */
	private DropboxAPI<AndroidAuthSession>	mDBApi;
	static final String						APP_KEY					= "YOUR_DROPBOX_APP_KEY";
	static final String						APP_SECRET				= "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Set through setDropBoxAccessToken; onResume applies this value to mDBApi and saves it under
	 * DROPBOX_ACCESS_TOKEN.
	 */
	static String								dropBoxAccessToken;

	/**
	 * Request codes that onActivityResult switches on to tell apart the account picker, the
	 * authorization screen and the Play Services error dialog.
	 */
	static final int							REQUEST_ACCOUNT_PICKER	= 1000;
	static final int							REQUEST_AUTHORIZATION	= 1001;
	static final int							REQUEST_GOOGLE_PLAY_SERVICES = 1002;

	/**
	 * Built by DriveUpload and shared with mService; a picked account is set on it in
	 * onActivityResult.
	 */
	GoogleAccountCredential						credential;
	/**
	 * Replaced with a new dialog at each upload start; the progress methods and onActivityResult
	 * expect it to exist already.
	 */
	ProgressDialog								mProgress;

	/**
	 * Total number of entries to upload, set by getTotalNoOfFiles before each sync and shown in
	 * the progress text and the completion message.
	 */
	static int									Total					= 0;

	/**
	 * Drive client built in DriveUpload and passed to each DriveApiAsyncTask.
	 */
	Drive										mService;

	/**
	 * Manager and builder for the one progress notification with identifier id; set when an upload
	 * is confirmed or restarted and reused by every progress and result method.
	 */
	private NotificationManager					mNotifyManager;
	private NotificationCompat.Builder			mBuilder;

	static final String	SCOPES[]	= { "https://www.googleapis.com/auth/drive" };

	/**
	 * Cleared when a sync is confirmed; it must be false for onResume to start a Dropbox upload.
	 */
	boolean				isCompleted				= false;
	/**
	 * Mirror the Drive and Dropbox check boxes through their row listeners; the sync button itself
	 * reads the check boxes.
	 */
	boolean				isUploadToDrive			= false;
	boolean				isUploadToDrop			= false;
	/**
	 * Tracks the delete check box, which onCreate checks, hence the starting value of true.
	 */
	boolean				isRelDeleteable			= true;
	/**
	 * True while a Dropbox task started here is running, so onResume does not start a second one.
	 */
	boolean				isDropBoxUploadingRunning	= false;
	/**
	 * False from the moment an upload is confirmed or restarted until it ends, is cancelled or has
	 * to wait for sign-in.
	 */
	boolean				isUploadingfinished	= true;

	/**
	 * getMapOfDrive returns this map itself, so callers change this same object.
	 */
	HashMap<String, String>						mapOfDrive				= new HashMap<String, String>();

	/**
	 * Shared counter: getCountForDirectory adds to it while counting files, and
	 * setProgressBarMessage later overwrites it with the uploaded count, which is why the sync
	 * button zeroes it before counting.
	 */
	int												count					= 0;
	/**
	 * Notification identifier used by every notify and cancel in this class, so each new upload
	 * replaces the previous notification.
	 */
	int												id						= 1;
	private TextView							path;
	private RelativeLayout						rel_Drive;
	private RelativeLayout						rel_Drop;
	private RelativeLayout						rel_isDelete;
	private RelativeLayout						rel_path;
	private Button								sync;
	private CheckBox							cb_drive;
	private CheckBox							cb_drop;
	/**
	 * Public and static so other classes can read the delete choice straight from the check box.
	 */
	public static CheckBox						cb_isDelete;

	/**
	 * HTTP transport and JSON factory that DriveUpload passes to Drive.Builder.
	 */
	final HttpTransport							transport				= AndroidHttp
																				.newCompatibleTransport();
	final JsonFactory							jsonFactory				= GsonFactory
																				.getDefaultInstance();

	/**
	 * Result of setShareEmails; it holds a single empty string when sharing is off.
	 */
	public static String[]						shareEmails;

	/**
	 * Loaded or created by initializeUploadHistory; the folder chooser checks each new choice
	 * against it.
	 */
	private ArrayList<UploadPathObj>			uploadPathHistory;

	public void loadInterstitialAd(AdRequest adRequest) {

	}

	/**
	 * Binds the views, sets the default check states, attaches the listeners, shows the tour on
	 * first run and loads the upload history.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mActivity = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final SharedPreferences pref = getSharedPreferences(
				AUTHENTICATION_FILE_NAME, MODE_PRIVATE);
		// Both upload flags start false to match the unchecked boxes set below.
		isUploadToDrive = false;
		isUploadToDrop = false;

		path = (TextView) findViewById(R.id.uploadPath);
		rel_Drive = (RelativeLayout) findViewById(R.id.rel_drive);
		rel_Drop = (RelativeLayout) findViewById(R.id.rel_dropbox);
		rel_isDelete = (RelativeLayout) findViewById(R.id.rel_isDelete);
		rel_path = (RelativeLayout) findViewById(R.id.rl_path);
		cb_drive = (CheckBox) findViewById(R.id.cb_drive);
		cb_drop = (CheckBox) findViewById(R.id.cb_dropbox);
		cb_isDelete = (CheckBox) findViewById(R.id.cb_isDelete);

		rel_Drive.setClickable(true);
		rel_Drive.setClickable(true);
		rel_isDelete.setClickable(true);
		rel_path.setClickable(true);

		cb_drive.setChecked(false);
		cb_drop.setChecked(false);
		// Checked by default, matching the starting value of true in isRelDeleteable.
		cb_isDelete.setChecked(true);

		// Each tap flips isRelDeleteable and copies it to the check box, so the two stay equal.
		rel_isDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isRelDeleteable){
					isRelDeleteable = false;
				}
				else{
					isRelDeleteable = true;
				}
				cb_isDelete.setChecked(isRelDeleteable);
			}
		});
		// A tap on the row flips the flag and the Drive check box together.
		rel_Drive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isUploadToDrive) {
					cb_drive.setChecked(true);
					isUploadToDrive = true;
				} else {
					cb_drive.setChecked(false);
					isUploadToDrive = false;
				}
			}
		});
		rel_Drop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isUploadToDrop) {
					cb_drop.setChecked(true);
					isUploadToDrop = true;
				} else {
					cb_drop.setChecked(false);
					isUploadToDrop = false;
				}
			}
		});

		// Listener for the folder row; its fields persist across taps, so m_chosenDir keeps the
		// last chosen folder and the next chooser opens there.
		rel_path.setOnClickListener(new View.OnClickListener() {
			private String	m_chosenDir		= "";
			// Indicates whether the user is allowed to create a new folder

			private boolean	m_newFolderEnabled	= false;

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before a dialog takes over the screen.
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(path.getWindowToken(), 0);

				// The callback runs after the user confirms a folder in the chooser.
				final DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(
						MainActivity.this,
						new DirectoryChooserDialog.ChosenDirectoryListener() {
							@Override
							public void onChosenDir(String chosenDir) {
								m_chosenDir = chosenDir;
								// Read again, so a folder uploaded since onCreate is found.
								initializeUploadHistory();
								// A folder whose path is already in the history is refused; the
								// alert's OK resets the label to the default text, which the sync
								// button treats as no folder chosen.
								boolean isExists = false;
								for (UploadPathObj obj : uploadPathHistory) {
									if (obj.getPath().equals(chosenDir)) {
										isExists = true;
										break;
									}
								}
								if (isExists) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(
											MainActivity.this);
									alertDialog
											.setTitle("Already Exists !!");
									alertDialog
											.setMessage(chosenDir
													+ " : Folder already uploaded.\nIf you have faced any problem with Folder sync try to re-activate that folder sync from history tab via edit configuration.");
									alertDialog.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													path.setText(R.string.default_pathText);
												}
											});
									alertDialog.show();
								} else {
									// Only a folder that is not in the history reaches the label
									// that the sync button uploads.
									path.setText(m_chosenDir);
								}
							}
						});
				// Toggle new folder button enabling
				directoryChooserDialog
						.setNewFolderEnabled(m_newFolderEnabled);
				// Load directory chooser dialog for initial 'm_chosenDir'
				// directory.
				// The registered callback will be called upon final directory
				// selection.

				boolean isExternal = false, isSdcard = false;
				// Storage roots come from environment variables, and either one may be null on a
				// given device.
				final String internalStorageDirectory = System
						.getenv("EXTERNAL_STORAGE");

				String sdCardDirectory = System
						.getenv("SECONDARY_STORAGE");

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						MainActivity.this);
				alertDialog.setTitle("Choose Directory First!!");

				if (sdCardDirectory != null) {
					// split(":")[0] keeps the text before the first colon, or the whole value when
					// it has no colon, so only the first listed root is offered.
					final String m_sdCardDirectory = sdCardDirectory
							.split(":")[0];
					isSdcard = true;
					alertDialog.setNeutralButton("SD Card",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									m_chosenDir = m_sdCardDirectory;
									directoryChooserDialog
											.chooseDirectory(m_chosenDir);
									dialog.dismiss();
								}

							});
				}
				if (internalStorageDirectory != null) {
					isExternal = true;
					alertDialog.setPositiveButton("Phone Storage",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									m_chosenDir = internalStorageDirectory;
									directoryChooserDialog
											.chooseDirectory(m_chosenDir);
									dialog.dismiss();
								}
							});
				}

				// The storage choice appears only when both roots exist; otherwise the chooser
				// opens at m_chosenDir, which is empty on the first tap and the last chosen folder
				// after that.
				if (isSdcard && isExternal) {
					alertDialog.show();
				} else {
					directoryChooserDialog.chooseDirectory(m_chosenDir);
				}
			}
		});

		sync = (Button) findViewById(R.id.chooseButton);
		sync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: network first, then whether a folder was chosen, then
				// whether any cloud is ticked.
				if (!isDeviceOnline()) {
					Toast.makeText(
							getApplicationContext(),
							"Network connectivity problem, Please try after some time",
							Toast.LENGTH_LONG).show();
				} else if (path.getText().toString()
						.equals(getResources().getString(R.string.default_pathText))) {
					Toast.makeText(getApplicationContext(),
							"Please choose folder first", Toast.LENGTH_LONG).show();
				} else {
					// Reset on each attempt so a box unticked since the last sync does not stay
					// selected.
					selectedMethods = new HashMap<String, Boolean>();
					selectedMethods.put(CLOUD_DRIVE, false);
					selectedMethods.put(CLOUD_DROPBOX, false);

					// Reads the check boxes, not isUploadToDrive and isUploadToDrop.
					if (cb_drive.isChecked() || cb_drop.isChecked()) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								MainActivity.this);
						alertDialog.setTitle("Upload Alert!!");
						alertDialog
								.setMessage("If there is same Folder found in Cloud Storage then it will replace with your selected Folder.");

						alertDialog.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										// Get the notification manager instance.
										mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
										// A fresh builder showing progress 0 of 100 is posted
										// under id before any upload call, because the progress
										// methods and both upload paths use mNotifyManager and
										// mBuilder.
										mBuilder = new NotificationCompat.Builder(
												MainActivity.this);
										mBuilder.setContentTitle(
												"My Folder Sync")
												.setContentText(
														"Start Uploading...")
												.setSmallIcon(
														R.drawable.ic_launcher);

										mBuilder.setProgress(100, 0, false);
										mNotifyManager.notify(id,
												mBuilder.build());
										isUploadingfinished = false;
										
										SharedPreferences settings = getSharedPreferences(AUTHENTICATION_FILE_NAME,
												Context.MODE_PRIVATE);
										// With sharing off, setShareEmails gets an empty string,
										// and shareEmails becomes a one-element array that holds
										// an empty string.
										boolean isShareEnable = settings.getBoolean(SHARE_EMAIL_ADDRESS_ISON,
												false);
										if (isShareEnable) {
											String emails = settings.getString(SHARE_EMAIL_ADDRESS, "");
											setShareEmails(emails);
										} 
										else {
											setShareEmails("");
										}
										isCompleted = false;
										// The chosen folder is saved under FOLDER_TO_SYNC before
										// counting starts.
										SharedPreferences.Editor editor = settings.edit();
						                editor.putString(FOLDER_TO_SYNC, path.getText().toString());
										editor.commit();

										// count must be zero here because getCountForDirectory
										// adds to it; for a folder holding a.txt and sub/b.txt the
										// count runs 1, 2, then 3 for sub itself, and
										// getTotalNoOfFiles returns 4.
										count = 0;
										Total = getTotalNoOfFiles(path.getText()
												.toString());

										if (cb_drive.isChecked()) {
											selectedMethods.put(
													CLOUD_DRIVE, true);
										}
										if (cb_drop.isChecked()) {
											selectedMethods.put(
													CLOUD_DROPBOX, true);
										}
										// selectedMethods is filled before startSyncing, which
										// reads it.
										startSyncing();
									}
								});
						alertDialog.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
						// Not cancelable, so the user must pick Ok or Cancel.
						alertDialog.setCancelable(false);
						alertDialog.show();

					}else{
						Toast.makeText(getApplicationContext(),
								"Please choose atleast one storage to upload", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// On first run four views are highlighted in turn; the flag is stored as false only in the
		// acknowledgement callback.
		boolean isFirstTime = pref.getBoolean(APPLICATION_RUN_FIRST_TIME,
				true);
		if (isFirstTime) {
			ShowcaseViews views = new ShowcaseViews(mActivity,
					new ShowcaseViews.OnShowcaseAcknowledged() {
						@Override
						public void onShowCaseAcknowledged(
								ShowcaseView showcaseView) {
							pref.edit()
									.putBoolean(APPLICATION_RUN_FIRST_TIME,
											false).commit();
						}
					});
			views.addView(new ShowcaseViews.ItemViewProperties(R.id.uploadPath,
					R.string.uploadpathTutorial, R.string.blank, 0.5f));
			views.addView(new ShowcaseViews.ItemViewProperties(R.id.cb_isDelete,
					R.string.DeleteHelpText, R.string.blank, 0.5f));
			views.addView(new ShowcaseViews.ItemViewProperties(R.id.cb_dropbox,
					R.string.chooseType, R.string.ChooseTypeExtra, 0.5f));
			views.addView(new ShowcaseViews.ItemViewProperties(
					R.id.chooseButton, R.string.UploadButtonTutorial,
					R.string.blank, 0.5f));
			views.show();
		}
		// Loads the history last, so the folder chooser has a list to check against.
		initializeUploadHistory();
	}

	/**
	 * Drive comes first, so when both clouds are selected only DriveUpload is called from here.
	 * selectedMethods must hold both keys, as the sync button ensures, because a null value cannot
	 * be unboxed to boolean.
	 */
	public void startSyncing() {

		if (selectedMethods.get(CLOUD_DRIVE)) {
			DriveUpload();
		} else if (selectedMethods.get(CLOUD_DROPBOX)) {
			DropBoxUpload();
		}
	}

	/**
	 * Starts a Dropbox upload with the saved token. Without a token it ends the current attempt
	 * and opens DropBoxAuthActivity, and onResume can start the upload later once its conditions
	 * hold.
	 */
	public void DropBoxUpload() {
		dropBoxAuthenticationSuccessful = false;
		isDropBoxUploadingRunning = false;
		AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		mDBApi = new DropboxAPI<AndroidAuthSession>(session);

		SharedPreferences settings = getSharedPreferences(AUTHENTICATION_FILE_NAME, Context.MODE_PRIVATE);
		String accessToken = settings.getString(DROPBOX_ACCESS_TOKEN,
				null);
		// A null or empty stored token counts as no token.
		if (accessToken != null && !accessToken.equals("")) {
			mDBApi.getSession().setOAuth2AccessToken(accessToken);
			isSavedConnection = true;
			dropBoxAuthenticationSuccessful = true;
		} else {
			// Without a token, the notification is cancelled and the attempt is marked finished
			// before the app leaves for sign-in.
			isUploadingfinished = true;
			mNotifyManager.cancel(id);
			Intent intent = new Intent(this, DropBoxAuthActivity.class);
			startActivity(intent);
		}
		// The upload starts only when online with a saved connection; mProgress is created before
		// setProgressBarMessage(0), which writes to it.
		if (isDeviceOnline() && isSavedConnection) {
			mProgress = new ProgressDialog(this);
			mProgress.setMessage("Uploading to Drop Box...");
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.setCancelable(false);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressBarMessage(0);
			mProgress.show();
			isDropBoxUploadingRunning = true;
			new DropBoxApiAsyncTask(MainActivity.this, mDBApi, path
					.getText().toString()).execute();
		}
	}

	/**
	 * Builds the Drive client from the saved account, then either starts the upload or asks the
	 * user for an account.
	 */
	public void DriveUpload() {
		isSavedConnection = false;

		String accountName = getSharedPreferences(AUTHENTICATION_FILE_NAME, Context.MODE_PRIVATE)
				.getString(DRIVE_ACCOUNT_NAME, null);
		// An empty stored name counts as no account; a found name is lowercased before use.
		if (accountName != null && !accountName.equals("")) {
			isSavedConnection = true;
			accountName = accountName.toLowerCase();
		}
		credential = GoogleAccountCredential.usingOAuth2(
				getApplicationContext(), Arrays.asList(SCOPES))
				.setBackOff(new ExponentialBackOff())
				.setSelectedAccountName(accountName);
		// Each request gets the credential plus connect and read timeouts of 18000000 ms, which is
		// 5 hours.
		mService = new Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName("Drive API Android")
				.setHttpRequestInitializer(new HttpRequestInitializer() {
					public void initialize(HttpRequest http) throws IOException {
						credential.initialize(http);
						http.setConnectTimeout(18000000);
						http.setReadTimeout(18000000);
					}
				}).build();

		// When Play Services is missing but the problem can be fixed,
		// isGooglePlayServicesAvailable has already shown its dialog before this toast appears.
		if (isGooglePlayServicesAvailable()) {
			if (isSavedConnection) {
				mProgress = new ProgressDialog(this);
				mProgress.setMessage("Uploading to Google Drive...");
				mProgress.setCanceledOnTouchOutside(false);
				mProgress.setCancelable(false);
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				setProgressBarMessage(0);
				mProgress.show();
				startUpload();
			} else {
				// Without an account, the notification is cancelled and the attempt is marked
				// finished; if an account is picked, onActivityResult starts a new upload with its
				// own notification.
				mNotifyManager.cancel(id);
				isUploadingfinished = true;
				Toast.makeText(getApplicationContext(),
						"Account not setted yet.", Toast.LENGTH_LONG).show();
				chooseAccount();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Google Play Service is not installed on device, Install first..!! ",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a Dropbox upload after sign-in; all five conditions must hold, including a non-null
	 * mDBApi and no task already running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (cb_drop.isChecked() && !isCompleted && mDBApi != null
				&& dropBoxAuthenticationSuccessful
				&& !isDropBoxUploadingRunning) {
			try {
				isUploadingfinished = false;
				
				// The token comes from the static value set through setDropBoxAccessToken and is
				// saved, so later DropBoxUpload calls find it.
				String accessToken = dropBoxAccessToken;
				mDBApi.getSession().setOAuth2AccessToken(accessToken);

				SharedPreferences settings = getSharedPreferences(AUTHENTICATION_FILE_NAME,
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(DROPBOX_ACCESS_TOKEN, accessToken);
				editor.commit();

				isSavedConnection = true;
				if (isDeviceOnline()) {
					// Both flags change before the task starts, so a later resume fails the
					// condition above and does not start a second task.
					dropBoxAuthenticationSuccessful = false;
					isDropBoxUploadingRunning = true;

					mProgress = new ProgressDialog(this);
					mProgress.setMessage("Uploading to Drop Box...");
					mProgress.setCanceledOnTouchOutside(false);
					mProgress.setCancelable(false);
					mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					setProgressBarMessage(0);
					mProgress.show();

					// The notification is rebuilt here because DropBoxUpload cancelled it before
					// sign-in.
					mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mBuilder = new NotificationCompat.Builder(MainActivity.this);
					mBuilder.setContentTitle("My Folder Sync").setContentText(
							"Start Uploading...").setSmallIcon(
							R.drawable.ic_launcher);

					mBuilder.setProgress(100, 0, false);
					mNotifyManager.notify(id, mBuilder.build());
					new DropBoxApiAsyncTask(MainActivity.this, mDBApi, path
							.getText().toString()).execute();

				}
			} catch (Exception e) {
				// Any exception while starting is only logged.
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	/**
	 * Starts the Drive upload if an account is saved and the device is
	 * online; otherwise prompts for an account or shows a toast.
	 */
	private void startUpload() {
		if (!isSavedConnection) {
			chooseAccount();
		} else if (isDeviceOnline()) {
			new DriveApiAsyncTask(this, mService, path.getText().toString())
					.execute();
		} else {
			Toast.makeText(this, "No Internet Connection Available",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts an activity in Google Play Services so the user can pick an
	 * account.
	 */
	private void chooseAccount() {
		startActivityForResult(credential.newChooseAccountIntent(),
				REQUEST_ACCOUNT_PICKER);
	}

	/**
	 * Checks whether the device currently has a network connection.
	 * 
	 * @return true if the device has a network connection, false otherwise.
	 */
	private boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Check that Google Play services APK is installed and up to date.
	 * 
	 * @return true if Google Play Services is available and up to date.
	 */
	private boolean isGooglePlayServicesAvailable() {
		// A status the user can fix shows the Play Services dialog and still returns false; any
		// other status besides success returns false without a dialog.
		int connectionStatusCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
			return false;
		} else if (connectionStatusCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	/**
	 * Display an error dialog showing that Google Play Services is missing or
	 * out of date.
	 * 
	 * @param connectionStatusCode
	 *            code describing the presence (or lack of) Google Play Services
	 *            on this device.
	 */
	void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		// Posted to the UI thread, so it can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
						connectionStatusCode, MainActivity.this,
						REQUEST_GOOGLE_PLAY_SERVICES);
				dialog.show();
			}
		});
	}

	/**
	 * Called on the UI thread with a String message to display as toast.
	 * 
	 */
	void makeToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Continues an upload after an outside screen returns, choosing the branch by the request
	 * code.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_GOOGLE_PLAY_SERVICES:
			// If the fix failed, the check runs again, which shows the dialog again while the
			// error can still be fixed.
			if (resultCode != RESULT_OK) {
				isGooglePlayServicesAvailable();
			}
			break;
		case REQUEST_ACCOUNT_PICKER:
			// Only an OK result with extras is handled; the chosen name is stored under
			// DRIVE_ACCOUNT_NAME so the next DriveUpload finds a saved account.
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					SharedPreferences settings = getSharedPreferences(AUTHENTICATION_FILE_NAME,
							Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(DRIVE_ACCOUNT_NAME, accountName);
					editor.commit();

					if (isDeviceOnline()) {
						// Starts the Drive upload directly with mService, whose credential now
						// holds the picked account; a new notification is posted because
						// DriveUpload cancelled the old one.
						isUploadingfinished = false;
						mProgress = new ProgressDialog(this);
						mProgress.setMessage("Uploading to Google Drive...");
						mProgress.setCanceledOnTouchOutside(false);
						mProgress.setCancelable(false);
						mProgress
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						setProgressBarMessage(0);
						mProgress.show();
						mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mBuilder = new NotificationCompat.Builder(this);
						mBuilder.setContentTitle("My Folder Sync")
								.setContentText("Start Uploading...")
								.setSmallIcon(R.drawable.ic_launcher);

						mBuilder.setProgress(100, 0, false);
						mNotifyManager.notify(id, mBuilder.build());

						new DriveApiAsyncTask(this, mService, path.getText()
								.toString()).execute();
					} else {
						Toast.makeText(this,
								"No Internet Connection Available",
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling the picker marks the attempt as finished.
				isUploadingfinished = true;
			}
			break;

		case REQUEST_AUTHORIZATION:
			// A refused authorization only closes the progress dialog; a granted one replaces the
			// dialog and notification and starts a new DriveApiAsyncTask for the same folder.
			if (resultCode != RESULT_OK) {
				Toast.makeText(this, "Authorization Error", Toast.LENGTH_LONG)
						.show();
				if (mProgress.isShowing()) {
					mProgress.dismiss();
				}
			} else {
				if (isDeviceOnline()) {
					isUploadingfinished = false;
					if (mProgress.isShowing()) {
						mProgress.dismiss();
					}
					mProgress = new ProgressDialog(this);
					mProgress.setMessage("Uploading to Google Drive...");
					mProgress.setCanceledOnTouchOutside(false);
					mProgress.setCancelable(false);
					mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					setProgressBarMessage(0);
					mProgress.show();
					mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mBuilder = new NotificationCompat.Builder(this);
					mBuilder.setContentTitle("My Folder Sync").setContentText(
							"Start Uploading...").setSmallIcon(
							R.drawable.ic_launcher);

					mBuilder.setProgress(100, 0, false);
					mNotifyManager.notify(id, mBuilder.build());

					new DriveApiAsyncTask(this, mService, path.getText()
							.toString()).execute();
				} else {
					Toast.makeText(this, "No Internet Connection Available",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes the number of files uploaded so far; the work runs on the UI thread. The format pads
	 * Total to two places, so cnt 3 with Total 4 gives "3/ 4", and cnt 3 with Total 12 gives
	 * "3/12".
	 */
	public synchronized void setProgressBarMessage(final int cnt) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// count takes the uploaded number here, replacing the value it held after
				// counting.
				count = cnt;
				mProgress.setProgressNumberFormat(String.format("%1d/%2d", cnt,
						Total));
				mBuilder.setContentText("Uploaded " + cnt + " of " + Total
						+ " file(s).");
				mNotifyManager.notify(id, mBuilder.build());
			}
		});
	}

	/**
	 * count is read as a value from 0 to 100, because the notification bar is given a maximum of
	 * 100 and the dialog shows the value with a percent format.
	 */
	public synchronized void setProgressBarPercentage(
			final int count) {

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress.setProgress(count);
				mProgress.setProgressPercentFormat(NumberFormat
						.getPercentInstance());
				mBuilder.setProgress(100, count, false);
				mNotifyManager.notify(id, mBuilder.build());
			}
		});
	}

	/**
	 * mul multiplies Total in both the message and the notification, so Total 4 and mul 2 report 8
	 * files.
	 */
	public void showCompletionDialog(int mul) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MainActivity.this);
		alertDialog.setTitle("Upload Sucessful !!");
		alertDialog
				.setMessage("Uploading to Cloud Storage has been sucessfully done. Total Files uploaded: "
						+ Total * mul);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.setCancelable(false);
		alertDialog.show();
		// Progress 0 of 0 removes the bar, and the new defaults make this update vibrate, flash
		// the light and play a sound.
		mBuilder.setProgress(0, 0, false)
				.setContentText(
						"Upload completed. " + Total * mul
								+ " file(s) uploaded.").setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
		mNotifyManager.notify(id, mBuilder.build());
		isUploadingfinished = true;
		SharedPreferences settings = getSharedPreferences(AUTHENTICATION_FILE_NAME,
				Context.MODE_PRIVATE);
		// With auto sync on, the flag is stored as false and the background service is stopped and
		// started again; a failure to stop it is only printed.
		boolean isAutoSyncRequired = settings.getBoolean(AUTO_SYNC_ON_OFF, false);
		if (isAutoSyncRequired) {
			Log.d("SyncAppReceiver", "Attempt to restart Service");
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(AUTO_SYNC_ON_OFF, false);
			editor.commit();
			try {
				stopService(new Intent(getApplicationContext(),
						MyBackgroundServiceForAutoSync.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent service = new Intent(getApplicationContext(),
					MyBackgroundServiceForAutoSync.class);
			startService(service);
			Log.d("SyncAppReceiver", "Service restarted: Sucessfully");
		} else {
			Log.d("SyncAppReceiver",
					"Prohibited: Attempt to restart Service");
		}
	}

	/**
	 * Shows the failure alert, switches the notification to error text with sound, vibration and
	 * lights, and marks the attempt finished.
	 */
	public void showErrorDialog() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MainActivity.this);
		alertDialog.setTitle("Error!!");
		alertDialog
				.setMessage("Error while uploading file to server,It might be connection timed out or reset connection by server. Please Try again after some time...");
		alertDialog.setPositiveButton("OK", null);
		alertDialog.setCancelable(false);
		alertDialog.show();
		mBuilder.setProgress(0, 0, false).setContentText("Error while Uploading.").setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
		mNotifyManager.notify(id, mBuilder.build());
		isUploadingfinished = true;
	}

	/**
	 * Counts every file and folder under rootDir, plus one for rootDir itself; count must be zero
	 * beforehand.
	 */
	public int getTotalNoOfFiles(String rootDir) {
		int total = getCountForDirectory(new File(rootDir));
		total = total + 1;// for folder
		return total;
	}

	/**
	 * Adds to the field count rather than to a local total, and returns it. For a subdirectory,
	 * the recursive call returns count after its contents and the +1 adds the subdirectory itself,
	 * so the order of entries does not change the result.
	 */
	public int getCountForDirectory(File file) {
		// listFiles() returns null when file is not a readable directory, which then adds
		// nothing.
		if (file.listFiles() == null) {
			return count;
		}
		for (File f : file.listFiles()) {
			if (f.isDirectory()) {
				count = getCountForDirectory(f) + 1;
			} else {
				count++;
			}
		}
		return count;
	}

	public static String[] getShareEmails() {
		return shareEmails;
	}

	/**
	 * Splits on commas without trimming, so "x, y" gives "x" and " y", and an empty string gives
	 * one empty entry.
	 */
	public static void setShareEmails(String emails) {
		shareEmails = emails.split(",");
	}

	public static void setIsSavedConnection(boolean bool) {
		isSavedConnection = bool;
	}

	public static void setShared(boolean bool) {
		shared = bool;
	}

	public static boolean getShared() {
		return shared;
	}

	public HashMap<String, String> getMapOfDrive() {
		return mapOfDrive;
	}

	public void setMapOfDrive(HashMap<String, String> mapOfDrive) {
		this.mapOfDrive = mapOfDrive;
	}

	public static void setDropBoxAccessToken(String accessToken) {
		dropBoxAccessToken = accessToken;
	}

	public static String getDropBoxAccessToken() {
		return dropBoxAccessToken;
	}

	
	/**
	 * Makes sure three sets of files exist in the app's files directory: the serialized history
	 * list, a description string and two offline event maps. Each block reads its files and, on
	 * any failure, including a missing or unreadable file, deletes and rewrites them with
	 * defaults.
	 */
	public void initializeUploadHistory() {
		String description="Uploaded By My Folder Sync App";
		try {
			// A failed read leaves uploadPathHistory unchanged and falls through to the rebuild
			// below, which sets it to a new empty list.
			FileInputStream fis = new FileInputStream(getFilesDir() + "/uploadPathHistory.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			uploadPathHistory = (ArrayList<UploadPathObj>) ois.readObject();
			fis.close();
			ois.close();
			Log.d("LauncherActivity", "Upload History Found.....");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("LauncherActivity", "Error While Getting upload history, so creating it");
			try {
				// The rebuild uses mActivity, which onCreate sets before it calls this method.
				File f = new File(mActivity.getFilesDir() + "/uploadPathHistory.ksa");
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				uploadPathHistory = new ArrayList<UploadPathObj>();
				oos.writeObject(uploadPathHistory);
				oos.flush();
				oos.close();
			} catch (Exception e2) {
				Log.d("LauncherActivity", "Error While saving upload history..");
			}
		}
		
		try {
			// The default description is written only when the stored one cannot be read.
			FileInputStream fis = new FileInputStream(getFilesDir() + "/description.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			description =  (String) ois.readObject();
			fis.close();
			ois.close();
			Log.d("LauncherActivity", "Description Found.....");
		} catch (Exception e) {
			try{
				File f = new File(mActivity.getFilesDir() + "/description.ksa");
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(description);
				oos.flush();
				oos.close();
			}catch(Exception e2){
				e2.printStackTrace();
				Log.d("LauncherActivity", "Description can not created.....");
			}
		}
		
		// Both offline maps are read inside one try, so a failure on either one rewrites both with
		// empty lists.
		try {
			FileInputStream fis = new FileInputStream(getFilesDir() + "/mapForOffline_GDrive.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_GDrive = (HashMap<String, CopyOnWriteArrayList<String>>) ois.readObject();
			fis.close();
			ois.close();
			
			fis = new FileInputStream(getFilesDir() + "/mapForOffline_DropBox.ksa");
			ois = new ObjectInputStream(fis);
			HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_DropBox = (HashMap<String, CopyOnWriteArrayList<String>>) ois.readObject();
			fis.close();
			ois.close();
			
			Log.d("LauncherActivity", "Description Found.....");
			Log.d("LauncherActivity", "Trying to fetch Offline Objects");
		} catch (Exception e) {
			Log.d("LauncherActivity", "Create First Time Offline Objects");
			try {
				HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_GDrive = new HashMap<String, CopyOnWriteArrayList<String>>();
				HashMap<String, CopyOnWriteArrayList<String>> mapForOffline_DropBox = new HashMap<String, CopyOnWriteArrayList<String>>();

				// Each map gets an empty list for each of the event names CLOSE_WRITE, CREATE and
				// DELETE.
				mapForOffline_GDrive.put("CLOSE_WRITE",	new CopyOnWriteArrayList<String>());
				mapForOffline_DropBox.put("CLOSE_WRITE", new CopyOnWriteArrayList<String>());

				mapForOffline_GDrive.put("CREATE",	new CopyOnWriteArrayList<String>());
				mapForOffline_DropBox.put("CREATE", new CopyOnWriteArrayList<String>());

				mapForOffline_GDrive.put("DELETE",	new CopyOnWriteArrayList<String>());
				mapForOffline_DropBox.put("DELETE", new CopyOnWriteArrayList<String>());
				
				File f = new File(mActivity.getFilesDir() + "/mapForOffline_GDrive.ksa");
				if (f.exists()) {
					f.delete();
				}
				f.createNewFile();
				FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_GDrive);
				oos.flush();
				oos.close();
				
				File f1 = new File(mActivity.getFilesDir() + "/mapForOffline_DropBox.ksa");
				if (f1.exists()) {
					f1.delete();
				}
				f1.createNewFile();
				 fos = new FileOutputStream(f1);
				 oos = new ObjectOutputStream(fos);
				oos.writeObject(mapForOffline_DropBox);
				oos.flush();
				oos.close();
				
			}catch (Exception e1) {
				Log.d("LauncherActivity", "Error in creating Offline Objects");
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Records one upload of path in the stored history. An existing entry for the path gets a new
	 * UploadHistory item and updated settings; a new path gets a fresh UploadPathObj with a count
	 * of 1. It reads and rewrites the file itself, so it works with any Context, and any exception
	 * is only logged.
	 */
	public static void addUploadHistory(Context ma,String path,boolean isAutoSync,Date dateOfLastUpdate,ArrayList<String> selectedClouds,boolean isDeletableDirectory,HashMap<String, String> mapOfFileIdsWithFileName,HashMap<String, String> mapOfFileRevWithFileNameForDrop){
		try {
			FileInputStream fis = new FileInputStream(ma.getFilesDir() + "/uploadPathHistory.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			ArrayList<UploadPathObj> uploadPathHistory = (ArrayList<UploadPathObj>) ois.readObject();
			fis.close();
			ois.close();
			
			// i follows the loop so the matching entry can be replaced at its own index.
			int i=0;
			
			for(UploadPathObj uploadPathObj : uploadPathHistory){
				// Only the first entry with an equal path is handled, and the method returns after
				// it.
				if(uploadPathObj.getPath().equals(path)){
					
					Log.d("MainActivity", "Trying to update existing path:"+path);
					
					// The minute and second test below runs only when the stored and new times
					// share year, month, day and hour.
					Date recentDate = uploadPathObj.getDateOfLastUpdate();
					boolean goAhead=false;
					
					// Skip updates that arrive within a few seconds of the last one
					if(recentDate.getYear()==dateOfLastUpdate.getYear() && recentDate.getMonth()==dateOfLastUpdate.getMonth() && recentDate.getDate()==dateOfLastUpdate.getDate() && recentDate.getHours()==dateOfLastUpdate.getHours()){
						// Within the same minute, an update is dropped when the new seconds minus
						// the stored seconds is below 4, so 10:15:20 stored and 10:15:22 new is
						// dropped while 10:15:50 new goes ahead. The second clause drops the case
						// where the new minute is one greater, the stored seconds are 59 and the
						// new seconds are 0 to 2.
						if((recentDate.getMinutes()==dateOfLastUpdate.getMinutes() && dateOfLastUpdate.getSeconds()-recentDate.getSeconds()<4) || (dateOfLastUpdate.getMinutes()-recentDate.getMinutes()==1 && recentDate.getSeconds()>58 && dateOfLastUpdate.getSeconds()<3)){
							goAhead = false;
						}
						else{
							goAhead = true;
						}
					}
					else{
						goAhead = true;
					}
					
					if(goAhead){
						// The sub-entry is stamped with the current time, while the entry keeps
						// the dateOfLastUpdate given by the caller.
						Date dateOfCreated = Calendar.getInstance().getTime();
						// Only the two known cloud names become true keys; other names are
						// ignored, and a repeated name writes the same key again.
						HashMap<String,Boolean> history = new HashMap<String,Boolean>();
						for(String type : selectedClouds){
							if(type.equals(CLOUD_DRIVE)){
								history.put(CLOUD_DRIVE, true);
							}
							else if(type.equals(CLOUD_DROPBOX)){
								history.put(CLOUD_DROPBOX, true);
							}
						}
						ArrayList<UploadHistory> uploadHistory =  uploadPathObj.getUploadHistory();
						// The file count comes from the Drive map when it has entries, otherwise
						// from the Dropbox map, otherwise 0.
						int totalFiles=0;
						if(mapOfFileIdsWithFileName.size()>0){
							totalFiles = mapOfFileIdsWithFileName.size();
						}
						else if(mapOfFileRevWithFileNameForDrop.size()>0){
							totalFiles = mapOfFileRevWithFileNameForDrop.size();
						}
						UploadHistory uploadSubHistory = new UploadHistory(path, dateOfCreated, history,totalFiles);
						uploadHistory.add(uploadSubHistory);
						
						// The active state stays as stored, and the upload count goes up by one.
						boolean isActive = uploadPathObj.isActive();
						int noOftimes = uploadPathObj.getNoOfTimes()+1;
						
						uploadPathObj.setActive(isActive);
						uploadPathObj.setNoOfTimes(noOftimes);
						uploadPathObj.setDateOfLastUpdate(dateOfLastUpdate);
						uploadPathObj.setDeletableDirectory(isDeletableDirectory);
						uploadPathObj.setSelectedClouds(selectedClouds);
						uploadPathObj.setUploadHistory(uploadHistory);
						uploadPathObj.setMapOfFileIdsWithFileName(mapOfFileIdsWithFileName);
						uploadPathObj.setMapOfFileRevWithFileNameForDrop(mapOfFileRevWithFileNameForDrop);
						uploadPathObj.setAutoSync(isAutoSync);
						
						uploadPathHistory.set(i, uploadPathObj);
						try {
							File f = new File(ma.getFilesDir() + "/uploadPathHistory.ksa");
							// The list is written to a temporary file in the same directory, which
							// is then renamed over the stored file.
							File written = File.createTempFile("uploadPathHistory", ".tmp", f.getParentFile());
							FileOutputStream fos = new FileOutputStream(written);
							ObjectOutputStream oos = new ObjectOutputStream(fos);
							oos.writeObject(uploadPathHistory);
							oos.flush();
							oos.close();
							written.renameTo(f);
						} catch (Exception e2) {
							Log.d("MainActivity", "Error While updating existing history..");
							e2.printStackTrace();
						}
						Log.d("MainActivity", "Wow..History Updated..");
					}else{
						Log.d("MainActivity", "Update restrict due to found duplicate History Updated..");
					}
					// Returning here keeps a matched path from also being added as a new entry.
					return;
				}
				i++;
			}
			
			Log.d("MainActivity", "Trying to save new history");
			
			Date dateOfCreated = Calendar.getInstance().getTime();

			HashMap<String,Boolean> history = new HashMap<String,Boolean>();
			for(String type : selectedClouds){
				if(type.equals(CLOUD_DRIVE)){
					history.put(CLOUD_DRIVE, true);
				}
				else if(type.equals(CLOUD_DROPBOX)){
					history.put(CLOUD_DROPBOX, true);
				}
			}
			
			ArrayList<UploadHistory> uploadHistory =  new ArrayList<UploadHistory>();
			int totalFiles=0;
			if(mapOfFileIdsWithFileName.size()>0){
				totalFiles = mapOfFileIdsWithFileName.size();
			}
			else if(mapOfFileRevWithFileNameForDrop.size()>0){
				totalFiles = mapOfFileRevWithFileNameForDrop.size();
			}
			UploadHistory uploadSubHistory = new UploadHistory(path, dateOfCreated, history,totalFiles);
			uploadHistory.add(uploadSubHistory);
			
			
			// A new entry starts active with one upload, and its creation date is the same as its
			// sub-entry's.
			boolean isActive = true;
			int noOftimes = 1;
			
			UploadPathObj newUploadPath = new UploadPathObj(path, isAutoSync, dateOfCreated, dateOfLastUpdate, selectedClouds,uploadHistory,isDeletableDirectory,isActive,noOftimes,mapOfFileIdsWithFileName,mapOfFileRevWithFileNameForDrop);
			uploadPathHistory.add(newUploadPath);
			
			// The list goes to a temporary file, which then takes the stored file's place, so a
			// failure during writeObject leaves the stored history as it was.
			File f = new File(ma.getFilesDir() + "/uploadPathHistory.ksa");
			File written = File.createTempFile("uploadPathHistory", ".tmp", f.getParentFile());
			FileOutputStream fos = new FileOutputStream(written);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(uploadPathHistory);
			oos.flush();
			oos.close();
			written.renameTo(f);
			Log.d("MainActivity", "Wow..History Updated..");
			
		} catch (Exception e2) {
			Log.d("MainActivity", "Error While saving upload history..");
			e2.printStackTrace();
		}
	}
	
}
