/*
 * Lets the user edit one stored folder entry, picked by the "UPPOS" index in its intent. onCreate
 * reads which cloud accounts are linked from shared preferences, loads the whole serialized entry
 * list from uploadPathHistory.ksa, and fills the checkboxes from the entry at that index. Tapping
 * a row toggles its checkbox, and the folder path cannot be changed. The save handler refuses a
 * cloud whose account is not linked, writes the edited list back, sends a broadcast, and closes
 * the screen only when the write succeeded.
 */
package com.alrobex.syncapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class EditConfiguration extends ActionBarActivity {
	private RelativeLayout rel_path,rel_Drive,rel_Drop,rel_isDelete,rel_isActive;
	private Button save;
	private CheckBox cb_drive,cb_drop,cb_isDelete,cb_isActive;
	private TextView path;
	/**
	 * Set once in onCreate: true when the stored Google account name, or the Dropbox access token,
	 * is non-empty. The save handler compares them with the cloud checkboxes.
	 */
	private boolean goForDrive,goForDrop;
	private int pos;
	/**
	 * The whole list read from uploadPathHistory.ksa, or null when that read fails. Only the entry
	 * at pos is changed, in place, but the whole list is saved.
	 */
	ArrayList<UploadPathObj> uploadPathHistory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_configuration);
		// UPPOS is the entry's index in the stored file, as HistoryAdapter computes it, so it can
		// be used directly on the list read below.
		pos = getIntent().getIntExtra("UPPOS", -1);
		path = (TextView) findViewById(R.id.uploadPath);
		rel_Drive = (RelativeLayout) findViewById(R.id.rel_drive);
		rel_Drop = (RelativeLayout) findViewById(R.id.rel_dropbox);
		rel_isDelete = (RelativeLayout) findViewById(R.id.rel_isDelete);
		rel_isActive = (RelativeLayout) findViewById(R.id.rel_isActive);
		rel_path = (RelativeLayout) findViewById(R.id.rl_path);
		cb_drive = (CheckBox) findViewById(R.id.cb_drive);
		cb_drop = (CheckBox) findViewById(R.id.cb_dropbox);
		cb_isDelete = (CheckBox) findViewById(R.id.cb_isDelete);
		cb_isActive = (CheckBox) findViewById(R.id.cb_isActive);
		save = (Button) findViewById(R.id.saveButton);
		rel_path.setClickable(true);
		rel_Drive.setClickable(true);
		rel_Drive.setClickable(true);
		rel_isDelete.setClickable(true);
		rel_isActive.setClickable(true);
		SharedPreferences settings = getSharedPreferences(
				"com.alrobex.syncapp", Context.MODE_PRIVATE);
		if (!settings.getString("googleAccountName", "").equals("")) {
			// We have account which is already linked, we can proceed
			goForDrive = true;
		} else
			goForDrive = false;
		if (!settings.getString("dropboxAccessToken", "").equals(""))
			goForDrop = true;
		else
			goForDrop = false;
		// Any failure here, such as a missing file, an unreadable stream or a wrong class, lands
		// in the catch and sets the list to null. The check below then closes the screen.
		try {
			FileInputStream fis = new FileInputStream(getFilesDir()
					+ "/uploadPathHistory.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			uploadPathHistory = (ArrayList<UploadPathObj>) ois.readObject();
			fis.close();
			ois.close();
			Log.d("MainActivity",
					"Upload History Found.....size:"
							+ uploadPathHistory.size());
		} catch (Exception e) {
			uploadPathHistory = null;
			e.printStackTrace();
		}
		if (uploadPathHistory != null) {
			path.setText(uploadPathHistory.get(pos).getPath());
			cb_isDelete.setChecked(uploadPathHistory.get(pos)
					.isDeletableDirectory());
			cb_isActive.setChecked(uploadPathHistory.get(pos).isActive());
			// Both cloud boxes start cleared and are set only for names that match exactly. A
			// cloud list holding only other names leaves both boxes unchecked.
			cb_drive.setChecked(false);
			cb_drop.setChecked(false);
			for (String method : uploadPathHistory.get(pos).getSelectedClouds()) {
				if (method.equals("Google Drive")) {
					cb_drive.setChecked(true);
				} else if (method.equals("DropBox")) {
					cb_drop.setChecked(true);
				}
			}
		} else {
			finish();
			Toast.makeText(getApplicationContext(),
					"There is some problem while fetching data.",
					Toast.LENGTH_LONG).show();
		}
		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Each check returns before anything is changed, so a refused save leaves the
					// entry and the file untouched and keeps the screen open.
					if (cb_drive.isChecked() && !goForDrive) {
						Toast.makeText(
								getApplicationContext(),
								"You have not linked your account with Google Drive, Please link account from Settings",
								Toast.LENGTH_LONG).show();
						return;
					}
					if (cb_drop.isChecked() && !goForDrop) {
						Toast.makeText(
								getApplicationContext(),
								"You have not linked your account with Drop Box, Please link account from Settings",
								Toast.LENGTH_LONG).show();
						return;
					}
					uploadPathHistory.get(pos).setActive(cb_isActive.isChecked());
					uploadPathHistory.get(pos).setDeletableDirectory(
							cb_isDelete.isChecked());
					// The cloud list is rebuilt from the boxes in a fixed order, Drive then
					// Dropbox. For example, both boxes checked gives ["Google Drive", "DropBox"],
					// and neither gives an empty list.
					ArrayList<String> methods = new ArrayList<String>();
					if (cb_drive.isChecked()) {
						methods.add("Google Drive");
					}
					if (cb_drop.isChecked()) {
						methods.add("DropBox");
					}
					uploadPathHistory.get(pos).setSelectedClouds(methods);
					// The whole list is written back, replacing every stored entry, not only the
					// edited one. It goes to a temporary file first, which then takes the stored
					// file's place, so a failed write leaves the stored list as it was.
					File f = new File(getFilesDir()
							+ "/uploadPathHistory.ksa");
					File written = File.createTempFile("uploadPathHistory", ".tmp", f.getParentFile());
					FileOutputStream fos = new FileOutputStream(written);
					try {
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.writeObject(uploadPathHistory);
						oos.flush();
						oos.close();
					} finally {
						fos.close();
					}
					// A false result from renameTo becomes an exception, so the catch below
					// reports the failure instead of the success message being shown.
					if (!written.renameTo(f)) {
						throw new IOException("uploadPathHistory.ksa was not replaced");
					}
					Log.d("MainActivity", "Wow..configuration Updated at"+pos);
					Intent intent;
					// Sent only after the file has been replaced, so anything it triggers reads
					// the new list from the file.
					intent = new Intent("com.android.alrobex.myFolderSync");
					sendBroadcast(intent);
					Log.d("MyFolderSyncService", "Trying to restart Service..");
				} catch (Exception e) {
					Log.d("Historyadapter", "Error while active/inactive...");
					e.printStackTrace();
					// The screen stays open, so the edit can be saved again.
					Toast.makeText(getApplicationContext(),
							"There is some problem while saving configuration.",
							Toast.LENGTH_LONG).show();
					return;
				}
				// Reached only once the list is stored.
				Toast.makeText(getApplicationContext(),
						"Configuration has been saved.", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		});
		// The path row only shows a message. The path text stays as read from the entry and is
		// never written back.
		rel_path.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(),"You can not change folder path.",Toast.LENGTH_SHORT).show();
			}
		});
		// Tapping anywhere on the row flips the checkbox inside it, so the whole row acts as the
		// box.
		rel_isActive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cb_isActive.setChecked(!cb_isActive.isChecked());
			}
		});
		rel_isDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cb_isDelete.setChecked(!cb_isDelete.isChecked());
			}
		});
		rel_Drive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cb_drive.setChecked(!cb_drive.isChecked());
			}
		});
		rel_Drop.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cb_drop.setChecked(!cb_drop.isChecked());
			}
		});
	}
}
