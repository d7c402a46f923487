/*
 * Runs MainActivity's Google Drive upload end to end under Robolectric against a DriveStubServer
 * that is started before each test and stopped after it, then reads the result back from that
 * server. setUp registers the test Google account with the shadow AccountManager, builds the
 * Photos tree under external storage and marks the first run as done. Each test stores the
 * preferences its case needs, starts a sync through TestSupport and waits on the dialog named by
 * its title before asserting. ACCOUNT and assertTreeUploaded are static so DropboxTest can reuse
 * them for its two-cloud upload.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.drive.DriveStubServer;

@RunWith(RobolectricTestRunner.class)
public class DriveUploadTest {
	/**
	 * Registered as a com.google account in setUp and stored as the Drive account name by most
	 * tests; DropboxTest reads it too.
	 */
	static final String ACCOUNT = "me@example.com";
	private Application app;
	private DriveStubServer drive;
	private File photos;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		drive = new DriveStubServer();
		drive.start();
		// makeTree returns the local Photos folder whose files assertTreeUploaded compares byte
		// for byte with what the stub holds.
		photos = TestSupport.makeTree(new File(Environment.getExternalStorageDirectory(), "Photos"));
		// Stored as false before any activity is built, so every sync here runs with the first run
		// already recorded.
		prefs().putBoolean(MainActivity.APPLICATION_RUN_FIRST_TIME, false).commit();
	}

	@After
	public void tearDown() {
		// Stops the stub each test started; the unreachable-server test restarts it first, so this
		// stop always has a running server to act on.
		drive.stop();
	}

	private android.content.SharedPreferences.Editor prefs() {
		return app.getSharedPreferences("com.alrobex.syncapp", 0).edit();
	}

	/** The Drive client as any Drive user has it, through the same host setting. */
	static Drive client() {
		// Each call builds a new client that sends a fixed Bearer token; the tests use it to seed
		// the stub with items before a sync.
		return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
				request -> request.getHeaders().setAuthorization("Bearer test")).setApplicationName("test").build();
	}

	private com.google.api.services.drive.model.File child(String parentId, String title) {
		// Linear search over the stub's listing of parentId: the first child with an exactly equal
		// title wins, and no match fails the test with the title and parent in the message.
		for (com.google.api.services.drive.model.File file : drive.children(parentId)) {
			if (file.getTitle().equals(title)) {
				return file;
			}
		}
		throw new AssertionError("No " + title + " under " + parentId);
	}

	/** The uploaded tree holds the same bytes and returns the top folder. */
	static com.google.api.services.drive.model.File assertTreeUploaded(DriveStubServer drive, File photos) throws Exception {
		List<com.google.api.services.drive.model.File> top = new ArrayList<>();
		// Collects every root child titled Photos rather than taking the first, so an old folder
		// left beside the new one fails the count of 1.
		for (com.google.api.services.drive.model.File file : drive.children("root")) {
			if (file.getTitle().equals("Photos")) top.add(file);
		}
		assertEquals(1, top.size());
		com.google.api.services.drive.model.File folder = top.get(0);
		assertEquals("Uploaded By My Folder Sync App", folder.getDescription());
		// Keyed by title, so children with duplicate titles would collapse into one and the size
		// would no longer be 3.
		Map<String, com.google.api.services.drive.model.File> children = new HashMap<>();
		for (com.google.api.services.drive.model.File file : drive.children(folder.getId())) {
			children.put(file.getTitle(), file);
		}
		assertEquals(3, children.size());
		assertArrayEquals(Files.readAllBytes(new File(photos, "a.txt").toPath()), drive.content(children.get("a.txt").getId()));
		assertArrayEquals(Files.readAllBytes(new File(photos, "big.txt").toPath()), drive.content(children.get("big.txt").getId()));
		com.google.api.services.drive.model.File trips = children.get("Trips");
		assertEquals("application/vnd.google-apps.folder", trips.getMimeType());
		// Trips is checked one level deep: only its first child's bytes are compared.
		assertArrayEquals("second file".getBytes("UTF-8"),
				drive.content(drive.children(trips.getId()).get(0).getId()));
		return folder;
	}

	@Test
	public void uploadReplacesTheSameNamedFolderWithTheTree() throws Exception {
		prefs().putString(MainActivity.DRIVE_ACCOUNT_NAME, ACCOUNT).commit();
		// A full first page of other items at the root puts the old folder on the second page.
		for (int i = 0; i < 100; i++) {
			client().files().insert(new com.google.api.services.drive.model.File().setTitle("other" + i)).execute();
		}
		// Created after the hundred others, so it is the last root item; its id is kept to show
		// that the upload made a new Photos folder instead of reusing this one.
		String old = client().files().insert(new com.google.api.services.drive.model.File()
				.setTitle("Photos").setMimeType("application/vnd.google-apps.folder")).execute().getId();

		MainActivity activity = TestSupport.sync(photos, R.id.rel_drive).get();
		AlertDialog done = TestSupport.awaitDialog("Upload Sucessful !!");
		// The total of 5 matches the five items assertTreeUploaded reaches: Photos, a.txt,
		// big.txt, Trips and the file in Trips.
		assertTrue(shadowOf(done).getMessage().toString().endsWith("Total Files uploaded: 5"));

		// A different id, together with the single-Photos check inside assertTreeUploaded, shows
		// the old folder was replaced rather than reused or left beside the new one.
		assertNotEquals(old, assertTreeUploaded(drive, photos).getId());
		assertEquals(100, activity.mProgress.getProgress());
		UploadPathObj entry = TestSupport.readHistory(app).get(0);
		assertEquals(photos.getAbsolutePath(), entry.getPath());
		assertEquals(MainActivity.CLOUD_DRIVE, entry.getSelectedClouds().get(0));
		// The first sub-history row records the same count of 5 as the dialog.
		assertEquals(5, entry.getUploadHistory().get(0).getTotalFiles());
	}

	@Test
	public void sharingGivesTheTopFolderWritersFromSettingsAndNothingWhenOff() throws Exception {
		// The share list mixes case and has a space after the comma; the assertion below expects
		// both addresses lower-cased, trimmed and in the order given.
		prefs().putString(MainActivity.DRIVE_ACCOUNT_NAME, ACCOUNT).putBoolean(MainActivity.SHARE_EMAIL_ADDRESS_ISON, true)
				.putString(MainActivity.SHARE_EMAIL_ADDRESS, "A@x.org, b@y.org").commit();
		TestSupport.sync(photos, R.id.rel_drive);
		TestSupport.awaitDialog("Upload Sucessful !!");
		com.google.api.services.drive.model.File top = child("root", "Photos");
		List<String> writers = new ArrayList<>();
		// Every permission on the top folder must carry the writer role; the values are collected
		// in the order the stub returns them.
		for (Permission permission : drive.permissions(top.getId())) {
			assertEquals("writer", permission.getRole());
			writers.add(permission.getValue());
		}
		assertEquals(List.of("a@x.org", "b@y.org"), writers);
		// Sharing stops at the top folder: the Trips subfolder gets no permission of its own.
		assertTrue(drive.permissions(child(top.getId(), "Trips").getId()).isEmpty());

		// The second round turns sharing off and syncs the same tree again.
		prefs().putBoolean(MainActivity.SHARE_EMAIL_ADDRESS_ISON, false).commit();
		MainActivity.addUploadHistory(app, "/none", true, new java.util.Date(), new ArrayList<String>(), true,
				new HashMap<String, String>(), new HashMap<String, String>());
		// Forgets the dialogs Robolectric recorded in the first round before waiting on the second
		// round's dialog.
		ShadowDialog.reset();
		TestSupport.sync(photos, R.id.rel_drive);
		TestSupport.awaitDialog("Upload Sucessful !!");
		// child finds the Photos folder now at the root, made by the second sync, and it carries
		// no permissions.
		assertTrue(drive.permissions(child("root", "Photos").getId()).isEmpty());
	}

	@Test
	public void withoutAStoredAccountTheChooserOpensAndItsAnswerStartsTheUpload() throws Exception {
		MainActivity activity = TestSupport.sync(photos, R.id.rel_drive).get();
		// With no DRIVE_ACCOUNT_NAME stored, the sync starts the platform account chooser for a
		// result instead of uploading.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
		// Answering as the chooser would, with RESULT_OK and the account name, is the step that
		// stores the name and starts the upload checked below.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		TestSupport.awaitDialog("Upload Sucessful !!");
		assertEquals(ACCOUNT, app.getSharedPreferences("com.alrobex.syncapp", 0)
				.getString(MainActivity.DRIVE_ACCOUNT_NAME, null));
		assertTreeUploaded(drive, photos);
	}

	@Test
	public void anUnreachableServerGivesTheErrorDialogAndNotification() throws Exception {
		prefs().putString(MainActivity.DRIVE_ACCOUNT_NAME, ACCOUNT).commit();
		// Stopping the stub before the sync makes every Drive request fail to connect.
		drive.stop();
		TestSupport.sync(photos, R.id.rel_drive);
		TestSupport.awaitDialog("Error!!");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The failure shows in two places: as the dialog, and as notification 1, whose
		// android.text extra carries the message.
		assertEquals("Error while Uploading.", shadowOf(notifications).getNotification(1)
				.extras.getCharSequence("android.text").toString());
		// Restarted so that tearDown's stop acts on a running server.
		drive.start();
	}
}
