/*
 * Drives the administrator pages through the running webapp and checks both the rendered HTML and
 * the table rows each action leaves. Folder permissions are granted to a group, raised, used by
 * the regular user from FilesTest.joe(), then withdrawn. Groups, users and the logged-in account
 * each go through add, edit and delete. Each test logs in again whenever it switches user, because
 * WebTest keeps one cookie session per test, and it reads the tables directly through value() to
 * confirm what the pages report.
 */
package com.selranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import com.selranix.config.CommonConfig;

import org.junit.Test;

/** Jobs 15-18: folder permissions, groups, users and my account */
public class AdminTest extends WebTest {

	@Test
	public void folderPermissionsAreAddedEditedAndRemovedAndTheUserFollows() throws Exception {
		file("docs/a.txt", "hello");
		FilesTest.joe();
		login("admin", "admin");
		// Obj[] carries the selected object the way the listing's checkboxes would, and the page
		// is expected to offer group 1, staff, as an option.
		String page = post("Action", "FolderPermsPage", "Obj[]", "docs");
		assertTrue(page, page.contains("<title>Permissions</title>") && page.contains("<OPTION VALUE=\"1\">staff</OPTION>"));
		page = post("Action", "AddGroupToFolder", "FolderName", "docs", "GroupId", "1");
		// A group just added to a folder is expected to come up with level 20 preselected.
		assertTrue(page.contains("<title>Edit permissions</title>") && page.contains("value='20' checked"));
		page = post("Action", "SavePerms", "FolderName", "docs", "GroupId", "1", "Level", "40");
		assertTrue(page.contains(message("DB_UPDATED")) && page.contains("<TD>Append</TD>"));
		// A top-level folder's row is stored with path '/' and its own name in foldername, and the
		// saved level 40 is shown as Append.
		assertEquals("40", value("SELECT plevel FROM folderperms WHERE path = '/' AND foldername = 'docs'"));
		login("joe", "pw");
		// At level 40 the group's member gets the upload button in docs, while FilesTest shows it
		// hidden at level 20.
		assertTrue(get("Dir=docs").contains("go('UploadPage')"));
		login("admin", "admin");
		post("Action", "RemoveGroupFromFolder", "FolderName", "docs", "Obj[]", "1");
		// value() returns null when no row matches, so this proves the only permission row is
		// gone.
		assertNull(value("SELECT plevel FROM folderperms"));
		login("joe", "pw");
		// With no row left, docs drops out of the member's top listing.
		assertFalse(get("Dir=/").contains("docs"));
	}

	@Test
	public void groupsAreAddedEditedGivenMembersAndDeleted() throws Exception {
		FilesTest.joe();
		login("admin", "admin");
		assertTrue(post("Action", "GroupsPage").contains("<TD>staff</TD>"));
		assertTrue(post("Action", "AddGroupPage").contains("<title>Add group</title>"));
		// An empty Name is refused, and the form comes back with the description still filled in.
		String form = post("Action", "SaveGroup", "Name", "", "Description", "Sales team");
		assertTrue(form.contains("is required") && form.contains("value=\"Sales team\""));
		// Without an Id the save adds a group and opens its edit page; with an Id, as below, it
		// updates that same row.
		String page = post("Action", "SaveGroup", "Name", "sales", "Description", "Sales team");
		assertTrue(page.contains(message("ROWS_ADDED")) && page.contains("<title>Edit group</title>"));
		String id = value("SELECT id FROM groups WHERE name = 'sales'");
		assertTrue(post("Action", "SaveGroup", "Id", id, "Name", "sales2", "Description", "x").contains(message("DB_UPDATED")));
		page = post("Action", "AddUserToGroup", "Page", "editGroup", "Id", id, "adduser", "1");
		assertTrue(page, page.contains("<TD>joe</TD>"));
		assertEquals("1", value("SELECT user_id FROM usersingroup WHERE group_id = " + id));
		post("Action", "RemoveUserFromGroup", "Page", "editGroup", "Id", id, "Obj[]", "1");
		assertNull(value("SELECT user_id FROM usersingroup WHERE group_id = " + id));
		// A permission row for group 1 is added so that deleting the group can be seen to clear it
		// along with the group's memberships.
		FilesTest.perm("/", "docs", 20);
		assertTrue(post("Action", "DeleteGroupPage", "Id", "1").contains("staff - Staff"));
		assertTrue(post("Action", "DeleteGroup", "Obj[]", "1").contains(message("DB_UPDATED")));
		assertNull(value("SELECT name FROM groups WHERE id = 1"));
		assertNull(value("SELECT user_id FROM usersingroup"));
		assertNull(value("SELECT group_id FROM folderperms"));
	}

