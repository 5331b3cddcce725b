/*
 * Serves the user-management pages and the logged-in user's own account page. Each public method
 * is an action that either fills named output items on the shared request for a page template, or
 * writes to the users and usersingroup tables and then hands off through refresh(), showPage() or
 * setExit(). State is passed through inherited fields: request (with its db, selectedObjects,
 * userid and message list), id, variant and adminTop. A user or group id arrives either as a plain
 * "Id" parameter or as encrypted entries in request.selectedObjects, which are decrypted before
 * each query. Most write actions skip the database change when demoBlock returns true.
 */
package com.selranix.actions;

import com.selranix.Database;
import com.selranix.User;
import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.sql.SQLException;
import java.util.Vector;

/***********************************
  Users page class
 
************************************/
public class UserAction extends GrouserAction
{
	/**************************************************************
	 * 	Show "My account" page
	 **************************************************************/	
	public void accountPage() throws Exception
	{
		// Loads the logged-in user's own row by request.userid and moves to its record before the
		// columns are copied into output items.
		Database db = request.db;
		String q = "SELECT * FROM users WHERE id = " + request.userid;
		db.query(q);
		db.nextRecord();
		
		request.setHtmlOuputItem("ID", db.f("id") );
		request.setHtmlOuputItem("LOGNAME", db.f("logname") );				
		request.setHtmlOuputItem("FULLNAME", db.f("fullname") );				
		request.setHtmlOuputItem("EMAIL", db.f("email") );
		request.setHtmlOuputItem("NOTES", db.f("notes") );
		
		// The variant picks which version of the account page is rendered: "admin" for admin
		// users, "regular" for everyone else.
		if ( request.isAdminUser() ){
			variant = "admin";
		}
		else{
			variant = "regular";
		}
	}

	/**************************************************************
	 * 	Show Users page
	 **************************************************************/
	public void usersPage() throws SQLException, Exception
	{
		// The rows HTML fills ROWS, and the inherited adminTop flag is set for this page.
		request.setHtmlOuputItem("ROWS", getUserRows(""));
		adminTop = true;
	}

	/**************************************************************
	 * 	Show edit User page
	 **************************************************************/
	public void editUserPage() throws Exception
	{
		adminTop = true;
		
		// Without an Id, the user comes from the selection through getUniqueObject; a null result
		// is turned into "" so that both null and empty end the method with nothing filled.
		if (id.length() == 0){
			id = getUniqueObject(request.selectedObjects);
			
			if (id == null)
				id = "";
			if (id.length() == 0)
				return;
		}

		String q = "SELECT * FROM users WHERE id = ?";
		Database db = request.db;
		db.query(q, id);
		
		// An id with no matching row posts NO_SUCH_USER and refreshes instead of rendering the
		// form.
		if (!db.nextRecord()){
			request.message("NO_SUCH_USER");
			refresh();
			return;
		}

		request.setHtmlOuputItem("ID", id);
		request.setHtmlOuputItem("LOGNAME", db.f("logname"));
		request.setHtmlOuputItem("FULLNAME", db.f("fullname"));
		request.setHtmlOuputItem("EMAIL", db.f("email"));
		request.setHtmlOuputItem("NOTES", db.f("notes"));

		String status = db.f("status");
		String psw = db.f("psw");
		request.setHtmlOuputItem("STATUS", status );
		// NO_PWD starts empty and is only filled for an enabled user whose psw is empty.
		request.setHtmlOuputItem("NO_PWD", "");

		request.setHtmlOuputItem("ROWS", getGroupRows(id));
		// The remove button is built from the ROWS HTML just set, so getGroupRows must run before
		// it.
		request.setHtmlOuputItem("REMOVE", getRemoveButton("group", request.getHtmlOuputItem("ROWS")));
		request.setHtmlOuputItem("SELECT", getAddSelect("group", "name", "user", id));
		request.setHtmlOuputItem("DELETE_BUTTON", getActionButton("DeleteUserPage", "l_delete"));

		// Only status "E" counts as enabled; any other value, including the "D" written by
		// disableUser, is shown as disabled with an Enable button and an empty password button.
		if (status.equals("E")){
			request.setHtmlOuputItem("STATUS", request.getLabelText("l_enabled") );
			request.setHtmlOuputItem("STATUS_BUTTON", getActionButton("DisableUser", "l_disable") );
			// PWD_BUTTON first gets the send-password action, and a stored password replaces it
			// with RemovePwd, so an enabled user sees exactly one of the two.
			request.setHtmlOuputItem("PWD_BUTTON", getActionButton("SendPwd", "l_send_pwd") );

			if (psw.length() == 0){
				request.setHtmlOuputItem("NO_PWD", request.getLabelText("l_no_pwd") );
			}
			else{
				request.setHtmlOuputItem("PWD_BUTTON", getActionButton("RemovePwd", "l_remove_pwd") );
			}
		}
		else{
			request.setHtmlOuputItem("STATUS", request.getLabelText("l_disabled") );
			request.setHtmlOuputItem("STATUS_BUTTON", getActionButton("EnableUser", "l_enable") );			
			request.setHtmlOuputItem("PWD_BUTTON", "" );			
		}

		setExit("users");
	}

