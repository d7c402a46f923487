/*
 * Binds each UploadHistory entry to a sub_history_item row that shows its 1-based position, its
 * formatted upload date, the clouds it used and its file count. getView inflates a row only when
 * no recycled view is passed in. It keeps the row's TextViews in a ViewHolder tag, so recycled
 * rows skip the lookups.
 */
package com.alrobex.syncapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SubHistoryAdapter extends BaseAdapter {

	ArrayList<UploadHistory> historyObjs;
	Context context;

	public static class ViewHolder {
		public TextView title, historyIndex, historyDate, uploadMethods,
				totalFiles;
	}

	public SubHistoryAdapter(Context context,
			ArrayList<UploadHistory> historyObjs) {
		this.historyObjs = historyObjs;
		this.context = context;
	}

	@Override
	public int getCount() {
		return (historyObjs.size());
	}

	@Override
	public Object getItem(int position) {
		return (historyObjs.get(position));
	}

	/**
	 * Item ids are list positions, so an id is not tied to an entry when the list changes.
	 */
	@Override
	public long getItemId(int position) {

		return (position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder ui;

		String lastUploadedDate = "";

		if (convertView == null) {

			ui = new ViewHolder();

			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.sub_history_item, null);

			ui.title = (TextView) convertView
					.findViewById(R.id.HistoryDetailTitle);
			ui.historyIndex = (TextView) convertView
					.findViewById(R.id.HistoryIndexValue);
			ui.historyDate = (TextView) convertView
					.findViewById(R.id.historyDateValue);
			ui.uploadMethods = (TextView) convertView
					.findViewById(R.id.historyMethodsValue);
			ui.totalFiles = (TextView) convertView
					.findViewById(R.id.totalFilesValues);

			if (historyObjs.size() == 0)
				ui.title.setVisibility(View.GONE);

			convertView.setTag(ui);

		} else {
			ui = (ViewHolder) convertView.getTag();
		}

		// The pattern gives the day name, a two-digit day, the short month, the year and the
		// 24-hour time with seconds, in the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"E, dd MMM yyyy HH:mm:ss");

		// get the last upload date
		lastUploadedDate = formatter.format(historyObjs.get(position)
				.getHistoryDate());

		String selectedMethods = "";
		HashMap<String, Boolean> selClouds = historyObjs.get(position)
				.getHistory();
		// A missing key returns null and unboxing it throws; the empty catch blocks turn that into
		// "not selected". Google Drive is checked before DropBox, so a map with both set to true
		// gives "Google Drive, DropBox", and an empty map gives an empty string.
		if (selClouds.size() > 0) {
			try {
				if (selClouds.get("Google Drive")) {
					if (selectedMethods.equals(""))
						selectedMethods = selectedMethods
								+ "Google Drive";
					else
						selectedMethods = selectedMethods + ", "
								+ "Google Drive";
				}

			} catch (Exception e) {
			}

			try {
				if (selClouds.get("DropBox")) {
					if (selectedMethods.equals(""))
						selectedMethods = selectedMethods
								+ "DropBox";
					else
						selectedMethods = selectedMethods + ", "
								+ "DropBox";
				}
			} catch (Exception e) {
			}
		}

		// Positions start at 0, so the first row shows 1.
		ui.historyIndex.setText((position + 1) + "");
		ui.historyDate.setText(lastUploadedDate);
		ui.uploadMethods.setText(selectedMethods);
		ui.totalFiles.setText(historyObjs.get(position).getTotalFiles()
				+ "");

		return convertView;
	}
}
