/*
 * Tests the Dropbox path of MainActivity and the DropBoxAuthActivity sign-in against a stub whose
 * storage root is a local folder named by the dropbox.stub.root system property, so uploads are
 * checked by reading files on disk. setUp builds the Photos tree, points the stub at a fresh
 * folder, and clears MainActivity's static token, sign-in flag and saved-connection flag, which
 * would otherwise carry over between tests in one process. signIn stands in for Dropbox's web page
 * by handing the WebView client a redirect, and is static so it can be used from other tests.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.drive.DriveStubServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
	/**
	 * Only ever used with a fragment appended; whether the activity accepts the redirect depends
	 * on that fragment's token and state.
	 */
	private static final String REDIRECT = "https://callback.example/mycallback";
	private Application app;
	private File photos;
	private File dropbox;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		photos = TestSupport.makeTree(new File(Environment.getExternalStorageDirectory(), "Photos"));
		dropbox = TestSupport.newFolder("dropbox");
		// Tests may repoint this property, as the error test does, so each setUp sets it again.
		System.setProperty("dropbox.stub.root", dropbox.getPath());
		app.getSharedPreferences("com.alrobex.syncapp", 0).edit()
				.putBoolean(MainActivity.APPLICATION_RUN_FIRST_TIME, false).commit();
		MainActivity.setDropBoxAccessToken(null);
		MainActivity.dropBoxAuthenticationSuccessful = false;
		// A failed upload leaves this static true for the rest of the process.
		MainActivity.setIsSavedConnection(false);
	}

	private void storeToken() {
		app.getSharedPreferences("com.alrobex.syncapp", 0).edit()
				.putString(MainActivity.DROPBOX_ACCESS_TOKEN, "stored-token").commit();
	}

	/** Plays Dropbox's part: redirects the sign-in page, with the state it was loaded with unless told otherwise. */
	static DropBoxAuthActivity signIn(String fragment, String state) {
		// setup() runs the activity's lifecycle, which loads the authorize page that the WebView
		// is read for next.
		DropBoxAuthActivity activity = Robolectric.buildActivity(DropBoxAuthActivity.class).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webView1);
		String loaded = shadowOf(web).getLastLoadedUrl();
		assertTrue(loaded.startsWith("https://www.dropbox.com/1/oauth2/authorize?"));
		// A null state copies the one the page was loaded with, so only a non-null argument forges
		// it.
		if (state == null) {
			state = Uri.parse(loaded).getQueryParameter("state");
		}
		// The fragment must end with an ampersand, because state= is appended directly after it.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT + "#" + fragment + "state=" + state);
		return activity;
	}

	private void assertTreeInDropbox() throws Exception {
		assertArrayEquals(Files.readAllBytes(new File(photos, "big.txt").toPath()),
				Files.readAllBytes(new File(dropbox, "Photos/big.txt").toPath()));
		assertArrayEquals("second file".getBytes("UTF-8"), Files.readAllBytes(new File(dropbox, "Photos/Trips/b.txt").toPath()));
		assertTrue(new File(dropbox, "Photos/a.txt").isFile());
	}

	@Test
	public void signInTakesOnlyATokenWithTheMatchingState() {
		// A token arriving with a forged state leaves the activity open.
		DropBoxAuthActivity wrongState = signIn("access_token=t1&token_type=bearer&", "forged");
		assertFalse(wrongState.isFinishing());
		// A matching state without access_token also leaves it open, and the static token and flag
		// checked below stay cleared.
		DropBoxAuthActivity noToken = signIn("token_type=bearer&", null);
		assertFalse(noToken.isFinishing());
		assertNull(MainActivity.getDropBoxAccessToken());
		assertFalse(MainActivity.dropBoxAuthenticationSuccessful);

		DropBoxAuthActivity good = signIn("access_token=t2&token_type=bearer&", null);
		assertTrue(good.isFinishing());
		assertEquals("t2", MainActivity.getDropBoxAccessToken());
		assertTrue(MainActivity.dropBoxAuthenticationSuccessful);
	}

	@Test
	public void withoutATokenSyncSignsInThenStoresTheTokenAndUploads() throws Exception {
		ActivityController<MainActivity> controller = TestSupport.sync(photos, R.id.rel_dropbox);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(DropBoxAuthActivity.class.getName(), started.getComponent().getClassName());
		signIn("access_token=fresh&token_type=bearer&uid=1&", null);
		// Pausing and resuming MainActivity after sign-in is the step this test uses to let it go
		// on to the upload, as returning from the sign-in screen would.
		controller.pause().resume();
		TestSupport.awaitDialog("Upload Sucessful !!");
		// The token from the redirect is kept in preferences under DROPBOX_ACCESS_TOKEN.
		assertEquals("fresh", app.getSharedPreferences("com.alrobex.syncapp", 0)
				.getString(MainActivity.DROPBOX_ACCESS_TOKEN, null));
		assertTreeInDropbox();
	}

	@Test
	public void withAStoredTokenTheOldFolderGoesAndTheTreeIsUploaded() throws Exception {
		storeToken();
		// A stale Photos folder holding an extra file, so the check below shows the upload removes
		// the old folder's contents rather than merging into them.
		new File(dropbox, "Photos").mkdirs();
		Files.write(new File(dropbox, "Photos/old.txt").toPath(), new byte[] {1});
		MainActivity activity = TestSupport.sync(photos, R.id.rel_dropbox).get();
		AlertDialog done = TestSupport.awaitDialog("Upload Sucessful !!");
		// With Dropbox as the only cloud, the total is the tree's five items.
		assertTrue(shadowOf(done).getMessage().toString().endsWith("Total Files uploaded: 5"));
		assertFalse(new File(dropbox, "Photos/old.txt").exists());
		assertTreeInDropbox();
		assertEquals(100, activity.mProgress.getProgress());
		UploadPathObj entry = TestSupport.readHistory(app).get(0);
		assertEquals(Arrays.asList(MainActivity.CLOUD_DROPBOX), entry.getSelectedClouds());
		assertEquals(5, entry.getUploadHistory().get(0).getTotalFiles());
	}

	@Test
	public void bothCloudsUploadDriveThenDropbox() throws Exception {
		// This class starts its own Drive stub for this one test and stops it in finally, even
		// when an assertion fails.
		DriveStubServer drive = new DriveStubServer();
		drive.start();
		try {
			shadowOf(AccountManager.get(app)).addAccount(new Account(DriveUploadTest.ACCOUNT, "com.google"));
			app.getSharedPreferences("com.alrobex.syncapp", 0).edit()
					.putString(MainActivity.DRIVE_ACCOUNT_NAME, DriveUploadTest.ACCOUNT).commit();
			storeToken();
			TestSupport.sync(photos, R.id.rel_drive, R.id.rel_dropbox);
			AlertDialog done = TestSupport.awaitDialog("Upload Sucessful !!");
			// 10 is the sum over both clouds, five items each.
			assertTrue(shadowOf(done).getMessage().toString().endsWith("Total Files uploaded: 10"));
			DriveUploadTest.assertTreeUploaded(drive, photos);
			assertTreeInDropbox();
			UploadPathObj entry = TestSupport.readHistory(app).get(0);
			assertEquals(Arrays.asList(MainActivity.CLOUD_DRIVE, MainActivity.CLOUD_DROPBOX), entry.getSelectedClouds());
			// Both maps hold one entry per item, five each, and both are kept in the same history
			// entry.
			assertEquals(5, entry.getMapOfFileIdsWithFileName().size());
			assertEquals(5, entry.getMapOfFileRevWithFileNameForDrop().size());
		} finally {
			drive.stop();
		}
	}

	@Test
	public void anUploadErrorShowsTheErrorDialogAndWritesNoHistory() throws Exception {
		storeToken();
		File plainFile = new File(dropbox, "not-a-folder");
		Files.write(plainFile.toPath(), new byte[] {1});
		// Pointing the stub root at a plain file rather than a folder is how this test makes the
		// Dropbox upload fail.
		System.setProperty("dropbox.stub.root", plainFile.getPath());
		TestSupport.sync(photos, R.id.rel_dropbox);
		TestSupport.awaitDialog("Error!!");
		// A failed upload writes no history entry at all.
		assertTrue(TestSupport.readHistory(app).isEmpty());
	}
}
