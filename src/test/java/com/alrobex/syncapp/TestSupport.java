package com.alrobex.syncapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** The host's part that Robolectric leaves out. */
final class TestSupport {

	/**
	 * Runs the main looper and draws the window frame by frame, as a device does, so that
	 * animations driven by drawing (the drawer's slide, view animations) run to their end.
	 */
	static void frames(Activity activity, int millis) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
				Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		for (int t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	static ArrayList<UploadPathObj> readHistory(Context context) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(
				new FileInputStream(new File(context.getFilesDir(), "uploadPathHistory.ksa")))) {
			return (ArrayList<UploadPathObj>) in.readObject();
		}
	}

	static void writeHistory(Context context, ArrayList<UploadPathObj> history) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(new File(context.getFilesDir(), "uploadPathHistory.ksa")))) {
			out.writeObject(history);
		}
	}

	/** As a person does: opens the drawer, then taps the item. */
	static void choose(LauncherActivity activity, int position) {
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		frames(activity, 600);
		ListView drawer = (ListView) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		drawer.performItemClick(drawer.getChildAt(position), position, position);
		frames(activity, 600);
	}

	/** Photos/a.txt, Photos/big.txt (600 KiB, three Drive chunks) and Photos/Trips/b.txt. */
	static File makeTree(File root) throws Exception {
		new File(root, "Trips").mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "first file".getBytes("UTF-8"));
		byte[] big = new byte[600 * 1024];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31 + i / 7);
		}
		Files.write(new File(root, "big.txt").toPath(), big);
		Files.write(new File(root, "Trips/b.txt").toPath(), "second file".getBytes("UTF-8"));
		return root;
	}

	static File newFolder(String name) throws Exception {
		return Files.createTempDirectory(name).toFile();
	}

	/** Runs the main looper while background work goes on, until a dialog with this title shows. */
	static AlertDialog awaitDialog(String title) throws Exception {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog \"" + title + "\"");
	}

	/** Opens the new-sync screen with the folder chosen, ticks the given rows and confirms. */
	static ActivityController<MainActivity> sync(File folder, int... rows) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		((TextView) activity.findViewById(R.id.uploadPath)).setText(folder.getAbsolutePath());
		for (int row : rows) {
			activity.findViewById(row).performClick();
		}
		activity.findViewById(R.id.chooseButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
