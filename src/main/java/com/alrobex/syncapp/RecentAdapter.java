/*
 * Adapts the upload history to a list of at most five entries, most recently updated first. The
 * constructor sorts the list it is given in place, so the caller's list is reordered too, then
 * keeps a new list of the first five; getCount, getItem and getView all read that trimmed list.
 * Each row shows the path, the last-update time and the chosen clouds joined with commas.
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
import java.util.Collections;
import java.util.Comparator;

public class RecentAdapter extends BaseAdapter {

    Context context;
    ArrayList<UploadPathObj> uploadPathHistory;

    public RecentAdapter(Context context, ArrayList<UploadPathObj> uploadPathHistory) {
        this.context = context;
        this.uploadPathHistory = uploadPathHistory;
        Collections.sort(this.uploadPathHistory, new Comparator<UploadPathObj>() {
            @Override
            public int compare(UploadPathObj lhs, UploadPathObj rhs) {
                // Every entry needs a non-null getDateOfLastUpdate, or sorting throws.
                long thisCurrentMili = lhs.getDateOfLastUpdate().getTime();
                long otherCurrentMili = rhs.getDateOfLastUpdate().getTime();
                // newest first
                return otherCurrentMili < thisCurrentMili ? -1 : (otherCurrentMili == thisCurrentMili ? 0 : 1);
            }
        });
        ArrayList<UploadPathObj> sortedUploadPathHistory = new ArrayList();
        // Copies indexes 0 to 4 only: 8 entries give 5, 3 entries give all 3, an empty list gives
        // an empty adapter.
        for(int i=0;i<uploadPathHistory.size();i++){
            if(i<5) {
                sortedUploadPathHistory.add(this.uploadPathHistory.get(i));
            }
        }
        this.uploadPathHistory = sortedUploadPathHistory;
    }

    @Override
    public int getCount() {
        return uploadPathHistory.size();
    }

    @Override
    public Object getItem(int position) {
        return uploadPathHistory.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Inflate the view only if it does not already exist
        if (convertView == null) {
            convertView = ((LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.recent_item, null);
            holder = new ViewHolder();
            holder.folderPath = (TextView) convertView.findViewById(R.id.folderPathValue);
            holder.lastUpload = (TextView) convertView.findViewById(R.id.LastUploadValue);
            holder.uploadMethods = (TextView) convertView.findViewById(R.id.SelectedCloudsValue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String path = uploadPathHistory.get(position).getPath();
        // Shows weekday, day, month name, year and 24-hour time in the default locale and time
        // zone.
        SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");
        String lastUploadedDate = formatter.format(uploadPathHistory.get(position).getDateOfLastUpdate());
        String selectedMethods="";
        ArrayList<String> selClouds = uploadPathHistory.get(position).getSelectedClouds();
        // Joins names with ", ": A, B, C gives "A, B, C". The separator depends on the result
        // still being empty, so an empty first name leaves no comma before the next one.
        for(String s : selClouds){
            if(selectedMethods.equals("")){
                selectedMethods+=s;
            }else{
                selectedMethods+=", "+s;
            }
        }
        holder.folderPath.setText(path);
        holder.lastUpload.setText(lastUploadedDate);
        holder.uploadMethods.setText(selectedMethods);

        return convertView;
    }

    /**
     * Holds the three row TextViews in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {

        public TextView folderPath;
        public TextView lastUpload;
        public TextView uploadMethods;
    }
}
