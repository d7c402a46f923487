/*
 * Lets the user link or unlink the two cloud accounts and edit the auto-sync and share-email
 * options, keeping the values in private SharedPreferences that other classes also read.
 * onCreateView loads the stored values into fields and widgets and installs the click handlers.
 * Each account row either starts a linking flow or asks to clear the stored value, depending on
 * its noAccfor flag. A Dropbox link is completed in onResume and a Google link in
 * onActivityResult. Toggle clicks change only fields until saveData persists them, hands the email
 * list to MainActivity and starts or stops the auto-sync service.
 */
package com.alrobex.syncapp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.util.Arrays;

/**
 * Settings screen for linking and unlinking Google Drive and Dropbox accounts and for the auto
 * sync and share-email options. Account links are written to the "com.alrobex.syncapp"
 * preferences at once. The toggles and the email text are written only when saveData runs.
 */
public class Setting extends Fragment {
	/**
	 * True when no account is stored for that service; decides whether a row click starts linking
	 * or asks to remove the current account.
	 */
	private boolean noAccforDrop, noAccforDrive;
	private TextView dropAccount, gAccount;
	/**
	 * isModified is set only by the two toggle handlers and isSaved only by saveData; together
	 * they decide whether onDestroyView shows the save prompt.
	 */
	private boolean isAutoSync, isModified, isSaved, isShareEmail;
	private ToggleButton tb_autoSync, tb_shareEmail;
	private Button save;
	/**
	 * Records which linking flow was started so onResume knows what to finish: 1 for Dropbox, 2
	 * for Google Drive, 0 for none. onResume acts only on 1.
	 */
	private int resumeStatus = 0;
	private EditText et_shareEmails;
	private LinearLayout llResetGDrive, llResetDropBox;
	/**
	 * The activity this screen was made in, so saveData still works from the unsaved-changes prompt
	 * after the screen has been replaced.
	 */
	private Activity host;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.activity_setting, container, false);
		// Captured before any handler can run, so that saveData reaches preferences and services
		// through host.
		host = getActivity();
		// A freshly created view starts with no pending changes.
		isModified = false;
		isSaved = false;
		gAccount = (TextView) v.findViewById(R.id.tv_gAccountName);
		dropAccount = (TextView) v.findViewById(R.id.tv_dropAccName);
		et_shareEmails = (EditText) v.findViewById(R.id.et_shareEmail);
		tb_autoSync = (ToggleButton) v.findViewById(R.id.tl_autoSync);
		tb_shareEmail = (ToggleButton) v.findViewById(R.id.tl_shareEmails);
		llResetGDrive = (LinearLayout) v.findViewById(R.id.ll_gAccountRel);
		llResetDropBox = (LinearLayout) v.findViewById(R.id.ll_dropAccRel);
		save = (Button) v.findViewById(R.id.save);
		llResetDropBox.setClickable(true);
		llResetDropBox.setFocusable(true);
		llResetGDrive.setClickable(true);
		llResetGDrive.setFocusable(true);
		// Restore preferences
		SharedPreferences settings = getActivity().getSharedPreferences(
				"com.alrobex.syncapp", Context.MODE_PRIVATE);
		// The stored account name and Dropbox token go into the text views only so the checks
		// below can test them for emptiness. Both are then replaced by a status message, so the
		// raw values do not stay on screen.
		gAccount.setText(settings.getString("googleAccountName", ""));
		dropAccount.setText(settings.getString("dropboxAccessToken", ""));
		isAutoSync = settings.getBoolean("autosync", false);
		isShareEmail = settings.getBoolean("shareEmail", false);
		et_shareEmails.setText(settings.getString("shareEmailAddress", ""));

		if (gAccount.getText().equals("")) {
			gAccount.setText("No Account Linked. Toch to Link account.");
			noAccforDrive = true;
		} else {
			gAccount.setText("Google Drive Account Linked. Toch to remove account.");
			noAccforDrive = false;
		}

		if (dropAccount.getText().equals("")) {
			dropAccount.setText("No Account Linked. Toch to Link account.");
			noAccforDrop = true;

		} else {
			dropAccount
					.setText("DropBox Account Linked. Toch to remove account.");
			noAccforDrop = false;
		}

		// The widgets start from the stored values, and the email field is shown only while
		// sharing is on.
		if (isAutoSync)
			tb_autoSync.setChecked(true);
		else
			tb_autoSync.setChecked(false);
		if (isShareEmail) {
			tb_shareEmail.setChecked(true);
			et_shareEmails.setVisibility(View.VISIBLE);
		} else {
			tb_shareEmail.setChecked(false);
			et_shareEmails.setVisibility(View.GONE);
		}
		llResetDropBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Linking opens DropBoxAuthActivity only when a network is connected. resumeStatus
				// 1 makes onResume store the token once the user returns to this screen.
				if (noAccforDrop) {
					if (isDeviceOnline()) {
						resumeStatus = 1;
						Intent i = new Intent(getActivity()
								.getApplicationContext(),
								DropBoxAuthActivity.class);
						startActivity(i);
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								"No Internet Connection Available, Please Try after some time",
								Toast.LENGTH_LONG).show();
					}
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog.setTitle("Reset DropBox Account!!");
					alertDialog
							.setMessage("Do you want to remove drop box account?");
					alertDialog.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences settings = getActivity()
											.getSharedPreferences(
													"com.alrobex.syncapp", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = settings
											.edit();
									// Storing an empty token is what marks Dropbox as unlinked the
									// next time this screen reads the preferences.
									editor.putString("dropboxAccessToken", "");
									editor.commit();
									noAccforDrop = true;
									dropAccount.setText("No Account Linked.");
								}
							});
					alertDialog.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			}
		});

		llResetGDrive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (noAccforDrive) {
					if (isDeviceOnline()) {
						resumeStatus = 2;
						// The credential has no account selected and is built only to get the
						// account chooser intent. The chosen name comes back through
						// onActivityResult under REQUEST_ACCOUNT_PICKER.
						GoogleAccountCredential mCredential = GoogleAccountCredential
								.usingOAuth2(
										getActivity()
												.getApplicationContext(),
										Arrays.asList(MainActivity.SCOPES))
								.setBackOff(new ExponentialBackOff())
								.setSelectedAccountName(null);
						startActivityForResult(
								mCredential.newChooseAccountIntent(), MainActivity.REQUEST_ACCOUNT_PICKER);
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								"No Internet Connection Available, Please Try after some time",
								Toast.LENGTH_LONG).show();
					}
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog.setTitle("Reset Google Drive Account!!");
					alertDialog
							.setMessage("Do you want to remove Google Drive account?");
					alertDialog.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences settings = getActivity()
											.getSharedPreferences(
													"com.alrobex.syncapp", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = settings
											.edit();
									// An empty name marks Google Drive as unlinked on the next
									// read, in the same way as the Dropbox token.
									editor.putString("googleAccountName", "");
									editor.commit();
									noAccforDrive = true;
									gAccount.setText("No Account Linked.");
								}
							});
					alertDialog.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					alertDialog.setCancelable(false);
					alertDialog.show();
				}
			}
		});

		tb_autoSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only fields change here and nothing is written until saveData runs; isModified
				// makes onDestroyView ask about saving.
				isModified = true;
				if (tb_autoSync.isChecked()) {
					isAutoSync = true;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog.setTitle("AutoSync Alert!!");
					alertDialog
							.setMessage("Auto Sync has been enabled.After Save, Uploaded Folder will start real time auto syncing with cloud storage.");
					alertDialog.setPositiveButton("OK", null);
					alertDialog.setCancelable(false);
					alertDialog.show();
				} else
					isAutoSync = false;
			}
		});

		tb_shareEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isModified = true;
				if (tb_shareEmail.isChecked()) {
					isShareEmail = true;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							getActivity());
					alertDialog.setTitle("Share Folder Alert!!");
					alertDialog
							.setMessage("Share Folder is only work with Google Drive. Drop Box will be has this feature in next release.");
					alertDialog.setPositiveButton("OK", null);
					alertDialog.setCancelable(false);
					alertDialog.show();
					// The email field appears as soon as sharing is switched on, before anything
					// is saved.
					et_shareEmails.setVisibility(View.VISIBLE);

				} else {
					isShareEmail = false;
					et_shareEmails.setVisibility(View.GONE);
				}
			}
		});

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveData();
			}
		});

		return v;
	}

	/**
	 * Called from onDestroyView when toggle changes are pending. YES persists them through
	 * saveData and NO drops them.
	 */
	void showDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Save Changes!!");
		alertDialog
				.setMessage("You have unsaved changes!!\nDo you want to save these changes?");
		alertDialog.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						saveData();
					}
				});
		alertDialog.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	void saveData() {
		SharedPreferences settings = host.getSharedPreferences(
				"com.alrobex.syncapp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The email text is stored as typed. It is read back from the preferences after the
		// commit, so MainActivity receives the stored value.
		editor.putString("shareEmailAddress", et_shareEmails.getText()
				.toString());
		editor.putBoolean("autosync", isAutoSync);
		editor.putBoolean("shareEmail", isShareEmail);
		editor.commit();
		String emails = settings.getString("shareEmailAddress", "");
		// The saved addresses go to MainActivity, and setIsSavedConnection(false) is called on
		// every save.
		MainActivity.setShareEmails(emails);
		MainActivity.setIsSavedConnection(false);
		// Marks the changes as saved so onDestroyView skips the prompt.
		isSaved = true;
		Toast.makeText(host.getApplicationContext(),
				"Saved Successfully", Toast.LENGTH_SHORT).show();
		// With auto sync off, isServiceStarted is cleared in a second commit and the service is
		// stopped. With it on, startService is called on every save.
		if (!isAutoSync) {
			editor = settings.edit();
			editor.putBoolean("isServiceStarted", false);
			editor.commit();
			host.stopService(
					new Intent(host,
							MyBackgroundServiceForAutoSync.class));
			Toast.makeText(host.getApplicationContext(),
					"AutoSync service stopped", Toast.LENGTH_LONG).show();
		} else {
			host.startService(
					new Intent(host,
							MyBackgroundServiceForAutoSync.class));
			Toast.makeText(host.getApplicationContext(),
					"AutoSync service started", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Leaving the screen with changes that were not saved asks whether to save them.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (isModified && !isSaved) {
			showDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumeStatus 1 = resume from dropbox
		// resumeStatus 2 = resume from g drive
		if (resumeStatus == 1) {
			resumeStatus = 0;
			SharedPreferences settings = getActivity().getSharedPreferences(
					"com.alrobex.syncapp", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Stores whatever token MainActivity.getDropBoxAccessToken returns at this point, then
			// shows the row as linked.
			editor.putString("dropboxAccessToken",
					MainActivity.getDropBoxAccessToken());
			editor.commit();
			noAccforDrop = false;
			dropAccount.setText("DropBox Account Linked. Touch to remove account.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the account picker request is handled. Any other result code, a missing extras
		// bundle or a null account name leaves the stored Google account unchanged.
		switch (requestCode) {
		case MainActivity.REQUEST_ACCOUNT_PICKER:

			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					String accountName = data
							.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						SharedPreferences settings = getActivity()
								.getSharedPreferences("com.alrobex.syncapp",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// The chosen account name is stored at once, unlike the toggle settings,
						// and the row switches to its unlink behaviour.
						editor.putString("googleAccountName", accountName);
						editor.commit();
						noAccforDrive = false;
						gAccount.setText("Google Drive Account Linked. Touch to remove account.");
					} else {
						Toast.makeText(
								getActivity().getApplicationContext(),
								"No Internet Connection Available, Please Try after some time",
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts as online only when an active network exists and reports itself connected; with no
	 * active network the result is false.
	 */
	private boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
}
