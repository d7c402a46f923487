/*
 * Mirrors a local folder tree into Google Drive and returns a map from each local absolute path to
 * the id Drive assigned it. insertFile first creates a Drive folder for the given path under
 * rootFolderId when the path is a directory or its name yields no MIME type. It then walks the
 * children: subfolders recurse with the new folder as their parent, and plain files are uploaded
 * into it. One map is filled throughout and returned, and progress goes to MainActivity through
 * its progress-bar setters and a FileUploadProgressListener. A plain file with a known MIME type
 * passed in directly gets no folder and has no children to walk, so the map comes back unchanged.
 */
package com.alrobex.syncapp;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;

public class UploadFolderToDrive {
	/**
	 * The running item number shown in the progress message. It is static and nothing here resets
	 * it, so it keeps counting across calls.
	 */
	static int cnt = 1;
	public static HashMap<String, String> insertFile(MainActivity mActivity, Drive service, String fileDescription,
			String rootFolderId, String filepath, HashMap<String, String> parentFolderPathIdMap) throws Exception {

		com.google.api.services.drive.model.File body;
		// Files at this level go under parentId: the root id by default, replaced by the new
		// folder's id when one is created.
		String parentId = rootFolderId;
		File fileContent = new File(filepath);
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		// The MIME type is guessed from the file name's extension by the JDK file name map; null
		// means no guess.
		String mimeType = fileNameMap.getContentTypeFor("file://" + fileContent.getAbsolutePath());
		System.out.println("MIME::" + mimeType);

		if (fileContent.isDirectory() || mimeType == null) {

			mActivity.setProgressBarMessage(cnt);
			++cnt;
			mActivity.setProgressBarPercentage(5);
			body = new com.google.api.services.drive.model.File();
			body.setTitle(fileContent.getName());
			body.setDescription(fileDescription);
			body.setMimeType("application/vnd.google-apps.folder");

			// Without a root id the folder is created with no parent set.
			if (rootFolderId != null && rootFolderId.length() > 0) {
				body.setParents(Arrays.asList(new ParentReference().setId(rootFolderId)));
			}
			com.google.api.services.drive.model.File file = service.files().insert(body).execute();
			parentId = file.getId();


			// Sharing runs only while MainActivity.getShared() is false and sets the flag
			// afterwards, so only the first folder created after the flag is cleared gets shared.
			// Each address is given writer access as a user, and a failure on one address is
			// logged while the rest are still tried.
			if (!MainActivity.getShared()) {
				String[] emailIDs = MainActivity.getShareEmails();
				if (emailIDs.length > 0) {
					for (String emailID : emailIDs) {
						try {
							Permission mNewPermission = new Permission();
							mNewPermission.setValue(emailID.trim().toLowerCase());
							mNewPermission.setType("user");
							mNewPermission.setRole("writer");
							service.permissions()
									.insert(file.getId(), mNewPermission).execute();
							System.out.println(fileContent.getName() + " Shared with " + emailID);

						} catch (Exception e) {
							System.err.println("error while sharinng " + e);
						}
					}
				}
				MainActivity.setShared(true);
			}


			// The folder is recorded before its children are walked.
			parentFolderPathIdMap.put(fileContent.getAbsolutePath(), file.getId());
			mActivity.setProgressBarPercentage(90);

			int size = parentFolderPathIdMap.size();
			System.out.println(" Map Lat Entry add: " + fileContent.getAbsolutePath() + "=>" + parentFolderPathIdMap.get(fileContent.getAbsolutePath()));
			System.out.println("Size of files : " + size + " Name: " + fileContent.getName() + " ID: " + file.getId());

		}

		java.io.File f = new java.io.File(fileContent.getAbsolutePath());
		if (!f.exists()) {
			System.out.println("File/Directory Does not exists");
		} else if (f.listFiles() != null) {
			// listFiles gives null for a plain file or a folder that can't be read, which leaves
			// nothing to walk.
			java.io.File[] listOfFiles = f.listFiles();
			for (java.io.File file : listOfFiles) {
				if (file.isDirectory()) {
					// The recursive call fills and returns the same map, so reassigning it keeps
					// one map for the whole tree.
					parentFolderPathIdMap = insertFile(mActivity, service, fileDescription, parentId,
							file.getAbsolutePath(),
							parentFolderPathIdMap);
				} else {
					mActivity.setProgressBarMessage(cnt);
					++cnt;
					fileContent = new java.io.File(file.getAbsolutePath());
					mimeType = fileNameMap.getContentTypeFor("file://" + fileContent.getAbsolutePath());
					System.out.println("MIME::" + mimeType);
					body = new com.google.api.services.drive.model.File();
					body.setTitle(fileContent.getName());
					body.setDescription(fileDescription);
					body.setMimeType(mimeType);

					if (parentId != null && parentId.length() > 0) {
						body.setParents(Arrays.asList(new ParentReference().setId(parentId)));
					} else {
						System.out.println("Oppppsss!!! Parent not found");
					}
					FileContent mediaContent = new FileContent(mimeType, fileContent);
					Drive.Files.Insert insert = service.files().insert(body, mediaContent);
					MediaHttpUploader uploader = insert.getMediaHttpUploader();
					// 256 * 1024 = 262144 bytes per chunk, which is a multiple of the minimum
					// chunk size MediaHttpUploader accepts.
					uploader.setChunkSize(256 * 1024);

					uploader.setProgressListener(new FileUploadProgressListener(mActivity));
					com.google.api.services.drive.model.File file1 = insert.execute();
					// A file is recorded once its upload has finished, keyed by its local absolute
					// path in the same way as folders.
					parentFolderPathIdMap.put(fileContent.getAbsolutePath(), file1.getId());
					int size = parentFolderPathIdMap.size();
					System.out.println(" Map Lat Entry add: " + fileContent.getAbsolutePath() + "=>" + parentFolderPathIdMap.get(fileContent.getAbsolutePath()));
					System.out.println("Size of files : " + size + " Name: " + fileContent.getName() + " ID: " + file1.getId());

				}
			}
		}
		return parentFolderPathIdMap;
	}
}
