/*
 * Runs each folder and file action against real folders under CommonConfig.BASE_DIR and the
 * folderperms table, checking pages, file contents and rows afterward. The static helpers build
 * fixtures shared with AdminTest: a regular user in group 1, permission rows for that group, and a
 * tree whose folders carry rows at two depths and whose file has a notes file beside it. perms()
 * reduces the table to one sorted string, so each move, rename, copy or delete is checked against
 * the whole set of rows it leaves.
 */
package com.selranix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** Jobs 5-14: the folder and file jobs, as the administrator and as a regular user */
public class FilesTest extends WebTest {

	static boolean exists(String path) {
		return new File(CommonConfig.BASE_DIR + "/" + path).exists();
	}

	/** joe (password pw) in group 1, staff */
	static void joe() throws Exception {
		// The password is stored as the md5 of CommonConfig.MD5_PREFIX followed by the plain text,
		// so this user logs in with pw.
		sql("INSERT INTO users (id, logname, fullname, email, psw) VALUES (1, 'joe', 'Joe Staff', 'joe@localhost', '"
				+ Utils.md5(CommonConfig.MD5_PREFIX + "pw") + "')");
		sql("INSERT INTO groups (id, name, description) VALUES (1, 'staff', 'Staff')");
		sql("INSERT INTO usersingroup (group_id, user_id) VALUES (1, 1)");
		// The users and groups counters are set to 1, the ids inserted by hand above.
		sql("INSERT INTO counters (id, iValue) VALUES ('users', 1), ('groups', 1)");
	}

	static void perm(String path, String folder, int level) throws Exception {
		// The row is always for group 1. Top-level folders use path '/', and deeper ones use the
		// parent's relative path, such as 'docs'.
		sql("INSERT INTO folderperms (path, foldername, group_id, plevel) VALUES ('" + path + "', '" + folder + "', 1, " + level + ")");
	}

	static String perms() throws Exception {
		// Rows come out as path|foldername, joined by commas and ordered by path then name, for
		// example '/|docs,docs|sub'. With no rows GROUP_CONCAT yields NULL, so value() returns
		// null.
		return value("SELECT GROUP_CONCAT(CONCAT(path, '|', foldername) ORDER BY path, foldername) FROM folderperms");
	}

	/** docs/a.txt with notes, docs/sub/deep/c.txt with permission rows for sub and deep; logged in as admin */
	void tree() throws Exception {
		file("docs/a.txt", "hello");
		// A file's notes live beside it under the ._notes_ prefix, and the move, copy, rename and
		// delete tests follow that file.
		file("docs/._notes_a.txt", "note");
		file("docs/sub/deep/c.txt", "c");
		joe();
		// Two depths of rows, (docs, sub) and (docs/sub, deep), let the tests see both the
		// folder's own row and the rows below it.
		perm("docs", "sub", 60);
		perm("docs/sub", "deep", 20);
		login("admin", "admin");
	}

	@Test
	public void downloadByLinkAndBySelection() throws Exception {
		file("docs/a.txt", "hello");
		login("admin", "admin");
		assertEquals("hello", get("File=docs/a.txt"));
		// last keeps the whole response, so the header of the File= download can be checked.
		assertEquals("attachment; filename=\"a.txt\"", last.headers().firstValue("Content-Disposition").get());
		assertEquals("hello", post("Action", "Download", "Path", "docs", "Obj[]", "docs/a.txt"));
		assertTrue(post("Action", "Download", "Obj[]", "docs").contains(message("NEED_A_FILE")));
	}

	@Test
	public void notesOfAFileAndAFolderAreEditedSavedAndDeleted() throws Exception {
		file("docs/a.txt", "hello");
		login("admin", "admin");
		for (String obj : new String[] { "docs/a.txt", "docs" }) {
			assertTrue(post("Action", "EditNotesPage", "Path", "docs", "Obj[]", obj).contains("name=\"Notes\""));
			String page = post("Action", "SaveNotes", "Path", "docs", "Obj[]", obj, "Notes", "Read me\r\nfirst");
			// Line breaks in notes are kept and shown with a <BR/> added.
			assertTrue(page.contains(message("NOTES_UPDATED")) && page.contains("<i>Read me\r\n<BR/>first</i>"));
			assertTrue(post("Action", "EditNotesPage", "Path", "docs", "Obj[]", obj).contains(">Read me\r\nfirst</textarea>"));
			assertTrue(post("Action", "DeleteNotes", "Path", "docs", "Obj[]", obj).contains(message("NOTES_DELETED")));
			assertFalse(get("Dir=docs").contains("Read me"));
		}
	}

