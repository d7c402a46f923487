/*
 * Tests of the Setting screen, reached through drawer position 3. They cover linking Google Drive
 * through the account chooser's result and unlinking it, the offline toast, and Dropbox sign-in
 * through DropBoxAuthActivity. They also cover saving the toggles, which starts or stops
 * MyBackgroundServiceForAutoSync, and the save prompt when leaving with unsaved changes.
 * Everything is read from the "com.alrobex.syncapp" preferences. settings() keeps its controller
 * in a field so the tests can reach the activity and its lifecycle.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * This field stays null until settings() runs, and each call replaces it with a new launcher.
	 */
	private ActivityController<LauncherActivity> controller;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("com.alrobex.syncapp", 0);
	}

	private View settings() {
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		TestSupport.choose(controller.get(), 3);
		// The Setting fragment is found by its tag "Setting".
		return controller.get().getSupportFragmentManager().findFragmentByTag("Setting").getView();
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Idling after the click lets anything the button posted run before the asserts.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void googleRowLinksThroughTheChooserUnlinksOnYesAndOnlyToastsOffline() {
		View screen = settings();
		LauncherActivity activity = controller.get();
		screen.findViewById(R.id.ll_gAccountRel).performClick();
		// The chooser is started for a result, and receiveResult sends back RESULT_OK with the
		// account name in the extras.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
		assertEquals("me@example.com", prefs.getString("googleAccountName", null));
		assertTrue(text(screen, R.id.tv_gAccountName).startsWith("Google Drive Account Linked"));

		// Tapping a linked row asks before unlinking, and "Yes" leaves an empty string in the
		// preference rather than removing the key.
		screen.findViewById(R.id.ll_gAccountRel).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", prefs.getString("googleAccountName", null));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When offline, the tap only toasts; the null check confirms no new chooser was started.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		screen.findViewById(R.id.ll_gAccountRel).performClick();
		assertEquals("No Internet Connection Available, Please Try after some time", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void dropboxRowSignsInAndStoresTheTokenAndYesClearsIt() {
		View screen = settings();
		// With a null token the tap is expected to take the sign-in path to DropBoxAuthActivity
		// rather than the unlink prompt.
		MainActivity.setDropBoxAccessToken(null);
		screen.findViewById(R.id.ll_dropAccRel).performClick();
		assertEquals(DropBoxAuthActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The redirect gives access_token "linked". The pause and resume that follow are what the
		// test expects to store it and relabel the row.
		DropboxTest.signIn("access_token=linked&token_type=bearer&", null);
		controller.pause().resume();
		assertEquals("linked", prefs.getString("dropboxAccessToken", null));
		assertTrue(text(screen, R.id.tv_dropAccName).startsWith("DropBox Account Linked"));

		screen.findViewById(R.id.ll_dropAccRel).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", prefs.getString("dropboxAccessToken", null));
		assertEquals("No Account Linked.", text(screen, R.id.tv_dropAccName));
		// A second pause and resume checks that the unlink holds and that the old token is not
		// brought back.
		controller.pause().resume();
		assertEquals("", prefs.getString("dropboxAccessToken", null));
		assertEquals("No Account Linked.", text(screen, R.id.tv_dropAccName));
	}

	@Test
	public void saveStoresTheTogglesAndStartsOrStopsTheService() {
		View screen = settings();
		screen.findViewById(R.id.tl_autoSync).performClick();
		assertEquals("AutoSync Alert!!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		// The email field stays hidden until the share toggle has been confirmed.
		View emails = screen.findViewById(R.id.et_shareEmail);
		assertEquals(View.GONE, emails.getVisibility());
		screen.findViewById(R.id.tl_shareEmails).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, emails.getVisibility());
		((TextView) emails).setText("A@x.org, b@y.org");
		screen.findViewById(R.id.save).performClick();

		assertTrue(prefs.getBoolean("autosync", false));
		assertTrue(prefs.getBoolean("shareEmail", false));
		assertEquals("A@x.org, b@y.org", prefs.getString("shareEmailAddress", null));
		assertArrayEquals(new String[] {"A@x.org", " b@y.org"}, MainActivity.getShareEmails());
		assertEquals(MyBackgroundServiceForAutoSync.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Turning either toggle off is done with no dialog to answer, unlike turning it on.
		screen.findViewById(R.id.tl_shareEmails).performClick();
		assertEquals(View.GONE, emails.getVisibility());
		screen.findViewById(R.id.tl_autoSync).performClick();
		screen.findViewById(R.id.save).performClick();
		// Saving with auto-sync off clears isServiceStarted and stops the service.
		assertFalse(prefs.getBoolean("isServiceStarted", true));
		assertEquals(MyBackgroundServiceForAutoSync.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void leavingWithUnsavedChangesAsksAndYesSavesWhileNoKeepsNothing() {
		View screen = settings();
		screen.findViewById(R.id.tl_shareEmails).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// Leaving for About with a change unsaved brings up "Save Changes!!". "No" leaves the
		// shareEmail key absent altogether.
		TestSupport.choose(controller.get(), 4);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Save Changes!!", shadowOf(prompt).getTitle().toString());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(prefs.contains("shareEmail"));

		screen = settings();
		screen.findViewById(R.id.tl_shareEmails).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// The same prompt appears when leaving for Recent, and "Yes" saves the change.
		TestSupport.choose(controller.get(), 0);
		assertEquals("Save Changes!!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("shareEmail", false));
	}
}
