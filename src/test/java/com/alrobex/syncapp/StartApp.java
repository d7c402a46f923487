/*
 * Launches the app as if on a phone, as a JUnit test. It starts DriveStubServer, builds
 * LauncherActivity, prints the title, the drawer entries and every visible text, and then draws
 * the window into a PNG. NATIVE graphics mode makes the drawing produce real pixels for the
 * screenshot.
 */
package com.alrobex.syncapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.drive.DriveStubServer;

/**
 * The start: plays the phone's part. Sets going the Drive stand-in, launches the real
 * LauncherActivity, prints what it shows and writes target/start.png. Run with
 * `mvn -q test -Dtest=StartApp`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		DriveStubServer drive = new DriveStubServer();
		drive.start();
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView drawer = (ListView) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Drawer entries are numbered from 1 here, while the adapter counts from 0.
			System.out.println("Drawer " + (i + 1) + ": " + drawer.getAdapter().getItem(i));
		}
		View content = activity.findViewById(R.id.container);
		printShown(content);
		// The empty-state view may be missing or hidden, so both cases are checked before
		// printing.
		View empty = content.findViewById(R.id.iv_no_items_view);
		if (empty != null && empty.isShown()) {
			System.out.println("Shown: the empty-state image (" + empty.getContentDescription() + ")");
		}

		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's laid-out size, so it relies on setup() having measured the
		// window.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		drive.stop();
	}

	/**
	 * This walks the tree depth-first. isShown() is false for a hidden view or any view under a
	 * hidden parent, so whole hidden branches are skipped. Any non-empty TextView, including
	 * buttons, is printed.
	 */
	private static void printShown(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Shown: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printShown(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