	@Test
	public void newFolderInheritsTheParentsPermissions() throws Exception {
		file("docs/a.txt", "hello");
		joe();
		perm("/", "docs", 60);
		login("admin", "admin");
		assertTrue(post("Action", "NewFolderPage", "Path", "docs").contains("name=\"NewFolderName\""));
		assertTrue(post("Action", "NewFolder", "Path", "docs", "Page", "newFolder", "NewFolderName", "").contains("is required"));
		String page = post("Action", "NewFolder", "Path", "docs", "NewFolderName", "reports");
		assertTrue(new File(CommonConfig.BASE_DIR + "/docs/reports").isDirectory());
		assertTrue(page, page.contains("staff"));
		// The new folder's row copies the parent's level 60 and takes 'docs' as its path.
		assertEquals("60", value("SELECT plevel FROM folderperms WHERE path = 'docs' AND foldername = 'reports' AND group_id = 1"));
	}

	@Test
	public void noticeIsMailedToTheGroupsMembers() throws Exception {
		file("docs/a.txt", "hello");
		joe();
		perm("/", "docs", 20);
		login("admin", "admin");
		String page = post("Action", "NotifyPage", "Path", "docs", "Obj[]", "docs/a.txt");
		assertTrue(page.contains("name=\"Groups[]\" value='1'"));
		// With no Groups[] chosen the notice is refused with NEED_ONE_OBJECT, and the later count
		// of one mail shows nothing was sent here.
		assertTrue(post("Action", "Notify", "Path", "docs", "Obj[]", "docs/a.txt", "MSGNOTES", "x").contains(message("NEED_ONE_OBJECT")));
		page = post("Action", "Notify", "Path", "docs", "Obj[]", "docs/a.txt", "Groups[]", "1", "MSGNOTES", "Please read");
		assertTrue(page, page.contains(message("MESSAGE_SENT")));
		MimeMessage[] sent = mail.getReceivedMessages();
		assertEquals(1, sent.length);
		// The recipient may come as "Name <address>", and the regex keeps only the address.
		assertEquals("joe@localhost", sent[0].getAllRecipients()[0].toString().replaceAll(".*<(.*)>", "$1"));
		assertEquals("SelraNix notice: docs/a.txt", sent[0].getSubject());
		String body = (String) sent[0].getContent();
		assertTrue(body, body.contains("Administrator sends you a notice of docs/a.txt for staff.") && body.contains("Please read"));
	}

	@Test
	public void uploadRefusesAnExistingNameThatReplaceOverwritesAndAFileTooLarge() throws Exception {
		new File(CommonConfig.BASE_DIR + "/docs").mkdirs();
		login("admin", "admin");
		assertTrue(post("Action", "UploadPage", "Path", "docs").contains("type=\"file\""));
		// The file name arrives with a backslash path, and only up.txt is expected to be kept
		// after FilesysAction.store runs it through Utils.basename and filenameFilter.
		String page = post("Action", "Upload", "Path", "docs", "upload:C:\\Users\\me\\up.txt", "first".getBytes());
		assertTrue(page, page.contains("up.txt was uploaded"));
		assertEquals("first", read("docs/up.txt"));
		page = post("Action", "Upload", "Path", "docs", "Page", "upload", "upload:up.txt", "second".getBytes());
		// Without replace, store refuses the existing name and shows the form again.
		assertTrue(page.contains("up.txt already exists") && page.contains("type=\"file\""));
		assertEquals("first", read("docs/up.txt"));
		assertTrue(post("Action", "Replace", "Path", "docs", "upload:up.txt", "second".getBytes()).contains("up.txt was replaced"));
		assertEquals("second", read("docs/up.txt"));
		// With MAX_FILE_SIZE at 1K, bytes() gives 1024, so 1025 bytes fail the FILE_TOO_BIG check.
		// A zero-length upload stops earlier, at EMPTY_UPLOAD.
		assertTrue(post("Action", "Upload", "Path", "docs", "upload:big.txt", new byte[1025]).contains("big.txt is larger than 1K"));
		assertTrue(post("Action", "Upload", "Path", "docs", "upload:empty.txt", new byte[0]).contains(message("EMPTY_UPLOAD")));
		assertFalse(exists("docs/big.txt") || exists("docs/empty.txt"));
	}