	/**************************************************************
	 * 	Show "Add User" page
	 **************************************************************/
	public void addUserPage()
	{
		// Delegates with all fields empty to show a blank form.
		addUserPage( "", "", "", "");
	}


	/**************************************************************
	 * 	Show "Add User" page
	 **************************************************************/
	public void addUserPage(String logName, String fullName, String email, String notes)
	{
		// The prefilled overload lets saveUser show the entered values again after a failed
		// insert.
		request.setHtmlOuputItem("LOGNAME", logName);
		request.setHtmlOuputItem("FULLNAME", fullName);
		request.setHtmlOuputItem("EMAIL", email);
		request.setHtmlOuputItem("NOTES", notes);
		
		// Reuses the editUser template and swaps its title label for the add-user title.
		setPage("editUser");
		request.setLabelText("l_edituser_title", request.getLabelText("l_adduser_title"));
	}
	
	/**************************************************************
	 * 	Show "Delete User" page
	 **************************************************************/
	public void deleteUserPage() throws Exception
	{
		// A single Id parameter takes priority over the selection: its encrypted form replaces
		// slot 0 or is appended, so a selection [a, b] with Id c becomes [enc(c), b].
		id = request.getFilteredHttpParameter("Id", "");
		if (id.length() > 0)
		{
			// When demoBlock returns true, the page is refreshed without building the confirmation
			// list.
			if (demoBlock(id, "0")){
				refresh();
				return;
			}

			if (request.selectedObjects.size() > 0)
				request.selectedObjects.setElementAt(request.encrypt(id), 0);
			else
				request.selectedObjects.add(request.encrypt(id));
		}
		else if ( ! isFilledArray(request.selectedObjects) ){
			return;
		}

		String users_html = "";
		// Each entry is decrypted only for the lookup, while the hidden Obj[] field carries the
		// encrypted value unchanged; ids with no row are left out of the list.
		for (int i = 0; i < request.selectedObjects.size(); i++)
		{
			String encObj = (String) request.selectedObjects.elementAt(i);
			String q = "SELECT * FROM users WHERE id = ?";
			request.db.query(q, request.decrypt(encObj));
			if (request.db.nextRecord())
				users_html += request.db.f("logname") + " - " + request.db.f("fullname") + "<br>" +
					"<input type='hidden' name='Obj[]' value='" + encObj + "'>\n";
		}

		request.setHtmlOuputItem("USERS", users_html);
	}


	/**************************************************************
	 * No controls to save for this page
	 **************************************************************/	
	public void saveControls()
	{
	}

	/**************************************************************
	 * 	Save account information to the DB 
	 **************************************************************/	
	public void saveAccount()
	{
		// Requests flagged nopwd may not change account details.
		if (request.nopwd){
			request.message("NOT_AUTHORIZED");
			return;
		}
		
		// A missing required value adds a message, which the haveMessages check below picks up.
		String logName = getRequiredField("LogName", request.getLabelText("l_login_name"), "");
		String email = getRequiredField("EMail", request.getLabelText("l_email"), "@.");
		String notes = "";
		String fullName = "";
		
		// if admin user, add administrative information 
		if (request.isAdminUser())
		{
			// do not let edit admin information in demo mode.
			if ( request.isDemoMode() ) {
				// In demo mode, NOT_IN_DEMO is reported and fullName and notes stay empty.
				request.message("NOT_IN_DEMO");
			}
			else {
				fullName = getRequiredField("FullName", request.getLabelText("l_name"), "");
				notes = request.getFilteredHttpParameter("Notes", "\n");
			}
		}
		
		//on error go back 
		if (request.haveMessages())
		{
			refresh();
			return;
		}

		// save changes to DB. 
		String q = "UPDATE users SET ";
		q += " logname = '" + logName + "', ";
		q += " email = '" + email + "' ";
		// Full name and notes are only appended for admins, so a regular user's save leaves those
		// columns as they were.
		if (request.isAdminUser())
		{
			q += ", fullname = '" + fullName + "', ";
			q += " notes = '" + notes + "' ";
		}
		// The WHERE clause uses request.userid, so only the logged-in user's own row can change.
		q += " WHERE id = " + request.userid;
		
		try
		{
			request.db.update(q);
			request.message("DB_UPDATED");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			request.message("DB_ERROR");
		}
		
		// The next action is set to "Dir" whether the update succeeded or failed.
		request.action = "Dir";
	}

