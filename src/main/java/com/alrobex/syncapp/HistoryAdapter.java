/*
 * Adapter that shows each folder entry as a row with its path, dates, clouds, upload count and
 * flags, plus a nested list of that entry's upload history. Rows are recycled through a ViewHolder
 * kept as the view's tag. Tapping a row, its panel or a nested item runs an expand animation on
 * the nested panel. When the animation ends, the panel's height is saved in shared preferences as
 * a negative "AnimLength", which is applied as a margin when rows are next bound. Long presses
 * open a popup menu whose item starts EditConfiguration with the entry's index in the stored file.
 */
package com.alrobex.syncapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The list passed in is shared, not copied. It may be filtered or sorted, so "UPPOS" is the
 * entry's index in the stored history file that EditConfiguration reads.
 */
public class HistoryAdapter extends BaseAdapter {
	/**
	 * Used to inflate rows, read and write shared preferences, and start EditConfiguration.
	 * Because it need not be an activity, the popup adds the new-task flag before starting one.
	 */
	Context context;
	ArrayList<UploadPathObj> uploadPathHistory;

	public HistoryAdapter(Context context,
			ArrayList<UploadPathObj> uploadHistoryPathObjs) {
		this.context = context;
		this.uploadPathHistory = uploadHistoryPathObjs;
	}