	@Test
	public void copyTakesNotesAndGivesACopiedFolderItsDestinationsPermissions() throws Exception {
		file("docs/a.txt", "hello");
		file("docs/._notes_a.txt", "note");
		file("docs/sub/b.txt", "b");
		new File(CommonConfig.BASE_DIR + "/archive").mkdirs();
		joe();
		perm("/", "archive", 40);
		perm("docs", "sub", 60);
		login("admin", "admin");
		String page = post("Action", "CopyPage", "Path", "docs", "Obj[]", "docs/a.txt", "Obj[]", "docs/sub");
		// The destination list is expected to hold just HOME FOLDER and archive, separated by a
		// carriage return.
		assertTrue(page, page.contains("<option>HOME FOLDER</option>\r<option>archive</option>"));
		page = post("Action", "Copy", "Path", "docs", "Obj[]", "docs/a.txt", "Obj[]", "docs/sub", "Destination", "archive");
		assertTrue(page, page.contains("Copied to archive"));
		assertEquals("hello", read("docs/a.txt"));
		assertEquals("note", read("archive/._notes_a.txt"));
		assertEquals("b", read("archive/sub/b.txt"));
		// The copied folder gets a new row (archive, sub) from inheritPerms, while the source row
		// (docs, sub) stays. Sorted by path, '/' comes before 'archive' and 'docs'.
		assertEquals("/|archive,archive|sub,docs|sub", perms());
		// The copy's level is archive's 40, not the 60 of the folder it came from.
		assertEquals("40", value("SELECT plevel FROM folderperms WHERE path = 'archive'"));
		// For copy, the FILE_EXISTS message names the full target, archive/a.txt, whereas rename
		// names only the new name.
		assertTrue(post("Action", "Copy", "Path", "docs", "Page", "copy", "Obj[]", "docs/a.txt", "Destination", "archive").contains("archive/a.txt already exists"));
	}

	@Test
	public void copyPageListsTheCurrentBranchBelowTheDepthAndPassesABrokenLink() throws Exception {
		file("a/b/c/f.txt", "f");
		file("a/b/x/g.txt", "g");
		// A symbolic link whose target does not exist sits at the top, and the copy page must
		// still be built around it.
		Files.createSymbolicLink(new File(CommonConfig.BASE_DIR + "/gone").toPath(), new File(CommonConfig.BASE_DIR + "/nowhere").toPath());
		login("admin", "admin");
		String page = post("Action", "CopyPage", "Path", "a/b/c", "Obj[]", "a/b/c/f.txt");
		assertTrue(page, page.contains("<option>a/b/x</option>"));
	}

	@Test
	public void moveTakesNotesAndAFoldersPermissionsWithTheRowsBelowIt() throws Exception {
		tree();
		new File(CommonConfig.BASE_DIR + "/archive").mkdirs();
		perm("/", "docs", 60);
		assertTrue(post("Action", "MovePage", "Path", "docs", "Obj[]", "docs/sub").contains("<option>archive"));
		String page = post("Action", "Move", "Path", "docs", "Obj[]", "docs/a.txt", "Obj[]", "docs/sub", "Destination", "archive");
		assertTrue(page, page.contains("Moved to archive"));
		assertFalse(exists("docs/a.txt") || exists("docs/._notes_a.txt") || exists("docs/sub"));
		assertEquals("note", read("archive/._notes_a.txt"));
		assertEquals("c", read("archive/sub/deep/c.txt"));
		// moveObject first rewrites the folder's own row to (archive, sub), then the rows under
		// it. With obj 'docs/sub' of length 8, SUBSTRING(path, 9) turns 'docs/sub' into an empty
		// string, so CONCAT gives 'archive/sub'. The '/' row for docs is untouched.
		assertEquals("/|docs,archive|sub,archive/sub|deep", perms());
	}