	/**************************************************************
	 * 	Save user to the DB 
	 **************************************************************/
	public void saveUser() throws Exception
	{
		String logName = getRequiredField("LogName", request.getLabelText("l_log_name"), "");
		String fullName = getRequiredField("FullName", request.getLabelText("l_full_name"), "");
		String email = getRequiredField("EMail", request.getLabelText("l_email"), "@.");
		String notes = request.getFilteredHttpParameter("Notes", "\n");
		id = request.getFilteredHttpParameter("Id", ""); 
		
		//on error go back 
		if (request.haveMessages())
		{
			// On validation errors the form is shown again: editUser when an Id was posted,
			// addUser otherwise.
			if (id.length() > 0)
				showPage("editUser");
			else
				showPage("addUser");
			return;
		}

		// A non-empty Id means an existing user is updated; an empty one means a new user is
		// inserted.
		if (id.length() > 0)
		{
			if (demoBlock(id, "0")){
				refresh();
				return;
			}
			
			String q = "UPDATE users SET ";
			q += " logname = '" + logName + "', ";
			q += " fullname = '" + fullName + "', ";
			q += " email = '" + email + "', ";
			q += " notes = '" + notes + "' ";
			q += " WHERE id = " + id; 
			
			try		{
				request.db.update(q);
				request.message("DB_UPDATED");
				// On success the users list is shown; on a database error the edit page is
				// refreshed with DB_ERROR.
				showPage("users");
			}
			catch(Exception e) {
				e.printStackTrace();
				request.message("DB_ERROR");
				refresh();
			}
		}
		else { // add user 
			String q = "";
			
			try		{
				// The new id comes from db.getId("users") and is written into the INSERT; if
				// anything in this block throws, the add form is shown again with the entered
				// values.
				id = "" + request.db.getId("users");
				q = "INSERT INTO users (id, logname, fullname, email, notes ) ";
				q += "VALUES (" + id + " ,'" +  
					logName + "','" +
					fullName + "','" +
					email + "','" +   
					notes + "' )";
				request.db.update(q);
				request.message("ROWS_ADDED");
			}
			catch(Exception e){				
				e.printStackTrace();
				addUserPage(logName, fullName, email, notes);
				return;
			}
			// After the insert, id is read back by logname so that refresh() opens the new user.
			q = "SELECT id FROM users WHERE logname = '" + logName + "'";
			request.db.query(q);
			request.db.nextRecord();
			id = request.db.f("id");
			refresh();
		}
	}

	/**************************************************************
	 * delete users from the DB 
	 **************************************************************/
	public void deleteUser()
	{
		// An Id parameter replaces the whole selection with one encrypted id, unlike
		// deleteUserPage, which only overwrites slot 0.
		id = request.getFilteredHttpParameter("Id", "");
		if (id.length() > 0){
			request.selectedObjects = new Vector<String>();
			request.selectedObjects.add(request.encrypt(id));
		}
		
		if ( ! isFilledArray(request.selectedObjects))
			return;
		
		boolean db_updated = false;
		Database db = request.db;

		for (int i = 0; i < request.selectedObjects.size(); i++)
		{
			String encObj = (String) request.selectedObjects.elementAt(i);
			id = request.decrypt(encObj);
			
			// Blocked ids are skipped, and the loop goes on with the rest.
			if (demoBlock(id, "0")) {
				continue;
			}
			
			// Memberships are removed before the user row. A failure at either step posts DB_ERROR
			// and stops the loop, leaving later users untouched. db_updated only records that at
			// least one users row was deleted.
			String q2 = "DELETE FROM usersingroup WHERE user_id = " + id;
			try {
				db.update(q2);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				request.message("DB_ERROR");
				break;
			}

			String q1 = "DELETE FROM users WHERE id = " + id; 
			try	{
				db.update(q1);
				db_updated = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				request.message("DB_ERROR");
				break;
			}
		}

		if (db_updated)
			request.message("ROWS_DELETED");

		showPage("users");
	}

	/**************************************************************
	 * Enable user action, change status DB
	 **************************************************************/
	public void enableUser() throws Exception
	{
		// Writes the "E" status that editUserPage treats as enabled.
		changeStatus("E");
	}

	/**************************************************************
	 * Disable user action, change status DB
	 **************************************************************/
	public void disableUser() throws Exception
	{
		changeStatus("D");
	}
	
