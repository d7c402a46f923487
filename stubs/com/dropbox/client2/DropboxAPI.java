// Stand-in for the Dropbox Core SDK v1's DropboxAPI (no registry serves the SDK): a small working
// replacement that keeps the account's files in a local folder, the system property
// "dropbox.stub.root" (default: java.io.tmpdir/dropbox-stub), read when a DropboxAPI is made.
// Every call fails while the session has no access token.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
	public static final String ROOT_PROPERTY = "dropbox.stub.root";
	private static final AtomicLong revisions = new AtomicLong();

	private final SESS_T session;
	private final File root;

	/** What the server knows of a file or folder after a call. */
	public static class Entry {
		public String rev;
	}

	public DropboxAPI(SESS_T session) {
		this.session = session;
		this.root = new File(System.getProperty(ROOT_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * If the folder already exists this stub just returns a new entry, whereas Dropbox refuses to
	 * create a folder that is already there.
	 */
	public Entry createFolder(String path) throws IOException {
		File folder = resolve(path);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + path);
		}
		return newEntry();
	}

	public void delete(String path) throws IOException {
		File target = resolve(path);
		if (!target.exists()) {
			throw new IOException("Path not found: " + path);
		}
		deleteTree(target);
	}

	/**
	 * parentRev is ignored here and an existing file is overwritten, as in putFileOverwrite.
	 * Dropbox's putFile keeps the existing file unless parentRev matches its latest rev.
	 */
	public Entry putFile(String path, InputStream in, long length, String parentRev, ProgressListener listener)
			throws IOException {
		return write(path, in, length, listener);
	}

	public Entry putFileOverwrite(String path, InputStream in, long length, ProgressListener listener)
			throws IOException {
		return write(path, in, length, listener);
	}

	private Entry write(String path, InputStream in, long length, ProgressListener listener) throws IOException {
		File target = resolve(path);
		File parent = target.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder for " + path);
		}
		long sent = 0, lastReport = 0;
		try (OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while (sent < length && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length - sent))) > 0) {
				out.write(buffer, 0, n);
				sent += n;
				long now = System.currentTimeMillis();
				if (listener != null && now - lastReport >= listener.progressInterval()) {
					lastReport = now;
					listener.onProgress(sent, length);
				}
			}
		}
		if (sent != length) {
			throw new IOException("Upload of " + path + " ended after " + sent + " of " + length + " bytes");
		}
		if (listener != null) {
			listener.onProgress(sent, length);
		}
		return newEntry();
	}

	private File resolve(String path) throws IOException {
		String token = session.getOAuth2AccessToken();
		if (token == null || token.isEmpty()) {
			throw new IOException("Unauthorized: no access token");
		}
		if (!path.startsWith("/") || path.contains("/../")) {
			throw new IOException("Bad path: " + path);
		}
		return new File(root, path.substring(1));
	}

	private static Entry newEntry() {
		Entry entry = new Entry();
		entry.rev = Long.toHexString(revisions.incrementAndGet());
		return entry;
	}

	private static void deleteTree(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}
}