	@Test
	public void renameKeepsTheFolderAndTakesNotesAndPermissions() throws Exception {
		tree();
		assertTrue(post("Action", "RenamePage", "Path", "docs", "Obj[]", "docs/a.txt").contains("value=\"a.txt\""));
		assertTrue(post("Action", "Rename", "Path", "docs", "Obj[]", "docs/a.txt", "NewName", "b.txt").contains("Renamed to b.txt"));
		assertEquals("note", read("docs/._notes_b.txt"));
		assertTrue(post("Action", "Rename", "Path", "docs", "Obj[]", "docs/sub", "NewName", "old").contains("Renamed to old"));
		assertEquals("c", read("docs/old/deep/c.txt"));
		// The rename moves docs/sub to docs/old, so the same two updates turn the rows into (docs,
		// old) and (docs/old, deep).
		assertEquals("docs|old,docs/old|deep", perms());
		// docs/old already exists as a folder, so renaming b.txt to old is refused.
		assertTrue(post("Action", "Rename", "Path", "docs", "Page", "rename", "Obj[]", "docs/b.txt", "NewName", "old").contains("old already exists"));
	}

	@Test
	public void deleteConfirmsThenRemovesFilesAndFoldersWithNotesAndPermissions() throws Exception {
		tree();
		file("docs/keep.txt", "k");
		perm("/", "docs", 60);
		String page = post("Action", "DeletePage", "Path", "docs", "Obj[]", "docs/a.txt", "Obj[]", "docs/sub");
		assertTrue(page.contains("name=\"Obj[]\" value=\"docs/sub\"") && exists("docs/sub"));
		page = post("Action", "Delete", "Path", "docs", "Obj[]", "docs/a.txt", "Obj[]", "docs/sub");
		assertTrue(page.contains(message("DELETED")));
		assertFalse(exists("docs/a.txt") || exists("docs/._notes_a.txt") || exists("docs/sub"));
		assertTrue(exists("docs/keep.txt"));
		// The delete query removes the rows for docs/sub and everything whose path starts with
		// docs/sub/, leaving only the row for docs.
		assertEquals("/|docs", perms());
	}

	@Test
	public void regularUserSeesHisGroupsFoldersAndIsRefusedAboveHisLevel() throws Exception {
		file("docs/a.txt", "hello");
		file("docs/inner/x.txt", "x");
		file("secret/s.txt", "s");
		file("public/p.txt", "p");
		joe();
		perm("/", "docs", 20);
		perm("/", "public", 40);
		login("joe", "pw");
		String top = get("Dir=/");
		assertTrue(top.contains("?Dir=docs'") && top.contains("?Dir=public'"));
		assertFalse(top.contains("secret"));
		String docs = get("Dir=docs");
		// docs/inner has no permission row, so the member sees the files in docs but not that
		// folder.
		assertTrue(docs.contains("?File=docs/a.txt") && !docs.contains("inner"));
		// Level 20 on docs gives no upload button, whereas level 40 on public, below, lets the
		// upload through.
		assertFalse(docs.contains("go('UploadPage')"));
		assertEquals("hello", get("File=docs/a.txt"));
		assertTrue(get("File=secret/s.txt").contains(message("NOT_AUTHORIZED")));
		assertTrue(post("Action", "Upload", "Path", "docs", "upload:u.txt", "u".getBytes()).contains(message("NOT_AUTHORIZED")));
		assertTrue(post("Action", "Delete", "Path", "docs", "Obj[]", "docs/a.txt").contains(message("NOT_AUTHORIZED")));
		assertTrue(exists("docs/a.txt") && !exists("docs/u.txt"));
		assertTrue(post("Action", "Upload", "Path", "public", "upload:u.txt", "u".getBytes()).contains("u.txt was uploaded"));
		// Even at level 40 the copy page in public is refused.
		assertTrue(post("Action", "CopyPage", "Path", "public", "Obj[]", "public/u.txt").contains(message("NOT_AUTHORIZED")));
	}
}
