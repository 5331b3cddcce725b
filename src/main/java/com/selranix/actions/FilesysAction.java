package com.selranix.actions;

import com.selranix.FolderList;
import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.File;

import org.apache.commons.fileupload.FileItem;

/** Class that controls the file system actions: upload, replace, copy, move, rename and delete.

    @see Action
 */
public class FilesysAction extends Action {

	/**
	 * Shows the form to upload a file into the current folder.
	 */
	public void uploadPage() {
		// Rendering of the upload form is left to the page; this action only sets the view flag.
		folderTop = true;
	}

	/**
	 * Stores the uploaded file in the current folder; an existing name is refused.
	 */
	public void upload() throws Exception {
		store(false);
	}

	/**
	 * Stores the uploaded file in the current folder, overwriting one of the same name.
	 */
	public void replace() throws Exception {
		store(true);
	}

	/**
	 * Shows the objects to copy and the folders they can be copied to.
	 */
	public void copyPage() throws Exception {
		if (!isFilledArray(request.selectedObjects)) return;
		folderTop = true;
		request.setHtmlOuputItem("OBJECTS", getObjects(request.selectedObjects));
		request.setHtmlOuputItem("FOLDERS", new FolderList(request).getFolderList("", request.selectedObjects));
	}

	/**
	 * Copies the selected files and folders to the chosen folder.
	 */
	public void copy() throws Exception {
		transfer(false);
	}

	/**
	 * Shows the objects to move and the folders they can be moved to.
	 */
	public void movePage() throws Exception {
		copyPage();
	}

	/**
	 * Moves the selected files and folders to the chosen folder.
	 */
	public void move() throws Exception {
		transfer(true);
	}

	/**
	 * Shows the form to give the selected object a new name.
	 */
	public void renamePage() {
		String obj = getUniqueObject(request.selectedObjects);
		if (obj == null) return;
		folderTop = true;
		request.setHtmlOuputItem("OBJECTS", getObjects(request.selectedObjects));
		request.setHtmlOuputItem("NEWNAME", Utils.basename(obj));
	}

	/**
	 * Renames the selected object within its folder.
	 */
	public void rename() throws Exception {
		String obj = getUniqueObject(request.selectedObjects);
		if (obj == null || !verifyExists(obj) || !verifyPermissions(obj, CommonConfig.PL_CHANGE)) return;
		String name = getRequiredField("NewName", request.getLabelText("l_new_name"), "");
		if (request.haveMessages()) {
			refresh();
			return;
		}
		name = filenameFilter(name);
		// The new name stays in the object's current folder. Only the name changes.
		String target = join(dirname(obj), name);
		if (file(target).exists()) {
			finish("FILE_EXISTS", name);
			return;
		}
		if (!moveObject(obj, target)) return;
		request.message("RENAMED", name);
	}

	/**
	 * Asks to confirm the deletion of the selected objects.
	 */
	public void deletePage() {
		if (!isFilledArray(request.selectedObjects)) return;
		folderTop = true;
		request.setHtmlOuputItem("OBJECTS", getObjects(request.selectedObjects));
	}

	/**
	 * Deletes the selected files and whole folders, with their notes and permissions.
	 */
	public void delete() throws Exception {
		if (!isFilledArray(request.selectedObjects)) return;
		for (int i = 0; i < request.selectedObjects.size(); i++) {
			String obj = request.decrypt((String) request.selectedObjects.elementAt(i));
			// The loop stops at the first object that fails. Deletions made before it remain.
			if (!verifyExists(obj) || !verifyPermissions(obj, CommonConfig.PL_CHANGE)) return;
			File f = file(obj);
			boolean deleted;
			if (f.isDirectory()) {
				deleted = Utils.deleteDirectory(f);
				if (deleted) {
					// This removes the row naming the folder, plus every row whose path is the
					// folder or lies below it.
					request.db.update("DELETE FROM folderperms WHERE " + getFolderFilter(obj) + " OR path = ? OR LEFT(path, ?) = ?",
							getFolderValues(obj, obj, obj.length() + 1, obj + "/"));
				}
			} else {
				deleted = f.delete();
			}
			if (!deleted) {
				finish("CANT_DELETE", obj);
				return;
			}
			// The result is ignored, because most objects have no notes file.
			file(getNotesPath(obj)).delete();
		}
		request.message("DELETED");
	}

	private void store(boolean replace) throws Exception {
		FileItem data = request.uploadedData;
		String name = filenameFilter(Utils.basename(request.uploadedFileName == null ? "" : request.uploadedFileName));
		// No data, an empty name and a zero-byte upload all give the same EMPTY_UPLOAD message,
		// and nothing is written.
		if (data == null || name.length() == 0 || data.getSize() == 0) {
			finish("EMPTY_UPLOAD");
			return;
		}
		File target = Utils.getFile(request.getAbsolutePath(request.path, name));
		if (target.exists() && !replace) {
			finish("FILE_EXISTS", name);
			return;
		}
		File baseDir = Utils.getFile(CommonConfig.BASE_DIR);
		// The limit is read from the settings on every upload. With "1K", a 1025-byte file is
		// refused.
		if (data.getSize() > bytes(CommonConfig.MAX_FILE_SIZE)) {
			finish("FILE_TOO_BIG", name, CommonConfig.MAX_FILE_SIZE);
			return;
		}
		// The current length of the file being replaced is subtracted, so it is not counted twice.
		// It is 0 when the target does not exist. Example: usage 900, old file 100, upload 300
		// gives 1100 against the quota.
		if (usage(baseDir) - target.length() + data.getSize() > bytes(CommonConfig.MAX_DISK_USAGE)) {
			finish("DISK_QUOTA_EXCEEDED", CommonConfig.MAX_DISK_USAGE);
			return;
		}
		// The check is on the space left after the write, not before it.
		if (baseDir.getUsableSpace() - data.getSize() < bytes(CommonConfig.MIN_FREE_SPACE)) {
			finish("DISK_FULL", name);
			return;
		}
		data.write(target);
		request.message(replace ? "FILE_REPLACED" : "FILE_UPLOADED", name);
	}

