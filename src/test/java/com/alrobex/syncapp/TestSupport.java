package com.alrobex.syncapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
}
