/*
 * Shows the upload-path history entries that match a search query, reusing the history list
 * layout. A search intent that reaches onCreate or onNewIntent goes through handleIntent.
 * handleIntent filters the shared LauncherActivity.uploadPathHistory list into a new list and
 * binds that list to the list view with a HistoryAdapter. Submitting another query from the action
 * bar closes this screen while the search view's default handling sends the query on, and the
 * floating button returns to MainActivity.
 */
package com.alrobex.syncapp;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchResultsActivity extends ActionBarActivity {

	private HistoryAdapter adapter;
	private ListView lv;
	private ImageButton FAB;
	private ImageView noItemView;
	private TextView title, bottomHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.fragment_history);
		FAB = (ImageButton) findViewById(R.id.imageButton);
		lv = (ListView) findViewById(R.id.listView);
		noItemView = (ImageView) findViewById(R.id.iv_no_items_view);
		bottomHint = (TextView) findViewById(R.id.tv_bottom_hint);
		noItemView.setBackgroundResource(R.drawable.empty_result_shot);
		FAB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SearchResultsActivity.this
						.getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();
			}
		});
		// The launching intent is filtered here; intents that arrive while the activity is already
		// running come in through onNewIntent instead.
		handleIntent(getIntent());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.launcher, menu);
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(menu.findItem(R.id.menu_search));
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setQueryHint("search folder/sync method");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false lets the SearchView run its default submit action, which sends
				// an ACTION_SEARCH intent as set up by the searchable info above; finishing first
				// closes these results behind it.
				finish();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Lower-casing both sides makes the match case-insensitive. An empty query after
			// trimming is contained in every string, so every entry is listed.
			query = query.toLowerCase().trim();
			ArrayList<UploadPathObj> uploadPathHistoryNew = new ArrayList<UploadPathObj>();
			// Example: query "drive" keeps an entry whose selected clouds include "Google Drive",
			// while query "photo" keeps an entry whose path is /sdcard/Photos through the path
			// test instead.
			for (UploadPathObj obj : LauncherActivity.uploadPathHistory) {
				ArrayList<String> selMethods = obj.getSelectedClouds();
				// match on a sync method name or on the folder path, each entry at most once
				boolean matched = false;
				for (String methodName : selMethods) {
					if (methodName.toLowerCase().contains(query)) {
						matched = true;
					}
				}
				if (matched || obj.getPath().toLowerCase().contains(query)) {
					uploadPathHistoryNew.add(obj);
				}
			}
			Log.d("Searchable", "New Search..." + uploadPathHistoryNew.size());
			adapter = new HistoryAdapter(getApplicationContext(),
					uploadPathHistoryNew);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// With no matches, the empty-result image set in onCreate stays as the layout left it,
			// and the list and bottom hint are not made visible here.
			if (adapter.getCount() > 0) {
				noItemView.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				bottomHint.setVisibility(View.VISIBLE);
			}
		}
	}
}
