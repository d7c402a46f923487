/*
 * Tests of search over the stored sync history. They cover the launcher's search item hint, how
 * SearchResultsActivity matches cloud names and paths, a second search delivered to the same
 * activity, the long-press menu and the new-sync button. Before each test the history file is
 * reset to an empty list and three entries are added. The launcher is then built from that
 * history.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Application app;
	private LauncherActivity launcher;

	@Before
	public void threeSyncedFolders() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Starting from an empty list means the history holds exactly the three entries added
		// below.
		TestSupport.writeHistory(app, new ArrayList<UploadPathObj>());
		// Each row is a path followed by its clouds; subList(1, length) takes the clouds. For
		// Music that gives [CLOUD_DRIVE, CLOUD_DROPBOX].
		String[][] folders = {{"/sdcard/Photos", MainActivity.CLOUD_DRIVE}, {"/sdcard/Notes", MainActivity.CLOUD_DROPBOX},
				{"/sdcard/Music", MainActivity.CLOUD_DRIVE, MainActivity.CLOUD_DROPBOX}};
		for (String[] folder : folders) {
			MainActivity.addUploadHistory(app, folder[0], true, new Date(),
					new ArrayList<String>(Arrays.asList(folder).subList(1, folder.length)), true,
					new HashMap<String, String>(), new HashMap<String, String>());
		}
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	/**
	 * A TreeSet sorts the paths and merges duplicates, so the result does not depend on list
	 * order, for example "/sdcard/Music /sdcard/Notes".
	 */
	private static String paths(SearchResultsActivity results) {
		ListView list = (ListView) results.findViewById(R.id.listView);
		TreeSet<String> paths = new TreeSet<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			paths.add(((UploadPathObj) list.getAdapter().getItem(i)).getPath());
		}
		return String.join(" ", paths);
	}

	/**
	 * This is a depth-first search for the first ActionMenuView. The loop condition ends at once
	 * on a view that is not a ViewGroup, and the method gives null when nothing is found.
	 */
	private static ActionMenuView find(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void launcherHasTheSearchItemWithItsHint() {
		ActionMenuView bar = find(launcher.getWindow().getDecorView());
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.menu_search));
		assertEquals("search folder/sync method", searchView.getQueryHint().toString());
	}

	@Test
	public void resultsMatchCloudNamesAndPathsInAnyCaseAndNothingKeepsTheEmptyImage() {
		SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class,
				search("dropbox")).setup().get();
		// "dropbox" matches Notes and Music through their cloud names, not their paths.
		assertEquals("/sdcard/Music /sdcard/Notes", paths(results));
		assertEquals(View.VISIBLE, results.findViewById(R.id.listView).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.iv_no_items_view).getVisibility());

		// This query has surrounding spaces and capitals, and still matches the Photos path alone.
		results = Robolectric.buildActivity(SearchResultsActivity.class, search("  PHOT ")).setup().get();
		assertEquals("/sdcard/Photos", paths(results));

		// With no match, the list is hidden and the empty image is shown instead.
		results = Robolectric.buildActivity(SearchResultsActivity.class, search("nothing")).setup().get();
		assertEquals(View.GONE, results.findViewById(R.id.listView).getVisibility());
		assertEquals(View.VISIBLE, results.findViewById(R.id.iv_no_items_view).getVisibility());
	}

	@Test
	public void aSecondSearchReplacesTheListAndTheButtonStartsANewSync() {
		ActivityController<SearchResultsActivity> controller =
				Robolectric.buildActivity(SearchResultsActivity.class, search("google")).setup();
		// "google" is expected to match the two entries that include CLOUD_DRIVE.
		assertEquals("/sdcard/Music /sdcard/Photos", paths(controller.get()));
		// newIntent hands the second query to the same activity, and its results replace the first
		// list.
		controller.newIntent(search("notes"));
		assertEquals("/sdcard/Notes", paths(controller.get()));
		// Notes, the only result, is the second entry of the stored history.
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) controller.get().findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.ll_history).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the active/inactive item.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_active_Inactive));
		// UPPOS 1 is Notes' index in the stored history: Photos 0, Notes 1, Music 2.
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("UPPOS", -1));
		// The button opens MainActivity and finishes the results screen.
		controller.get().findViewById(R.id.imageButton).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}
}