	/**************************************************************
	 * change status in DB 
	 **************************************************************/
	public void changeStatus(String status) throws Exception
	{
		// Without an Id nothing is written, but the page is still refreshed.
		id = request.getFilteredHttpParameter("Id", "");

		if (id.length() > 0){
			if (!demoBlock(id, "0")) {
				String q = "UPDATE users SET status = '" + status + "' WHERE id = " + id;
				request.db.update(q);
			}
		}
		refresh();		
	}
	/**************************************************************
	 * add group to user action 
	 **************************************************************/
	public void addGroupToUser() throws Exception 
	{
		id = request.getFilteredHttpParameter("Id", "");

		String addgroup = request.getFilteredHttpParameter("addgroup", "");
		// Both the user Id and the addgroup id must be non-empty, and demoBlock is checked for
		// that user-group pair.
		if (id.length() > 0 && addgroup.length() > 0)
		{
			if (!demoBlock(id, addgroup)) {
				String q = "INSERT INTO usersingroup ( group_id, user_id ) ";
				q += "VALUES ( " + addgroup + ", " + id + ")";
				request.db.update(q);
			}
		}
		refresh();
	}
	
	/**************************************************************
	 * Remove group from user action
	 **************************************************************/
	public void removeGroupFromUser() throws Exception
	{
		// Id names the user, and each selected entry is an encrypted group id; every pair not
		// blocked by demoBlock has its membership row deleted.
		id = request.getFilteredHttpParameter("Id", "");
		
		if ( ! isFilledArray(request.selectedObjects))
			return;
		
		for (int i = 0; i < request.selectedObjects.size(); i++)
		{
			String encObj = (String) request.selectedObjects.elementAt(i);
			String group_id = request.decrypt(encObj);
			
			if (!demoBlock(id, group_id)) {
				String q = "DELETE FROM usersingroup ";
				q += "WHERE user_id = " + id + " AND group_id = " + group_id; 
				request.db.update(q);
			}
		}
		refresh();
	}
	
	/**************************************************************
	 * Send user password 
	 **************************************************************/
	public void sendPwd() throws Exception
	{
		id = request.getFilteredHttpParameter("Id", "");
		
		User u = new User(request);
		// setNewPassword returns the generated password; an empty result means nothing is mailed
		// and the page is just refreshed.
		String newPsw = u.setNewPassword(id);
		
		if (newPsw.length() > 0)
		{
			String q = "SELECT email FROM users WHERE id = " + id;
			Database db = request.db;
			db.query(q);
			db.nextRecord();
	
			// The notifier is given this request so it works with the same request context when it
			// sends the new password to the stored email.
			NotifyAction n = new NotifyAction();
			n.setRequest(request);
			n.sendNewPassword(db.f("email"), newPsw);
		}
		
		refresh();
	}

	/**************************************************************
	 * Remove user password 
	 **************************************************************/
	public void removePwd() throws Exception
	{
		id = request.getFilteredHttpParameter("Id", "");
		
		// Clearing psw to NULL is how editUserPage ends up offering the send-password button again
		// for an enabled user.
		if (!demoBlock(id, "0")) {
			String q = "UPDATE users SET psw = NULL WHERE id = " + id;
			request.db.update(q);
		}
		
		refresh();		
	}

	/**************************************************************
	 * Change password for current user
	 **************************************************************/
	public void changePwd()throws Exception
	{
		if (request.nopwd){
			request.message("NOT_AUTHORIZED");
			return;
		}
		
		// The demo check uses the current user's own id with 0 as the second argument.
		if (demoBlock(request.userid.intValue(), 0)){
			refresh();
			return;
		}
		
		String password = request.getFilteredHttpParameter("Password", "", false); 
		String newPwd1 = request.getFilteredHttpParameter("NewPwd1", "", false);
		String newPwd2 = request.getFilteredHttpParameter("NewPwd2", "", false);
		
		String q = "SELECT psw from users WHERE id = " + request.userid;
		Database db = request.db;
		// A null query result ends the action with no message and no refresh.
		if (db.query(q) == null)
			return;
		
		if (!db.nextRecord()){
			request.message("INVALID_USER_PWD");
			refresh();
			return;
		}
		
		// The stored psw is compared with the md5 of MD5_PREFIX followed by the entered current
		// password; the new password is stored in the same form, so the next check matches it.
		if (!db.f("psw").equals( Utils.md5(CommonConfig.MD5_PREFIX + password)) ){
			request.message("INVALID_USER_PWD");
			refresh();
			return;	
		}
		
		// The two new-password fields must be equal, otherwise NO_PWD_MATCH is posted and nothing
		// is written.
		if (!newPwd1.equals(newPwd2)) {
			request.message("NO_PWD_MATCH");
			refresh();
			return;	
		}

		String md5key = Utils.md5(CommonConfig.MD5_PREFIX + newPwd1);
		String q1 = "UPDATE users SET psw = '" + md5key + "' WHERE id = " + request.userid;

		try	{
			db.update(q1);
			request.message("PWD_CHANGED");
		}
		catch(Exception e) {
			e.printStackTrace();
			request.message("DB_ERROR");
		}
	}
}
