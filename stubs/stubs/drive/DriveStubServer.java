// Stand-in for the Google Drive v2 server, out of reach here: a small working replacement on
// 127.0.0.1 that keeps files in memory by id ("root" names the root). It answers the calls the app
// makes through the real Drive client: files.list (q "'<id>' in parents and trashed=false", in
// pages), files.get, files.insert, files.update (media through the resumable protocol),
// files.delete and permissions.insert. start() points the system property "drive.stub.address",
// which the https handler in stubs.protocol reads, at it. A request without a Bearer token gets
// 401.
package stubs.drive;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import stubs.protocol.https.Handler;

/**
 * Accepts any Bearer token and numbers files, uploads and permissions from one counter as decimal
 * strings, where the real Drive server checks the token and issues opaque ids.
 */
public class DriveStubServer {
	private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
	private static final Pattern IN_PARENTS = Pattern.compile("'([^']+)' in parents and trashed=false");
	private static final Pattern RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

	private final Map<String, File> files = new ConcurrentHashMap<String, File>();
	private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, List<Permission>> permissions = new ConcurrentHashMap<String, List<Permission>>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
	private final AtomicLong ids = new AtomicLong();
	private HttpServer server;

	/** A resumable upload between its start and its last chunk. */
	private static class Upload {
		final String fileId;
		final File metadata;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Upload(String fileId, File metadata) {
			this.fileId = fileId;
			this.metadata = metadata;
		}
	}

