/*
 * Robolectric tests that run LauncherActivity through its first start, its drawer navigation, an
 * offline start, the double-back exit and the app-rating prompt. start() and shown() are shared by
 * most of the tests: one builds and settles the activity, and the other reads the fragment
 * currently in R.id.container. Shared preferences and files persist between launches within one
 * test, which the rating test depends on.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	/**
	 * setup() takes the activity through create, start and resume. Idling the main looper
	 * afterwards runs any work posted during startup before the asserts. The controller is
	 * dropped, so callers cannot move the lifecycle any further.
	 */
	private static LauncherActivity start() {
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/**
	 * Returns null when no fragment has been placed in the container yet.
	 */
	private static Fragment shown(LauncherActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void startShowsRecentEmptyStateAndCreatesStateFiles() {
		LauncherActivity activity = start();
		assertEquals("Recent", activity.getSupportActionBar().getTitle().toString());
		View recent = shown(activity).getView();
		assertEquals(View.VISIBLE, recent.findViewById(R.id.iv_no_items_view).getVisibility());
		assertEquals(View.GONE, recent.findViewById(R.id.listView).getVisibility());
		// These are the four state files the first start is expected to create in the app's files
		// directory.
		for (String name : new String[] {"uploadPathHistory.ksa", "description.ksa",
				"mapForOffline_GDrive.ksa", "mapForOffline_DropBox.ksa"}) {
			assertTrue(name, new File(activity.getFilesDir(), name).isFile());
		}
		ListView drawer = (ListView) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// The five drawer entries line up with the positions used with TestSupport.choose below,
		// with About at index 4.
		assertEquals(5, drawer.getAdapter().getCount());
		assertEquals("About", drawer.getAdapter().getItem(4));
	}

	@Test
	public void drawerSwapsScreensAndTitle() {
		// The controller is kept here, unlike in start(), so the test can cycle the lifecycle
		// later on.
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		LauncherActivity activity = controller.get();
		// The positions map as 1 History, 3 Setting, 4 About, 2 new sync and 0 Recent.
		TestSupport.choose(activity, 1);
		assertEquals("History", activity.getSupportActionBar().getTitle().toString());
		assertNotNull(shown(activity).getView().findViewById(R.id.listView));
		TestSupport.choose(activity, 3);
		assertTrue(shown(activity) instanceof Setting);
		assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
		TestSupport.choose(activity, 4);
		assertTrue(shown(activity) instanceof AboutActivity);
		assertEquals("About", activity.getSupportActionBar().getTitle().toString());
		// Position 2 leaves the fragment in place and starts MainActivity instead, which is read
		// back as the next started intent.
		TestSupport.choose(activity, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// This plays the return from MainActivity, after which the title is expected to have gone
		// back to "Recent".
		controller.pause().stop().restart().start().resume();
		assertEquals("Recent", activity.getSupportActionBar().getTitle().toString());
		TestSupport.choose(activity, 0);
		assertEquals("Recent", activity.getSupportActionBar().getTitle().toString());
		assertTrue(shown(activity) instanceof LauncherActivity.PlaceholderFragment);
	}

	@Test
	public void startedOfflineTheDrawerStillWorksOnceTheNetworkIsBack() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be put back once the activity has started with no
		// connection.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LauncherActivity activity = start();
		shadowOf(connectivity).setActiveNetworkInfo(online);
		TestSupport.choose(activity, 1);
		// The ad check runs 4 s after the choice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("History", activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		LauncherActivity activity = start();
		// The first press only shows the toast and does not finish the activity.
		activity.onBackPressed();
		assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Waiting 2.1 s lets the two-second window lapse, so the next press counts as a first
		// press again. Only the third press, which comes right after that one, finishes the
		// activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appRaterAsksAfterItsLaunchesAndDaysAndNoThanksSilencesIt() {
		Context context = RuntimeEnvironment.getApplication();
		// Seven launches are counted in the "apprater" preferences, but the first-launch date is
		// still now.
		for (int i = 0; i < 7; i++) {
			start();
		}
		// Seven launches, but not yet three days.
		assertNull(ShadowDialog.getLatestDialog());
		// This moves the first launch back 4 days, 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, which
		// gets past the three-day condition.
		context.getSharedPreferences("apprater", 0).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
		start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The negative button is the refusal, and after it a further launch must not show the
		// prompt.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Resetting clears the record of the latest dialog, so the null check that follows only
		// sees dialogs from the next launch.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
