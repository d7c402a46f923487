/*
 * Tests of MainActivity's new-sync screen: choosing a folder, refusing one that is already in the
 * history, the checks made before a sync, a full sync into the Dropbox stub's folder, and the
 * first-run tutorial. Before each test a Photos tree is built on external storage. newSync()
 * writes the first-run flag before building the activity, and choosePhotos() steps through the
 * folder chooser dialogs.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.drabedor.showcaseview.ShowcaseView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NewSyncTest {
	private Application app;
	private File photos;

	@Before
	public void folderTree() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The tree holds Photos/a.txt, Photos/big.txt and Photos/Trips/b.txt, placed under
		// Robolectric's external storage directory.
		photos = TestSupport.makeTree(new File(Environment.getExternalStorageDirectory(), "Photos"));
	}

	/**
	 * The flag is committed before setup() runs, so the activity sees it during creation; the
	 * tutorial test relies on this order.
	 */
	private MainActivity newSync(boolean firstRun) {
		app.getSharedPreferences("com.alrobex.syncapp", 0).edit()
				.putBoolean(MainActivity.APPLICATION_RUN_FIRST_TIME, firstRun).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String path(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.uploadPath)).getText().toString();
	}

	/** Taps the folder row, opens "Photos" in the chooser and takes it with OK. */
	private static void choosePhotos(MainActivity activity) {
		activity.findViewById(R.id.rl_path).performClick();
		AlertDialog root = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				shadowOf(root).getTitle().toString());
		ListView folders = root.getListView();
		// The index stays -1 if "Photos" is not listed, and if the name appears twice the last
		// match wins.
		int index = -1;
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (folders.getAdapter().getItem(i).equals("Photos")) {
				index = i;
			}
		}
		// Tapping an entry opens a new chooser dialog for that folder, so the latest dialog is
		// fetched again after idling.
		shadowOf(folders).performItemClick(index);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog inPhotos = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(inPhotos).getTitle().toString().endsWith("/Photos"));
		inPhotos.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choosingAFolderFillsThePathAndAnAlreadySyncedOneIsRefused() throws Exception {
		MainActivity activity = newSync(false);
		choosePhotos(activity);
		assertEquals(photos.getAbsolutePath(), path(activity));

		// This records Photos as already synced to Drive. Choosing the same folder in a fresh
		// activity should then bring up the "Already Exists !!" dialog.
		MainActivity.addUploadHistory(app, photos.getAbsolutePath(), true, new Date(),
				new ArrayList<String>(Arrays.asList(MainActivity.CLOUD_DRIVE)), true,
				new HashMap<String, String>(), new HashMap<String, String>());
		activity = newSync(false);
		choosePhotos(activity);
		AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Already Exists !!", shadowOf(exists).getTitle().toString());
		exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the refusal puts the path field back to its default text.
		assertEquals(activity.getString(R.string.default_pathText), path(activity));
	}

	@Test
	public void syncRefusesOfflineWithoutAFolderAndWithoutACloud() {
		MainActivity activity = newSync(false);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// The offline check comes first: it toasts even though no folder has been chosen yet.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.findViewById(R.id.chooseButton).performClick();
		assertEquals("Network connectivity problem, Please try after some time", ShadowToast.getTextOfLatestToast());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		activity.findViewById(R.id.chooseButton).performClick();
		assertEquals("Please choose folder first", ShadowToast.getTextOfLatestToast());

		// At this point a folder is set but no cloud row is ticked, which reaches the third check.
		choosePhotos(activity);
		activity.findViewById(R.id.chooseButton).performClick();
		assertEquals("Please choose atleast one storage to upload", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void syncAsksThenCountsStoresNotifiesAndStartsTheUpload() throws Exception {
		// A stored Dropbox token is needed because the DropboxAPI stub rejects every call made
		// without one.
		app.getSharedPreferences("com.alrobex.syncapp", 0).edit()
				.putString(MainActivity.DROPBOX_ACCESS_TOKEN, "token").commit();
		File dropbox = TestSupport.newFolder("dropbox");
		// This points the stub's root at a fresh temporary folder, so the upload can be checked on
		// disk at the end.
		System.setProperty("dropbox.stub.root", dropbox.getPath());
		MainActivity activity = newSync(false);
		choosePhotos(activity);
		activity.findViewById(R.id.rel_dropbox).performClick();
		activity.findViewById(R.id.chooseButton).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Upload Alert!!", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The tree: Photos, Photos/a.txt, Photos/big.txt, Photos/Trips, Photos/Trips/b.txt.
		assertEquals(5, MainActivity.Total);
		assertEquals(photos.getAbsolutePath(), app.getSharedPreferences("com.alrobex.syncapp", 0)
				.getString(MainActivity.FOLDER_TO_SYNC, null));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sync is expected to post its progress notification under id 1.
		assertNotNull(shadowOf(notifications).getNotification(1));
		// awaitDialog keeps running the looper, polling up to 600 times at 50 ms intervals, about
		// 30 s, while the upload runs in the background.
		TestSupport.awaitDialog("Upload Sucessful !!");
		// The chosen folder's own name starts the remote path, so Trips/b.txt lands under Photos/
		// in the Dropbox folder.
		assertTrue(new File(dropbox, "Photos/Trips/b.txt").isFile());
	}

	/**
	 * Only the decor view's direct children are searched, and the result is null when none of them
	 * is a ShowcaseView.
	 */
	private static ShowcaseView showcase(MainActivity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = 0; i < decor.getChildCount(); i++) {
			if (decor.getChildAt(i) instanceof ShowcaseView) {
				return (ShowcaseView) decor.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void tutorialShowsOnTheFirstStartOnly() {
		MainActivity activity = newSync(true);
		ShowcaseView first = showcase(activity);
		assertEquals(activity.getString(R.string.uploadpathTutorial), first.getContentDescription().toString());
		// Each of the four steps must still show a showcase before it is tapped, and after the
		// fourth tap none remains.
		for (int step = 0; step < 4; step++) {
			View shown = showcase(activity);
			assertNotNull("step " + step, shown);
			shown.performClick();
		}
		assertNull(showcase(activity));
		// The default is true, so a missing key would fail this check as well as a key still set
		// to true.
		assertEquals(false, app.getSharedPreferences("com.alrobex.syncapp", 0)
				.getBoolean(MainActivity.APPLICATION_RUN_FIRST_TIME, true));
		// A new activity built after the flag was cleared must show no tutorial.
		assertNull(showcase(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}
}
