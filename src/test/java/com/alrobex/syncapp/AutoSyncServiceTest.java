/*
 * Robolectric tests of the auto-sync service. Drive calls go to a DriveStubServer, and Dropbox
 * files land under a local folder named by the dropbox.stub.root property. Setup uploads two
 * folders through the app's own screens and ages their history entries. Each test then edits entry
 * flags, starts the service, changes files and polls with waitFor until both clouds show the
 * result. State is shared through the history, read and written with TestSupport, and through the
 * serialized offline queue files in the app's files directory.
 */
package com.alrobex.syncapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FileObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.drive.DriveStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFileObserver.class)
public class AutoSyncServiceTest {
	private Application app;
	private SharedPreferences prefs;
	private DriveStubServer drive;
	/**
	 * The folder the Dropbox side writes into; onDropbox reads from it.
	 */
	private File dropbox;
	private File photos;
	private File notes;

	/** Photos goes up to both clouds and Notes to Dropbox, through the app's own new-sync screen. */
	@Before
	public void twoUploadedFolders() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("com.alrobex.syncapp", 0);
		// The Google account the Drive uploads run under, named as in DriveUploadTest.
		shadowOf(AccountManager.get(app)).addAccount(new Account(DriveUploadTest.ACCOUNT, "com.google"));
		drive = new DriveStubServer();
		drive.start();
		dropbox = TestSupport.newFolder("dropbox");
		// Set before any sync, so every Dropbox upload lands under this folder.
		System.setProperty("dropbox.stub.root", dropbox.getPath());
		// Marks the first run as done and stores credentials for both clouds in the app's
		// preferences.
		prefs.edit().putBoolean(MainActivity.APPLICATION_RUN_FIRST_TIME, false)
				.putString(MainActivity.DRIVE_ACCOUNT_NAME, DriveUploadTest.ACCOUNT)
				.putString(MainActivity.DROPBOX_ACCESS_TOKEN, "token").commit();
		MainActivity.setIsSavedConnection(false);
		File root = Environment.getExternalStorageDirectory();
		// The tests rely on this tree holding a.txt at its top and Trips/b.txt below it.
		photos = TestSupport.makeTree(new File(root, "Photos"));
		notes = new File(root, "Notes");
		notes.mkdirs();
		Files.write(new File(notes, "n.txt").toPath(), "note".getBytes("UTF-8"));
		// Photos gets both cloud rows and Notes only Dropbox; each sync waits for its success
		// dialog before the next one starts.
		TestSupport.sync(photos, R.id.rel_drive, R.id.rel_dropbox);
		TestSupport.awaitDialog("Upload Sucessful !!");
		TestSupport.sync(notes, R.id.rel_dropbox);
		TestSupport.awaitDialog("Upload Sucessful !!");
		// The uploads were a minute ago, so the service's history updates are not taken as repeats.
		ArrayList<UploadPathObj> history = TestSupport.readHistory(app);
		for (UploadPathObj entry : history) {
			// Moves each entry's last update back by 60,000 ms.
			entry.setDateOfLastUpdate(new Date(entry.getDateOfLastUpdate().getTime() - 60000));
		}
		TestSupport.writeHistory(app, history);
	}

	@After
	public void stop() {
		drive.stop();
	}

	private static MyBackgroundServiceForAutoSync startService() {
		// Creates the service and delivers one start command (flags 0, start id 1), as the system
		// does after startService.
		return Robolectric.buildService(MyBackgroundServiceForAutoSync.class).create().startCommand(0, 1).get();
	}

	/**
	 * Sets both flags on each entry whose path matches exactly and writes the whole history back;
	 * with no match, the history is rewritten unchanged.
	 */
	private void edit(String path, boolean active, boolean deletable) throws Exception {
		ArrayList<UploadPathObj> history = TestSupport.readHistory(app);
		for (UploadPathObj entry : history) {
			if (entry.getPath().equals(path)) {
				entry.setActive(active);
				entry.setDeletableDirectory(deletable);
			}
		}
		TestSupport.writeHistory(app, history);
	}

	private UploadPathObj entry(String path) throws Exception {
		for (UploadPathObj entry : TestSupport.readHistory(app)) {
			if (entry.getPath().equals(path)) {
				return entry;
			}
		}
		throw new AssertionError(path);
	}

	/** Puts a file in place whole, as an app that saves through a temporary file does. */
	private static void put(File target, String content) throws Exception {
		// The temporary file goes two levels up: for Photos/new.txt it is root/.new.txt.tmp. The
		// folder holding the target therefore sees the file arrive by a move rather than being
		// written piece by piece.
		File temp = new File(target.getParentFile().getParentFile(), "." + target.getName() + ".tmp");
		Files.write(temp.toPath(), content.getBytes("UTF-8"));
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	/** The bytes of the Drive file at this local path, found by title below the uploaded folder. */
	private byte[] onDrive(File local) throws Exception {
		// The Drive id of the uploaded top folder, stored in its history entry under the folder's
		// own path.
		String topId = entry(photos.getAbsolutePath()).getMapOfFileIdsWithFileName().get(photos.getAbsolutePath());
		// The relative path is split into titles, so Album/Inner/c.txt becomes ["Album", "Inner",
		// "c.txt"].
		return find(topId, photos.toPath().relativize(local.toPath()).toString().split("/"), 0);
	}

	/**
	 * Depth-first search by title, one level per step, returning the content at the last title and
	 * null when no child matches; when titles repeat, the first branch that yields content wins.
	 */
	private byte[] find(String parentId, String[] titles, int depth) {
		if (depth == titles.length) {
			return drive.content(parentId);
		}
		for (com.google.api.services.drive.model.File file : drive.children(parentId)) {
			byte[] found = file.getTitle().equals(titles[depth]) ? find(file.getId(), titles, depth + 1) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private byte[] onDropbox(String path) throws Exception {
		File file = new File(dropbox, path);
		// Null when the path is missing or is a folder.
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Up to 300 checks 100 ms apart, about 30 seconds in all.
		for (int i = 0; i < 300; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception stillBeingWritten) {
				// A state file caught while the service rewrites it: look again.
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	/**
	 * Drive's offline queue maps event names such as CREATE, CLOSE_WRITE and DELETE to lists of
	 * paths, read fresh from disk on each call.
	 */
	private HashMap<String, CopyOnWriteArrayList<String>> offlineDrive() throws Exception {
		return offline("mapForOffline_GDrive.ksa");
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, CopyOnWriteArrayList<String>> offline(String name) throws Exception {
		// A file caught half-written makes this throw, and waitFor treats that as not ready yet.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), name)))) {
			return (HashMap<String, CopyOnWriteArrayList<String>>) in.readObject();
		}
	}

	@Test
	public void startGoesForegroundAndMirrorsCreatedFilesAndFoldersOfActiveFoldersOnly() throws Exception {
		// Notes is made inactive, so its new file must not go up.
		edit(notes.getAbsolutePath(), false, true);
		MyBackgroundServiceForAutoSync service = startService();
		// The service sets both flags when it starts.
		assertTrue(prefs.getBoolean("isServiceStarted", false));
		assertTrue(prefs.getBoolean("autosync", false));
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// Written before the Photos file, so it has had the whole test to go up had Notes been
		// watched; the last assert checks that it did not.
		put(new File(notes, "ignored.txt"), "not watched");
		File created = new File(photos, "new.txt");
		put(created, "created while watched");
		waitFor("new.txt on both clouds", () -> onDrive(created) != null && onDropbox("Photos/new.txt") != null);
		assertArrayEquals("created while watched".getBytes("UTF-8"), onDrive(created));
		assertArrayEquals("created while watched".getBytes("UTF-8"), onDropbox("Photos/new.txt"));
		// Waits until the service has put the new file's id in the Photos entry and raised its
		// count to at least 2.
		waitFor("the history", () -> entry(photos.getAbsolutePath()).getMapOfFileIdsWithFileName()
				.containsKey(created.getAbsolutePath()) && entry(photos.getAbsolutePath()).getNoOfTimes() >= 2);

		// The folder is built outside Photos and moved in whole, so its nested file already exists
		// when the folder appears.
		File album = new File(photos.getParentFile(), "Album");
		new File(album, "Inner").mkdirs();
		Files.write(new File(album, "Inner/c.txt").toPath(), "in a new folder".getBytes("UTF-8"));
		Files.move(album.toPath(), new File(photos, "Album").toPath(), StandardCopyOption.ATOMIC_MOVE);
		waitFor("the new folder whole", () -> onDropbox("Photos/Album/Inner/c.txt") != null
				&& onDrive(new File(photos, "Album/Inner/c.txt")) != null);
		assertArrayEquals("in a new folder".getBytes("UTF-8"), onDrive(new File(photos, "Album/Inner/c.txt")));
		assertNull(onDropbox("Notes/ignored.txt"));
	}

	@Test
	public void aDeletedFileGoesFromTheCloudsOnlyWhenTheDeleteFlagIsOn() throws Exception {
		// Notes stays active but with the delete flag off; Photos is left as setup made it.
		edit(notes.getAbsolutePath(), true, false);
		startService();
		new File(notes, "n.txt").delete();
		new File(photos, "a.txt").delete();
		waitFor("a.txt deleted on both clouds",
				() -> onDrive(new File(photos, "a.txt")) == null && onDropbox("Photos/a.txt") == null);
		// An event after the delete shows the delete was handled: Notes keeps its copy.
		put(new File(notes, "later.txt"), "later");
		waitFor("later.txt", () -> onDropbox("Notes/later.txt") != null);
		assertArrayEquals("note".getBytes("UTF-8"), onDropbox("Notes/n.txt"));
	}

	@Test
	public void rewrittenMovedInAndMovedOutFilesAsTheKernelReportsThem() throws Exception {
		// Photos is made inactive, so the hand-built observer below is what reacts to these
		// changes.
		edit(photos.getAbsolutePath(), false, true);
		MyBackgroundServiceForAutoSync service = startService();
		UploadPathObj entry = null;
		for (UploadPathObj candidate : service.uploadPathHistory) {
			if (candidate.getPath().equals(photos.getAbsolutePath())) entry = candidate;
		}
		// The observer gets the entry's Drive id and Dropbox revision maps, the same ones the
		// history entry holds.
		MyBackgroundServiceForAutoSync.RecursiveFileObserver observer = service.new RecursiveFileObserver(
				photos.getAbsolutePath(), true, true, true, true,
				entry.getMapOfFileIdsWithFileName(), entry.getMapOfFileRevWithFileNameForDrop());
		File rewritten = new File(photos, "a.txt");
		Files.write(rewritten.toPath(), "rewritten".getBytes("UTF-8"));
		File movedIn = new File(photos, "moved.txt");
		Files.write(movedIn.toPath(), "moved in".getBytes("UTF-8"));
		File movedOut = new File(photos, "Trips/b.txt");
		movedOut.delete();

		// The asserts follow with no waitFor, so each onEvent call is expected to finish its
		// uploads or deletes before it returns.
		observer.onEvent(FileObserver.CLOSE_WRITE, rewritten.getAbsolutePath());
		observer.onEvent(FileObserver.MOVED_TO, movedIn.getAbsolutePath());
		observer.onEvent(FileObserver.MOVED_FROM, movedOut.getAbsolutePath());

		assertArrayEquals("rewritten".getBytes("UTF-8"), onDrive(rewritten));
		assertArrayEquals("rewritten".getBytes("UTF-8"), onDropbox("Photos/a.txt"));
		assertArrayEquals("moved in".getBytes("UTF-8"), onDrive(movedIn));
		assertArrayEquals("moved in".getBytes("UTF-8"), onDropbox("Photos/moved.txt"));
		assertNull(onDrive(movedOut));
		assertNull(onDropbox("Photos/Trips/b.txt"));
	}

	@Test
	public void offlineCreatesAreQueuedAndReplayedOnTheNextStart() throws Exception {
		edit(notes.getAbsolutePath(), false, true);
		// With the Drive server down, Drive calls fail and the service has to queue them.
		drive.stop();
		MyBackgroundServiceForAutoSync service = startService();
		File created = new File(photos, "offline.txt");
		put(created, "made offline");
		waitFor("the queued create", () -> offlineDrive().get("CREATE").contains(created.getAbsolutePath()));
		File gone = new File(photos, "brief.txt");
		put(gone, "made and deleted offline");
		waitFor("the brief file queued", () -> offlineDrive().get("CREATE").contains(gone.getAbsolutePath()));
		gone.delete();
		// A file created and deleted while offline leaves the CREATE list and is never put on
		// DELETE.
		waitFor("the brief file unqueued", () -> !offlineDrive().get("CREATE").contains(gone.getAbsolutePath()));
		assertFalse(offlineDrive().get("DELETE").contains(gone.getAbsolutePath()));
		assertTrue(offlineDrive().get("CREATE").contains(created.getAbsolutePath()));
		// An uploaded file rewritten and then deleted offline: its delete is queued.
		File uploaded = new File(photos, "a.txt");
		UploadPathObj entry = entry(photos.getAbsolutePath());
		service.new RecursiveFileObserver(photos.getAbsolutePath(), true, true, true, true,
				entry.getMapOfFileIdsWithFileName(), entry.getMapOfFileRevWithFileNameForDrop())
				.onEvent(FileObserver.CLOSE_WRITE, uploaded.getAbsolutePath());
		waitFor("the queued write", () -> offlineDrive().get("CLOSE_WRITE").contains(uploaded.getAbsolutePath()));
		uploaded.delete();
		waitFor("the queued delete", () -> offlineDrive().get("DELETE").contains(uploaded.getAbsolutePath()));

		// With the server back, a fresh start replays the queue: the offline file goes up, CREATE
		// empties and the queued delete removes a.txt.
		drive.start();
		startService();
		waitFor("the replay", () -> onDrive(created) != null && offlineDrive().get("CREATE").isEmpty()
				&& onDrive(uploaded) == null);
		assertArrayEquals("made offline".getBytes("UTF-8"), onDrive(created));
	}

	@Test
	public void eachActiveFolderReplaysOnlyItsOwnPendingPaths() throws Exception {
		// Photos is inactive, so its file queued for Drive must stay queued, while Notes is active
		// and its file queued for Dropbox must go up.
		edit(photos.getAbsolutePath(), false, true);
		File photosFile = new File(photos, "pending.txt");
		Files.write(photosFile.toPath(), "pending".getBytes("UTF-8"));
		File notesFile = new File(notes, "late.txt");
		Files.write(notesFile.toPath(), "late".getBytes("UTF-8"));
		// queue() appends to the CREATE list of an existing queue file, so that file must already
		// exist with a CREATE key.
		queue("mapForOffline_GDrive.ksa", photosFile);
		queue("mapForOffline_DropBox.ksa", notesFile);
		startService();
		// Notes' own pending file goes up in the Dropbox pass, after the Drive pass.
		waitFor("late.txt", () -> onDropbox("Notes/late.txt") != null);
		// Nothing named pending.txt reached the Drive root.
		for (com.google.api.services.drive.model.File file : drive.children("root")) {
			assertNotEquals("pending.txt", file.getTitle());
		}
		assertTrue(offlineDrive().get("CREATE").contains(photosFile.getAbsolutePath()));
	}

	private void queue(String name, File created) throws Exception {
		HashMap<String, CopyOnWriteArrayList<String>> map = offline(name);
		map.get("CREATE").add(created.getAbsolutePath());
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), name)))) {
			out.writeObject(map);
		}
	}

	@Test
	public void onDestroyAsksForARestartWithAutoSyncOnAndTheReceiverRestarts() throws Exception {
		// Only created, with no start command delivered.
		ServiceController<MyBackgroundServiceForAutoSync> service =
				Robolectric.buildService(MyBackgroundServiceForAutoSync.class).create();
		// With autosync on, destroying the service broadcasts the restart action checked below.
		prefs.edit().putBoolean("autosync", true).commit();
		service.destroy();
		Intent restart = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.alrobex.myFolderSync", restart.getAction());

		// The receiver, given that action, turns autosync off and starts the service.
		new MyBackgroundReceiver().onReceive(app, restart);
		assertFalse(prefs.getBoolean("autosync", true));
		assertEquals(MyBackgroundServiceForAutoSync.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// After that, a boot broadcast starts no service.
		new MyBackgroundReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		// With autosync now off, destroying a second service sends no new broadcast, so the count
		// stays 1, and it leaves isServiceStarted false.
		Robolectric.buildService(MyBackgroundServiceForAutoSync.class).create().destroy();
		assertFalse(prefs.getBoolean("isServiceStarted", true));
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void aMissingStateFileMeansNothingIsWatched() throws Exception {
		// With the state file gone the service has no folders to watch, so isServiceStarted stays
		// false.
		new File(app.getFilesDir(), "description.ksa").delete();
		startService();
		assertFalse(prefs.getBoolean("isServiceStarted", false));
	}
}