	/** Listens on a free port of 127.0.0.1 and points Google's host at it; the files stay. */
	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				// Errors here and below carry a bare error string, not the real server's
				// structured error object with a code and a message.
				send(exchange, 500, "{\"error\":\"" + e + "\"}");
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.setProperty(Handler.ADDRESS_PROPERTY, "127.0.0.1:" + server.getAddress().getPort());
	}

	/** Stops listening: every call fails to connect until start() runs again. */
	public synchronized void stop() {
		server.stop(0);
	}

	/** In the order they were made. */
	public List<File> children(String parentId) {
		List<File> result = new ArrayList<File>();
		for (File file : files.values()) {
			for (ParentReference parent : file.getParents()) {
				if (parent.getId().equals(parentId)) {
					result.add(file);
				}
			}
		}
		result.sort((a, b) -> Long.compare(Long.parseLong(a.getId()), Long.parseLong(b.getId())));
		return result;
	}

	public byte[] content(String fileId) {
		return contents.get(fileId);
	}

	public List<Permission> permissions(String fileId) {
		List<Permission> list = permissions.get(fileId);
		return list == null ? Collections.<Permission>emptyList() : list;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) {
			send(exchange, 401, "{\"error\":\"unauthorized\"}");
			return;
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String uploadId = parameter(query, "upload_id");
		if (uploadId != null) {
			receiveChunk(exchange, uploads.get(uploadId));
		} else if (path.startsWith("/upload/drive/v2/files")) {
			String fileId = path.equals("/upload/drive/v2/files") ? null : lastSegment(path);
			if (fileId != null && !files.containsKey(fileId)) {
				send(exchange, 404, "{\"error\":\"not found\"}");
				return;
			}
			byte[] body = body(exchange);
			File metadata = body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
			String id = Long.toString(ids.incrementAndGet());
			uploads.put(id, new Upload(fileId, metadata));
			exchange.getResponseHeaders().set("Location",
					"https://www.googleapis.com" + path + "?uploadType=resumable&upload_id=" + id);
			send(exchange, 200, "");
		} else if (path.matches("/drive/v2/files/[^/]+/permissions") && method.equals("POST")) {
			String fileId = path.split("/")[4];
			Permission permission = JSON.fromString(new String(body(exchange), StandardCharsets.UTF_8), Permission.class);
			if (!files.containsKey(fileId)) {
				send(exchange, 404, "{\"error\":\"not found\"}");
			} else if (permission.getValue() == null || permission.getValue().isEmpty()) {
				send(exchange, 400, "{\"error\":\"permission value required\"}");
			} else {
				permission.setId(Long.toString(ids.incrementAndGet()));
				permissions.computeIfAbsent(fileId, k -> Collections.synchronizedList(new ArrayList<Permission>()))
						.add(permission);
				send(exchange, 200, JSON.toString(permission));
			}
		} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
			Matcher matcher = IN_PARENTS.matcher(String.valueOf(parameter(query, "q")));
			// Any other query gets 400 here, where the real server accepts its full query
			// language.
			if (!matcher.matches()) {
				send(exchange, 400, "{\"error\":\"unsupported query\"}");
				return;
			}
			// A page of maxResults items (100 when not given), as the real server gives them.
			List<File> children = children(matcher.group(1));
			String pageToken = parameter(query, "pageToken");
			String maxResults = parameter(query, "maxResults");
			// The page token is a plain offset into the list, unlike the real server's opaque page
			// tokens.
			int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
			int to = Math.min(children.size(), from + (maxResults == null ? 100 : Integer.parseInt(maxResults)));
			FileList page = new FileList().setItems(new ArrayList<File>(children.subList(from, to)));
			send(exchange, 200, JSON.toString(to < children.size() ? page.setNextPageToken(Integer.toString(to)) : page));
		} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
			File file = store(null, JSON.fromString(new String(body(exchange), StandardCharsets.UTF_8), File.class), null);
			send(exchange, 200, JSON.toString(file));
		} else if (path.startsWith("/drive/v2/files/")) {
			String fileId = lastSegment(path);
			File file = files.get(fileId);
			if (file == null) {
				send(exchange, 404, "{\"error\":\"not found\"}");
			} else if (method.equals("GET")) {
				send(exchange, 200, JSON.toString(file));
			} else if (method.equals("DELETE")) {
				delete(fileId);
				send(exchange, 204, null);
			} else {
				// A metadata-only files.update by PUT or PATCH gets 405 here, where the real
				// server accepts it, so updates work only through the upload path.
				send(exchange, 405, "{\"error\":\"method not allowed\"}");
			}
		} else {
			send(exchange, 404, "{\"error\":\"not found\"}");
		}
	}

	/** Appends one chunk; the last one stores the file, the others get 308 with what has come. */
	private void receiveChunk(HttpExchange exchange, Upload upload) throws IOException {
		if (upload == null) {
			send(exchange, 404, "{\"error\":\"no such upload\"}");
			return;
		}
		String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
		Matcher range = RANGE.matcher(contentRange == null ? "" : contentRange);
		if (!range.matches()) {
			send(exchange, 400, "{\"error\":\"bad Content-Range\"}");
			return;
		}
		byte[] chunk = body(exchange);
		synchronized (upload) {
			// Chunk sizes are not checked here, while the real server wants every chunk but the
			// last to be a multiple of 256 KiB.
			if (range.group(2) != null && Long.parseLong(range.group(2)) != upload.bytes.size()) {
				send(exchange, 400, "{\"error\":\"chunk out of order\"}");
				return;
			}
			upload.bytes.write(chunk);
			String total = range.group(4);
			if (total.equals("*") || Long.parseLong(total) > upload.bytes.size()) {
				if (upload.bytes.size() > 0) {
					exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.bytes.size() - 1));
				}
				send(exchange, 308, null);
				return;
			}
		}
		uploads.values().remove(upload);
		File file = store(upload.fileId, upload.metadata, upload.bytes.toByteArray());
		send(exchange, 200, JSON.toString(file));
	}

	/** Inserts (fileId null) or updates a file; a new file without parents goes to the root. */
	private synchronized File store(String fileId, File metadata, byte[] content) {
		File file;
		if (fileId == null) {
			file = metadata.clone();
			file.setId(Long.toString(ids.incrementAndGet()));
			if (file.getParents() == null || file.getParents().isEmpty()) {
				file.setParents(Collections.singletonList(new ParentReference().setId("root")));
			}
		} else {
			file = files.get(fileId);
			// An update copies only the title, description and MIME type here, where the real
			// server also applies the other writable fields.
			if (metadata.getTitle() != null) file.setTitle(metadata.getTitle());
			if (metadata.getDescription() != null) file.setDescription(metadata.getDescription());
			if (metadata.getMimeType() != null) file.setMimeType(metadata.getMimeType());
		}
		if (content != null) {
			contents.put(file.getId(), content);
			file.setFileSize((long) content.length);
		}
		files.put(file.getId(), file);
		return file;
	}

	private synchronized void delete(String fileId) {
		for (File child : children(fileId)) {
			delete(child.getId());
		}
		files.remove(fileId);
		contents.remove(fileId);
		permissions.remove(fileId);
	}

	private static String parameter(String query, String name) {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static String lastSegment(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The request's body, unzipped when the client sent it gzipped. */
	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		if (body == null || body.isEmpty()) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