	private void finish(String msg, String p1, String p2) {
		request.message(msg, p1, p2);
		refresh();
	}

	/** Copies or moves every selected object to the folder chosen as Destination */
	private void transfer(boolean move) throws Exception {
		if (!isFilledArray(request.selectedObjects)) return;
		String dest = request.getFilteredHttpParameter("Destination", "");
		// "HOME FOLDER" is the label of the base folder in the destination list. It maps to "" so
		// join() gives the bare name.
		if (dest.equals("HOME FOLDER")) dest = "";
		if (!verifyIsDir(dest) || !isAuthorized(dest, CommonConfig.PL_APPEND)) return;
		for (int i = 0; i < request.selectedObjects.size(); i++) {
			String obj = request.decrypt((String) request.selectedObjects.elementAt(i));
			// The loop stops at the first object that fails. Objects handled before it stay copied
			// or moved.
			if (!verifyExists(obj)) return;
			if (move && !verifyPermissions(obj, CommonConfig.PL_CHANGE)) return;
			String target = join(dest, Utils.basename(obj));
			File from = file(obj);
			File to = file(target);
			if (to.exists()) {
				finish("FILE_EXISTS", target);
				return;
			}
			if (move) {
				if (!moveObject(obj, target)) return;
				continue;
			}
			if (from.isDirectory()) {
				// The trailing "/" on both sides refuses copying a folder into itself or below
				// itself, while still allowing "docs" into "docs2". Example: "docs" to
				// "docs/sub/docs" is refused.
				if ((target + "/").startsWith(obj + "/") || !Utils.copyDirectory(from, to)) {
					finish("CANT_COPY", obj);
					return;
				}
				// The copied folder gets permission rows from the destination, not the source's
				// rows.
				inheritPerms(dest, Utils.basename(obj));
			} else {
				Utils.copyFile(from, to);
			}
			File notes = file(getNotesPath(obj));
			// Notes are copied only when the object has a notes file.
			if (notes.isFile()) Utils.copyFile(notes, file(getNotesPath(target)));
		}
		request.message(move ? "MOVED" : "COPIED", dest.length() > 0 ? dest : "HOME FOLDER");
	}

	/** Moves an object with its notes; a folder's permission rows, and those below it, follow it */
	private boolean moveObject(String obj, String target) throws Exception {
		File from = file(obj);
		// This is read before the move, because afterwards the old path no longer exists.
		boolean folder = from.isDirectory();
		if (!Utils.moveFile(from, file(target))) {
			finish("CANT_MOVE", obj);
			return false;
		}
		// The result is ignored, so an object without notes still counts as moved.
		Utils.moveFile(file(getNotesPath(obj)), file(getNotesPath(target)));
		if (folder) {
			// the new path and name, then the old ones that the filter takes
			request.db.update("UPDATE folderperms SET path = ?, foldername = ? WHERE " + getFolderFilter(obj),
					getFolderValues(target, getFolderValues(obj)));
			// This rewrites the path of every row at or below the folder. SQL SUBSTRING is
			// 1-based. Example: with obj "docs/sub" and target "archive/sub", "docs/sub/x" becomes
			// "archive/sub/x". LEFT(path, 9) = "docs/sub/" keeps "docs/subway" out.
			request.db.update("UPDATE folderperms SET path = CONCAT(?, SUBSTRING(path, ?)) WHERE path = ? OR LEFT(path, ?) = ?",
					target, obj.length() + 1, obj, obj.length() + 1, obj + "/");
		}
		return true;
	}

	/** The file or folder at a path below the base folder */
	private File file(String path) {
		return Utils.getFile(request.getAbsolutePath(path, ""));
	}

	private static String join(String folder, String name) {
		// An empty folder means the base folder. Example: join("", "a") is "a" and join("docs",
		// "a") is "docs/a".
		return folder.length() > 0 ? folder + "/" + name : name;
	}

	/** A size as written in the settings: a number of bytes, or of K, M or G */
	private static long bytes(String size) {
		// Example: " 2m " gives 2 * 1048576 = 2097152. A value that is not a number throws
		// NumberFormatException.
		String s = size.trim().toUpperCase();
		long unit = 1;
		if (s.endsWith("K")) unit = 1024L;
		else if (s.endsWith("M")) unit = 1024L * 1024;
		else if (s.endsWith("G")) unit = 1024L * 1024 * 1024;
		if (unit > 1) s = s.substring(0, s.length() - 1).trim();
		return Long.parseLong(s) * unit;
	}

	/** The bytes of every file under f */
	private static long usage(File f) {
		// A path that does not exist has length 0.
		if (!f.isDirectory()) return f.length();
		long total = 0;
		File[] files = f.listFiles();
		for (int i = 0; i < files.length; i++)
			total += usage(files[i]);
		return total;
	}
}
