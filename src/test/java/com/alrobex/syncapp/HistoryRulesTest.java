/*
 * Pins down how MainActivity.addUploadHistory merges and counts uploads, by calling it directly
 * and reading the stored list back through TestSupport, and how LauncherActivity shows the newest
 * entries. Each test starts from an empty stored list written in the @Before method. upload fixes
 * the flags and selects Drive, so only the path, the time and the two file maps vary between
 * calls.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/** The history's rules, through MainActivity.addUploadHistory and the file it writes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
	private Context context;
	/**
	 * Only its time of 10:15:20 matters to the tests, as the base for offsets given in
	 * milliseconds.
	 */
	private final Date first = new Date(126, 11, 17, 10, 15, 20);

	@Before
	public void emptyHistory() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestSupport.writeHistory(context, new ArrayList<UploadPathObj>());
	}

	private void upload(String path, Date when, HashMap<String, String> drive, HashMap<String, String> dropbox) {
		MainActivity.addUploadHistory(context, path, true, when,
				new ArrayList<String>(Arrays.asList(MainActivity.CLOUD_DRIVE)), true, drive, dropbox);
	}

	private static HashMap<String, String> map(int entries) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < entries; i++) {
			// Keys are distinct paths under /sdcard/f, so a map built for n entries has size n.
			map.put("/sdcard/f/" + i, "id" + i);
		}
		return map;
	}

	@Test
	public void laterUploadsOfAFolderAddSubHistoryButOnesSecondsApartAreSkipped() throws Exception {
		upload("/sdcard/f", first, map(3), map(0));
		UploadPathObj entry = TestSupport.readHistory(context).get(0);
		assertEquals(1, entry.getNoOfTimes());
		assertEquals(1, entry.getUploadHistory().size());

		// Thirty seconds after the first upload, this counts as a second upload of the same path
		// and adds a sub-history row.
		upload("/sdcard/f", new Date(first.getTime() + 30000), map(3), map(0));
		entry = TestSupport.readHistory(context).get(0);
		assertEquals(2, entry.getNoOfTimes());
		assertEquals(2, entry.getUploadHistory().size());

		// Only 2 seconds after the previous stored upload, so it is skipped and the count stays 2.
		upload("/sdcard/f", new Date(first.getTime() + 32000), map(3), map(0));
		assertEquals(2, TestSupport.readHistory(context).get(0).getNoOfTimes());

		// Across a minute's end: stored 10:16:59, new 10:17:01 is skipped.
		Date endOfMinute = new Date(126, 11, 17, 10, 16, 59);
		// This is 69 seconds after the stored 10:15:50, so it counts and the count becomes 3.
		upload("/sdcard/f", endOfMinute, map(3), map(0));
		upload("/sdcard/f", new Date(endOfMinute.getTime() + 2000), map(3), map(0));
		assertEquals(3, TestSupport.readHistory(context).get(0).getNoOfTimes());
		// Every upload here uses one path, so they all stay in a single entry.
		assertEquals(1, TestSupport.readHistory(context).size());
	}

	@Test
	public void totalFilesCountsTheDriveMapElseTheDropboxMap() throws Exception {
		// The Drive map is not empty, so the total is its size of 4 and the Dropbox map's 2 is
		// ignored.
		upload("/sdcard/a", first, map(4), map(2));
		// With an empty Drive map, the Dropbox map's size of 2 is used; with both empty, the total
		// is 0.
		upload("/sdcard/b", first, map(0), map(2));
		upload("/sdcard/c", first, map(0), map(0));
		ArrayList<UploadPathObj> history = TestSupport.readHistory(context);
		assertEquals(4, history.get(0).getUploadHistory().get(0).getTotalFiles());
		assertEquals(2, history.get(1).getUploadHistory().get(0).getTotalFiles());
		assertEquals(0, history.get(2).getUploadHistory().get(0).getTotalFiles());
	}

	@Test
	public void recentShowsTheFiveNewestNewestFirst() throws Exception {
		ArrayList<UploadPathObj> history = new ArrayList<UploadPathObj>();
		// The values are unordered, so the list's order must come from sorting. Each entry's path
		// and second Date both follow i, and the eight entries exceed the five shown.
		for (int i : new int[] {3, 7, 1, 5, 8, 2, 6, 4}) {
			history.add(new UploadPathObj("/sdcard/" + i, true, first, new Date(first.getTime() + i * 1000L),
					new ArrayList<String>(Arrays.asList(MainActivity.CLOUD_DROPBOX)), new ArrayList<UploadHistory>(),
					true, true, 1, new HashMap<String, String>(), new HashMap<String, String>()));
		}
		TestSupport.writeHistory(context, history);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Runs work posted to the main looper so the list is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView recent = (ListView) launcher.findViewById(R.id.listView);
		assertEquals(5, recent.getCount());
		for (int i = 0; i < 5; i++) {
			// Newest first means i = 8, 7, 6, 5, 4; the entries for 1, 2 and 3 are not shown.
			assertEquals("/sdcard/" + (8 - i), ((UploadPathObj) recent.getItemAtPosition(i)).getPath());
		}
		assertEquals("/sdcard/8", ((TextView) recent.getChildAt(0).findViewById(R.id.folderPathValue)).getText().toString());
		// The Dropbox cloud constant shows as the label DropBox in the row.
		assertEquals("DropBox", ((TextView) recent.getChildAt(0).findViewById(R.id.SelectedCloudsValue)).getText().toString());
	}
}