	@Test
	public void usersAreAddedEditedDisabledGroupedSentPasswordsAndDeleted() throws Exception {
		sql("INSERT INTO groups (id, name, description) VALUES (1, 'staff', 'Staff')");
		login("admin", "admin");
		assertTrue(post("Action", "AddUserPage").contains("<title>Add user</title>"));
		// An empty full name is refused before any row is written.
		assertTrue(post("Action", "SaveUser", "Page", "editUser", "LogName", "kim", "FullName", "", "EMail", "kim@localhost").contains("Full name is required"));
		String page = post("Action", "SaveUser", "Page", "editUser", "LogName", "kim", "FullName", "Kim Lee", "EMail", "kim@localhost");
		assertTrue(page, page.contains(message("ROWS_ADDED")) && page.contains("value=\"Kim Lee\""));
		String id = value("SELECT id FROM users WHERE logname = 'kim'");
		// New users are stored with status E; DisableUser sets D and EnableUser sets it back.
		assertEquals("E", value("SELECT status FROM users WHERE id = " + id));
		assertTrue(post("Action", "UsersPage").contains("<TD>kim</TD>"));
		assertTrue(post("Action", "SaveUser", "Id", id, "LogName", "kim", "FullName", "Kim Park", "EMail", "kim@localhost").contains("<TD>Kim Park</TD>"));
		post("Action", "DisableUser", "Page", "editUser", "Id", id);
		assertEquals("D", value("SELECT status FROM users WHERE id = " + id));
		post("Action", "EnableUser", "Page", "editUser", "Id", id);
		assertTrue(post("Action", "AddGroupToUser", "Page", "editUser", "Id", id, "addgroup", "1").contains("<TD>staff</TD>"));
		post("Action", "RemoveGroupFromUser", "Page", "editUser", "Id", id, "Obj[]", "1");
		assertNull(value("SELECT group_id FROM usersingroup"));
		post("Action", "SendPwd", "Page", "editUser", "Id", id);
		assertEquals(1, mail.getReceivedMessages().length);
		// (?s) lets the dots match across line breaks, so the whole mail body is replaced by the
		// digits that follow "Password: ".
		String password = ((String) mail.getReceivedMessages()[0].getContent()).replaceAll("(?s).*Password: (\\d+).*", "$1");
		assertTrue(login("kim", password).contains("Kim Park"));
		login("admin", "admin");
		assertTrue(post("Action", "RemovePwd", "Page", "editUser", "Id", id).contains("No password"));
		assertTrue(post("Action", "DeleteUserPage", "Obj[]", id).contains("kim - Kim Park"));
		post("Action", "DisableUser", "Page", "editUser", "Id", id);
		// After RemovePwd the user has no password, which LoginTest shows lets any password in.
		// The empty password is therefore refused here only because the user is disabled.
		assertTrue(login("kim", "").contains(message("DISABLED_USER")));
		login("admin", "admin");
		assertTrue(post("Action", "DeleteUser", "Obj[]", id).contains(message("ROWS_DELETED")));
		assertNull(value("SELECT id FROM users WHERE id = " + id));
	}

	@Test
	public void accountIsShownSavedAndItsPasswordChanged() throws Exception {
		FilesTest.joe();
		login("admin", "admin");
		String page = post("Action", "AccountPage");
		assertTrue(page.contains("<title>My account</title>") && page.contains("name=\"FullName\" value=\"Administrator\""));
		assertTrue(post("Action", "SaveAccount", "LogName", "admin", "EMail", "boss@localhost", "FullName", "Boss", "Notes", "n").contains(message("DB_UPDATED")));
		// The administrator is the user with id 0.
		assertEquals("Boss", value("SELECT fullname FROM users WHERE id = 0"));
		login("joe", "pw");
		page = post("Action", "AccountPage");
		// A regular user's account page shows the email but has no full name field.
		assertTrue(page.contains("name=\"EMail\" value=\"joe@localhost\"") && !page.contains("FullName"));
		assertTrue(post("Action", "ChangePwd", "Page", "account", "Password", "bad", "NewPwd1", "n", "NewPwd2", "n").contains(message("INVALID_USER_PWD")));
		assertTrue(post("Action", "ChangePwd", "Page", "account", "Password", "pw", "NewPwd1", "n1", "NewPwd2", "n2").contains(message("NO_PWD_MATCH")));
		assertTrue(post("Action", "ChangePwd", "Page", "account", "Password", "pw", "NewPwd1", "new", "NewPwd2", "new").contains(message("PWD_CHANGED")));
		// After the change the old password is refused and the new one logs in.
		assertTrue(login("joe", "pw").contains(message("INVALID_USER_PWD")));
		assertTrue(login("joe", "new").contains("Joe Staff"));
	}
}
