/*
 * Exercises the history screen in LauncherActivity and the EditConfiguration screen on a stored
 * list built in setUp: Photos is uploaded twice to Drive, then Notes once to Dropbox with its
 * delete flag off. Tests read rows and flags from the views and drive clicks, long clicks and
 * popup items. They then check the stored list, toasts, started activities and the service started
 * by the receiver. The position passed as UPPOS is the index into the stored list;
 * EditConfiguration shows that entry and writes it back.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreenTest {
	private Application app;

	@Before
	public void twoSyncedFolders() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Starts from an empty stored list, so the three calls below make exactly two entries.
		TestSupport.writeHistory(app, new ArrayList<UploadPathObj>());
		HashMap<String, String> ids = new HashMap<String, String>();
		ids.put("/sdcard/Photos", "1");
		ids.put("/sdcard/Photos/a.jpg", "2");
		// ids has two entries, so each upload records a total of 2 files.
		MainActivity.addUploadHistory(app, "/sdcard/Photos", true, new Date(1000000000000L),
				new ArrayList<String>(Arrays.asList(MainActivity.CLOUD_DRIVE)), true, ids, new HashMap<String, String>());
		// Sixty seconds after the first upload, this counts as a second upload of Photos, so the
		// entry's count becomes 2.
		MainActivity.addUploadHistory(app, "/sdcard/Photos", true, new Date(1000000060000L),
				new ArrayList<String>(Arrays.asList(MainActivity.CLOUD_DRIVE)), true, ids, new HashMap<String, String>());
		// Timestamped between the two Photos uploads, yet listed second. Notes uses Dropbox, has
		// its delete flag false, and takes the same two-entry map as its Dropbox map.
		MainActivity.addUploadHistory(app, "/sdcard/Notes", true, new Date(1000000030000L),
				new ArrayList<String>(Arrays.asList(MainActivity.CLOUD_DROPBOX)), false, new HashMap<String, String>(), ids);
	}

	private static LauncherActivity historyScreen() {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// choose(activity, 1) brings up the screen whose fragment in R.id.container owns the list
		// that list() returns.
		TestSupport.choose(activity, 1);
		return activity;
	}

	private static ListView list(LauncherActivity activity) {
		return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container)
				.getView().findViewById(R.id.listView);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEveryFolderAndATapExpandsThenCollapsesItsUploads() {
		LauncherActivity activity = historyScreen();
		ListView list = list(activity);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(2, list.getCount());
		View photos = list.getChildAt(0);
		assertEquals("/sdcard/Photos", text(photos, R.id.folderPathValue));
		assertEquals("Google Drive", text(photos, R.id.SelectedCloudsValue));
		// 2 is the number of uploads merged into this entry in setUp.
		assertEquals("2", text(photos, R.id.noTimeValue));
		assertEquals("Yes", text(photos, R.id.IsDeletableValue));
		assertEquals("Yes", text(photos, R.id.IsActiveValue));
		assertEquals("No", text(list.getChildAt(1), R.id.IsDeletableValue));
		ListView uploads = (ListView) photos.findViewById(R.id.listView_sub_history);
		// There is one sub-history row per upload of Photos.
		assertEquals(2, uploads.getCount());

		View block = photos.findViewById(R.id.sub_history_layout);
		// The block starts collapsed; each tap on ll_history toggles it.
		assertEquals(View.GONE, block.getVisibility());
		photos.findViewById(R.id.ll_history).performClick();
		// 700 ms of frames pass before the end state of the toggle is read.
		TestSupport.frames(activity, 700);
		assertEquals(View.VISIBLE, block.getVisibility());
		// Expanded means visible with a zero bottom margin.
		assertEquals(0, ((LinearLayout.LayoutParams) block.getLayoutParams()).bottomMargin);
		// The second upload's row shows index 2 and the size of the two-entry map.
		assertEquals("2", text(uploads.getChildAt(1), R.id.HistoryIndexValue));
		assertEquals("2", text(uploads.getChildAt(1), R.id.totalFilesValues));

		photos.findViewById(R.id.ll_history).performClick();
		TestSupport.frames(activity, 700);
		assertEquals(View.GONE, block.getVisibility());
		// Collapsed means gone, with a bottom margin of minus the block's height, so the block
		// takes up no space.
		assertEquals(-block.getHeight(), ((LinearLayout.LayoutParams) block.getLayoutParams()).bottomMargin);
	}

	@Test
	public void longPressOpensThePopupWhoseItemEditsThatEntry() {
		LauncherActivity activity = historyScreen();
		// Long click on row 1, the Notes entry.
		list(activity).getChildAt(1).findViewById(R.id.ll_history).performLongClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener()
				.onMenuItemClick(popup.getMenu().findItem(R.id.menu_active_Inactive));
		// The activity is started through the application, so it is read from the application's
		// shadow.
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(EditConfiguration.class.getName(), edit.getComponent().getClassName());
		// UPPOS carries the row position, 1 here.
		assertEquals(1, edit.getIntExtra("UPPOS", -1));
	}

	private EditConfiguration edit(int position) {
		Intent intent = new Intent(app, EditConfiguration.class).putExtra("UPPOS", position);
		return Robolectric.buildActivity(EditConfiguration.class, intent).setup().get();
	}

	@Test
	public void editSavesTheFlagsAndCloudsAndRestartsTheServiceThroughTheReceiver() throws Exception {
		// Linked Drive and Dropbox accounts let the save accept both clouds, and setting autosync
		// to true lets the test see the receiver clear it.
		app.getSharedPreferences("com.alrobex.syncapp", 0).edit()
				.putString("googleAccountName", "me@example.com").putString("dropboxAccessToken", "t")
				.putBoolean("autosync", true).commit();
		EditConfiguration activity = edit(0);
		assertEquals("/sdcard/Photos", ((TextView) activity.findViewById(R.id.uploadPath)).getText().toString());
		// Each click toggles a setting: Photos goes from active and deletable to neither, and
		// Dropbox is added alongside Drive.
		activity.findViewById(R.id.rel_isActive).performClick();
		activity.findViewById(R.id.rel_isDelete).performClick();
		activity.findViewById(R.id.rel_dropbox).performClick();
		activity.findViewById(R.id.saveButton).performClick();
		// Runs the broadcast and any other work posted by the save before the stored list is read.
		shadowOf(Looper.getMainLooper()).idle();

		UploadPathObj saved = TestSupport.readHistory(app).get(0);
		assertFalse(saved.isActive());
		assertFalse(saved.isDeletableDirectory());
		// Clouds are stored by label, Drive first and then the added Dropbox.
		assertEquals(Arrays.asList("Google Drive", "DropBox"), saved.getSelectedClouds());
		assertTrue(activity.isFinishing());
		// MyBackgroundReceiver took the broadcast: it clears autosync and starts the service.
		assertFalse(app.getSharedPreferences("com.alrobex.syncapp", 0).getBoolean("autosync", true));
		assertEquals(MyBackgroundServiceForAutoSync.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aSaveThatCannotBeWrittenSaysSoAndKeepsTheScreen() throws Exception {
		// Entry 1 uses Dropbox, so a stored token lets the save get as far as writing.
		app.getSharedPreferences("com.alrobex.syncapp", 0).edit().putString("dropboxAccessToken", "t").commit();
		EditConfiguration activity = edit(1);
		activity.findViewById(R.id.rel_isActive).performClick();
		// A folder holding a file takes the history file's place, so the list cannot be stored.
		File stored = new File(app.getFilesDir(), "uploadPathHistory.ksa");
		// The file is removed first so that mkdirs can make a folder at the same path.
		stored.delete();
		new File(stored, "kept").mkdirs();
		activity.findViewById(R.id.saveButton).performClick();
		assertEquals("There is some problem while saving configuration.", ShadowToast.getTextOfLatestToast());
		// On failure the toast explains the problem and the screen stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void editRefusesACloudWhoseAccountIsNotLinked() throws Exception {
		// No Google account is stored in this test, so adding Drive to Notes must be refused.
		EditConfiguration activity = edit(1);
		activity.findViewById(R.id.rel_drive).performClick();
		activity.findViewById(R.id.rel_isActive).performClick();
		activity.findViewById(R.id.saveButton).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have not linked your account with Google Drive"));
		assertFalse(activity.isFinishing());
		// Nothing was written: Notes is still active even though the active toggle was clicked.
		assertTrue(TestSupport.readHistory(app).get(1).isActive());
	}
}
