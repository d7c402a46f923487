package com.alrobex.syncapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses folders in a dialog titled with the folder shown: a tap on a subfolder opens it, ".."
 * goes up, OK hands the folder shown to the listener.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	private final Context m_context;
	private final ChosenDirectoryListener m_chosenDirectoryListener;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
		m_context = context;
		m_chosenDirectoryListener = chosenDirectoryListener;
	}

	/**
	 * The only caller passes false, and this dialog has no new-folder control.
	 */
	public void setNewFolderEnabled(boolean isNewFolderEnabled) {
	}

	/**
	 * Shows dir, or the external storage root when dir is empty or not a folder.
	 */
	public void chooseDirectory(String dir) {
		File folder = dir == null || dir.equals("") ? null : new File(dir);
		if (folder == null || !folder.isDirectory()) {
			folder = Environment.getExternalStorageDirectory();
		}
		show(folder.getAbsoluteFile());
	}

	private void show(final File folder) {
		final ArrayList<String> names = new ArrayList<String>();
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					names.add(child.getName());
				}
			}
		}
		Collections.sort(names);
		if (folder.getParentFile() != null) {
			names.add(0, "..");
		}
		new AlertDialog.Builder(m_context)
				.setTitle(folder.getAbsolutePath())
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = names.get(which);
						show(name.equals("..") ? folder.getParentFile() : new File(folder, name));
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_chosenDirectoryListener.onChosenDir(folder.getAbsolutePath());
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}
}
