/*
 * Checks the entry points that need no prior setup: the install page, logging in and out, refusal
 * of bad or disabled logins, password recovery by mail, the folder listing, and settings loaded at
 * startup. Each test starts from the freshly installed tables and empty base folder that
 * WebTest.setUp leaves, with the administrator at id 0 logging in as admin/admin.
 */
package com.selranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** Jobs 1-5 and 19: install page, log in, log out, forgotten password, folder listing, settings */
public class LoginTest extends WebTest {

	@Test
	public void installPageTestsInstallsAndDropsTheTables() throws Exception {
		assertTrue(install("test").contains("Database connection tested successfully: MySQL"));
		assertTrue(install("drop").contains("Database tables successfully removed"));
		// Dropping a second time finds no tables, so the page reports an error.
		assertTrue(install("drop").contains("Error: "));
		String page = install("install");
		assertTrue(page, page.contains("Database tables successfully installed"));
		assertEquals("admin", value("SELECT logname FROM users WHERE id = 0"));
	}

	@Test
	public void adminLogsInAndOut() throws Exception {
		// A request without a login gets NO_SESSION.
		assertTrue(get("").contains(message("NO_SESSION")));
		String page = login("admin", "admin");
		assertTrue(page.contains("Administrator"));
		assertTrue(page.contains("Evaluation version"));
		assertTrue(page.contains("go('UsersPage')"));
		page = post("Action", "Logout");
		assertTrue(page.contains(message("LOGGED_OUT")));
		assertTrue(get("").contains(message("NO_SESSION")));
	}

	@Test
	public void loginIsRefusedForAWrongPasswordAndADisabledUser() throws Exception {
		assertTrue(login("admin", "wrong").contains(message("INVALID_USER_PWD")));
		// An unknown user gets the same message as a wrong password.
		assertTrue(login("nobody", "admin").contains(message("INVALID_USER_PWD")));
		sql("INSERT INTO users (id, logname, fullname, email, psw, status) VALUES (1, 'joe', 'Joe', 'joe@localhost', '"
				+ Utils.md5(CommonConfig.MD5_PREFIX + "pw") + "', 'D')");
		assertTrue(login("joe", "pw").contains(message("DISABLED_USER")));
	}

	@Test
	public void userWithNoPasswordLogsInWithAnyAndCannotChangeIt() throws Exception {
		sql("INSERT INTO users (id, logname, fullname, email) VALUES (1, 'ann', 'Ann Free', 'ann@localhost')");
		// A user whose psw is NULL gets in with an empty password but cannot set one, and the
		// column stays NULL.
		assertTrue(login("ann", "").contains("Ann Free"));
		assertTrue(post("Action", "ChangePwd", "Password", "", "NewPwd1", "x", "NewPwd2", "x").contains(message("NOT_AUTHORIZED")));
		assertEquals(null, value("SELECT psw FROM users WHERE id = 1"));
	}

	@Test
	public void forgottenPasswordIsStoredAndMailed() throws Exception {
		assertTrue(post("Action", "HelpPage").contains("name=\"EMail\""));
		String old = value("SELECT psw FROM users WHERE id = 0");
		String page = post("Action", "ForgotPwd", "EMail", "admin@localhost");
		assertTrue(page, page.contains(message("MESSAGE_SENT")));
		// ForgotPwd replaces the stored hash and mails the new password as plain digits.
		assertNotEquals(old, value("SELECT psw FROM users WHERE id = 0"));
		MimeMessage[] sent = mail.getReceivedMessages();
		assertEquals(1, sent.length);
		String body = (String) sent[0].getContent();
		String password = body.replaceAll("(?s).*Password: (\\d+).*", "$1");
		assertTrue(login("admin", password).contains("Administrator"));
		assertTrue(post("Action", "ForgotPwd", "EMail", "nobody@localhost").contains(message("NO_SUCH_USER")));
		// An unknown address sends nothing, so the count stays at 1.
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	public void listingShowsTheTopFoldersThenAFoldersFilesAndRefusesAnInvalidOne() throws Exception {
		file("docs/a.txt", "hello");
		file("docs/sub/b.txt", "b");
		file("other/c.txt", "c");
		login("admin", "admin");
		String top = get("");
		assertTrue(top.contains("?Dir=docs'") && top.contains("?Dir=other'"));
		// The top listing shows folders only, and a folder shows its own files and subfolders but
		// not their contents.
		assertFalse(top.contains("a.txt"));
		String docs = get("Dir=docs");
		assertTrue(docs.contains("?File=docs/a.txt") && docs.contains("?Dir=docs/sub"));
		assertFalse(docs.contains("b.txt"));
		assertTrue(get("Dir=nowhere").contains(message("INVALID_FOLDER")));
		assertTrue(post("Action", "Refresh", "Path", "docs").contains("?File=docs/a.txt"));
		assertTrue(post("Action", "Exit", "Path", "docs/sub").contains("?File=docs/sub/b.txt"));
	}

	@Test
	public void settingsComeFromWebXmlAndRequestsAreLogged() throws Exception {
		// BASE_DIR lies under the temporary folder that WebTest.start puts in selranix.test.dir.
		assertTrue(CommonConfig.BASE_DIR.startsWith(System.getProperty("selranix.test.dir")));
		// 1K is the limit that FilesTest's upload test is built around.
		assertEquals("1K", CommonConfig.MAX_FILE_SIZE);
		file("docs/private/p.txt", "p");
		file("docs/._hidden", "h");
		file("docs/public.txt", "p");
		login("admin", "admin");
		String docs = get("Dir=docs");
		// Neither the private folder nor a ._ file is listed.
		assertTrue(docs.contains("public.txt") && !docs.contains("private") && !docs.contains("_hidden"));
		assertTrue(servletLog.toString().contains("\"Login\""));
		// Language and skin are switched by query parameters while the session stays logged in.
		assertTrue(get("Lang=english&Skin=medal").contains("Administrator"));
		assertTrue(post("Action", "Refresh", "Page", "braces").contains(".empty {}"));
	}
}