	/**
	 * Holds one inflated row's views, so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {
		public TextView folderPath;
		public TextView lastUpload;
		public TextView startDate;
		public TextView uploadMethods;
		public TextView noOfTimes;
		public TextView isDeleteValue;
		public TextView isActiveValue;
		public ExpandableHeightListView subHistory;
		public LinearLayout sublv;
		public LinearLayout historyMain;
	}

	@Override
	public int getCount() {
		return uploadPathHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return uploadPathHistory.get(position);
	}

	/**
	 * Positions here are positions in the shown list, not in the stored file.
	 */
	@Override
	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// built once. Otherwise the holder is taken from the tag.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.history_item, null);
			holder = new ViewHolder();
			holder.folderPath = (TextView) convertView
					.findViewById(R.id.folderPathValue);
			holder.lastUpload = (TextView) convertView
					.findViewById(R.id.LastUploadValue);
			holder.uploadMethods = (TextView) convertView
					.findViewById(R.id.SelectedCloudsValue);
			holder.startDate = (TextView) convertView.findViewById(R.id.CreatedDateValue);
			holder.noOfTimes = (TextView) convertView.findViewById(R.id.noTimeValue);
			holder.isDeleteValue = (TextView) convertView.findViewById(R.id.IsDeletableValue);
			holder.isActiveValue = (TextView) convertView.findViewById(R.id.IsActiveValue);
			holder.subHistory = (ExpandableHeightListView) convertView
					.findViewById(R.id.listView_sub_history);
			holder.sublv = (LinearLayout) convertView
					.findViewById(R.id.sub_history_layout);
			holder.historyMain = (LinearLayout) convertView.findViewById(R.id.ll_history);
			holder.subHistory.setExpanded(true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String path = uploadPathHistory.get(position).getPath();
		// Day name, two-digit day, month name, four-digit year and 24-hour time, in the device's
		// default locale. The same formatter serves both dates below.
		SimpleDateFormat formatter = new SimpleDateFormat(
				"E, dd MMM yyyy HH:mm:ss");
		String lastUploadedDate = formatter.format(uploadPathHistory
				.get(position).getDateOfLastUpdate());
		String selectedMethods = "";
		ArrayList<String> selClouds = uploadPathHistory.get(position)
				.getSelectedClouds();
		// Joins the cloud names with ", ". For example, ["Google Drive", "DropBox"] gives "Google
		// Drive, DropBox", and an empty list gives an empty string.
		for (String method : selClouds) {
			if (selectedMethods.equals("")) {
				selectedMethods += method;
			} else
				selectedMethods += ", " + method;
		}
		String createdDate = formatter.format(uploadPathHistory.get(position)
				.getDateOfCreated());
		String deleteString;
		if (uploadPathHistory.get(position).isDeletableDirectory())
			deleteString = "Yes";
		else
			deleteString = "No";
		String activeString;
		if (uploadPathHistory.get(position).isActive())
			activeString = "Yes";
		else
			activeString = "No";
		ArrayList<UploadHistory> historyObjs = uploadPathHistory.get(position)
				.getUploadHistory();
		Log.d("InAdapter", "Size" + historyObjs.size());
		// A new nested adapter is made on every bind, so a recycled row shows this entry's history
		// rather than the one it showed before.
		SubHistoryAdapter adapter = new SubHistoryAdapter(context, historyObjs);
		holder.folderPath.setText(path);
		holder.lastUpload.setText(lastUploadedDate);
		holder.uploadMethods.setText(selectedMethods);
		holder.startDate.setText(createdDate);
		holder.noOfTimes.setText(uploadPathHistory.get(position).getNoOfTimes()+"");
		holder.isDeleteValue.setText(deleteString);
		holder.isActiveValue.setText(activeString);
		holder.subHistory.setAdapter(adapter);
		SharedPreferences prefs = context.getSharedPreferences(
				"com.alrobex.syncapp", Context.MODE_PRIVATE);
		// The margin comes from the last finished expand animation, or -600 if none has finished
		// yet. The panel is hidden on every bind, so a recycled row starts collapsed.
		final int animLength = prefs.getInt("AnimLength", -600);
		Log.d("SetAnimLength","AnimLengthSetted:"+animLength);
		LayoutParams layout = (LayoutParams) holder.sublv.getLayoutParams();
		layout.bottomMargin = animLength;
		holder.sublv.setVisibility(View.GONE);
		// A final copy, so the listeners below act on this row's entry even though getView's
		// parameter cannot be captured.
		final int pos = position;
		holder.historyMain.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showEditPopup(v, uploadPathHistory.get(pos).isActive(),pos);
				// Returning false leaves the long press unconsumed, so the row's ordinary click
				// handling can still run after it.
				return false;
			}
		});
		holder.sublv.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showEditPopup(v, uploadPathHistory.get(pos).isActive(),pos);
				return false;
			}
		});
		final ViewHolder holderRef = holder;
		holder.subHistory.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				holderRef.historyMain.setClickable(false);
				holderRef.sublv.setClickable(false);
				final ExpandAnimation expandAni = new ExpandAnimation(
						holderRef.sublv, 500);

				expandAni.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						holderRef.historyMain.setClickable(true);
						holderRef.sublv.setClickable(true);
						SharedPreferences prefs = context
								.getSharedPreferences("com.alrobex.syncapp",
										Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putInt("AnimLength",
								-holderRef.sublv.getHeight());
						editor.commit();
						Log.d("SetAnimLength",
								"AnimLength:" + holderRef.sublv.getHeight());
					}
				});
				holderRef.sublv.startAnimation(expandAni);
				holderRef.historyMain.setClickable(true);
				holderRef.sublv.setClickable(true);
			}
		});
		holder.subHistory.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showEditPopup(view, uploadPathHistory.get(pos).isActive(),pos);
				// Returning true consumes the long press, so the nested item's click handler does
				// not also run and start the animation.
				return true;
			}
		});
		// The row itself triggers the same panel animation as a nested item tap, and saves the
		// same height when it ends.
		holder.historyMain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				holderRef.historyMain.setClickable(false);
				holderRef.sublv.setClickable(false);
				final ExpandAnimation expandAni = new ExpandAnimation(
						holderRef.sublv, 500);
				expandAni.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						holderRef.historyMain.setClickable(true);
						holderRef.sublv.setClickable(true);
						SharedPreferences prefs = context
								.getSharedPreferences("com.alrobex.syncapp",
										Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putInt("AnimLength",
								-holderRef.sublv.getHeight());
						editor.commit();
						Log.d("SetAnimLength",
								"AnimLength:" + holderRef.sublv.getHeight());
					}
				});
				holderRef.sublv.startAnimation(expandAni);
				holderRef.historyMain.setClickable(true);
				holderRef.sublv.setClickable(true);
			}
		});
		// A tap on the panel animates it too, but unlike the other two handlers it does not change
		// clickability after starting the animation.
		holder.sublv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				holderRef.historyMain.setClickable(false);
				holderRef.sublv.setClickable(false);
				final ExpandAnimation expandAni = new ExpandAnimation(
						holderRef.sublv, 500);
				expandAni.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						holderRef.historyMain.setClickable(true);
						holderRef.sublv.setClickable(true);
						SharedPreferences prefs = context
								.getSharedPreferences("com.alrobex.syncapp",
										Context.MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.putInt("AnimLength",
								-holderRef.sublv.getHeight());
						editor.commit();
						Log.d("SetAnimLength",
								"AnimLength:" + holderRef.sublv.getHeight());
					}
				});
				holderRef.sublv.startAnimation(expandAni);
			}
		});
		return convertView;
	}
	/**
	 * Inflates the shared menu resource. Only the menu_active_Inactive item has an action, and any
	 * other item returns false.
	 */
	private void showEditPopup(View v, Boolean isActive,final int pos) {
		PopupMenu popup = new PopupMenu(context, v);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.menu_main, popup.getMenu());
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        public boolean onMenuItemClick(MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.menu_active_Inactive:
	                	Intent intent = new Intent(context,EditConfiguration.class);
	                	// The stored index is computed when the item is tapped, so it matches the
	                	// file as it is when the edit screen reads it.
	                	intent.putExtra("UPPOS", storedIndex(pos));
	                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	context.startActivity(intent);
	                    return true;
	                default:
	                    return false;
	            }
	        }
	    });
	    popup.show();
	}

	/**
	 * The index in uploadPathHistory.ksa of the entry at pos, found by its folder path, which is
	 * unique there. pos itself when the file can't be read or lacks that path.
	 */
	private int storedIndex(int pos) {
		try {
			FileInputStream fis = new FileInputStream(context.getFilesDir()
					+ "/uploadPathHistory.ksa");
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Read fresh on every call and kept apart from the list this adapter shows, so it
			// reflects the file's current order.
			ArrayList<UploadPathObj> stored = (ArrayList<UploadPathObj>) ois.readObject();
			fis.close();
			ois.close();
			for (int i = 0; i < stored.size(); i++) {
				if (stored.get(i).getPath().equals(uploadPathHistory.get(pos).getPath())) {
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pos;
	}
}
