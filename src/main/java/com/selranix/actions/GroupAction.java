/*
 * Handles group administration: listing groups, adding and editing one, deleting one or many, and
 * adding or removing member users. The inherited id field carries the current group between steps,
 * so saveGroup and addUserToGroup set it from the posted Id before the edit page is shown or
 * refreshed. name and description keep rejected input for the redrawn add form. Selected objects
 * hold encrypted ids that are decrypted before each query, and demoBlock is checked before changes
 * to an existing group or its members.
 */
package com.selranix.actions;

import com.selranix.Database;

import java.sql.ResultSet;
import java.util.Vector;

public class GroupAction extends GrouserAction {
	/**
	 * Kept so a failed save redraws the add form with what the user typed.
	 */
	protected String name = "";
	protected String description = "";

	public void groupsPage() throws Exception {
		request.setHtmlOuputItem( "ROWS", getGroupRows(""));
		adminTop = true;
	}

	/**
	 * Uses id when it is already set, otherwise the single selected object. If the group no longer
	 * exists, the list page is shown instead.
	 */
	public void editGroupPage() throws Exception {
		if (id.length() == 0) {
			id = getUniqueObject(request.selectedObjects);
			if (id == null) {
				id = "";
				return;
			}
		}
		String q = "SELECT * FROM groups WHERE id = ?";
		
		Database db1 = request.db;
		ResultSet resultSet = db1.query(q, id);
		
		if (!resultSet.next()) {
			showPage("groups");
			return;
		}
		request.setHtmlOuputItem( "ID", id);
		request.setHtmlOuputItem( "NAME", resultSet.getString("name"));
		request.setHtmlOuputItem( "DESCRIPTION", resultSet.getString("description"));
		// The delete button is left out when the request's action is AddGroupPage.
		if(!request.action.equals("AddGroupPage"))
			request.setHtmlOuputItem( "DELETE_BUTTON", getActionButton("DeleteGroupPage", "l_delete"));
		request.setHtmlOuputItem( "ROWS", getUserRows(id));
		request.setHtmlOuputItem( "REMOVE", getRemoveButton("user",request.getHtmlOuputItem("ROWS")));
		request.setHtmlOuputItem( "SELECT", getAddSelect("user", "fullname", "group", id));
		setExit("groups");
	}
	
	public void addGroupPage() {
		request.setHtmlOuputItem( "ID", "");
		request.setHtmlOuputItem( "NAME", name);
		request.setHtmlOuputItem( "DESCRIPTION", description);
		request.setHtmlOuputItem( "ROWS", "");
		request.setHtmlOuputItem( "REMOVE", "");
		request.setHtmlOuputItem( "SELECT", "");
		setPage("editGroup");
		setExit("groups");
		request.setLabelText("l_editgroup_title", request.getLabelText("l_addgroup_title"));
	}

	public void deleteGroupPage() throws Exception {
		id = request.getFilteredHttpParameter( "Id", "");
		// An explicit Id, encrypted like the others, replaces or becomes the first selected
		// object, so the loop below handles both sources the same way.
		if (id.length() > 0) {
			if (request.selectedObjects.size() > 0)
				request.selectedObjects.setElementAt(request.encrypt(id), 0);
			else
				request.selectedObjects.add(request.encrypt(id));
			if(demoBlock(id, "0")){
				refresh();
				return;
			}
		} else if (!isFilledArray(request.selectedObjects)) {
			return;
		}
		String groupshtml = "";
		
		// Each group found adds its name and a hidden Obj[] field with the still-encrypted id, for
		// the confirmation form.
		for (int i = 0; i < request.selectedObjects.size(); i++) {
			String encObj = (String) request.selectedObjects.elementAt(i);
			String q1 = "SELECT * FROM groups WHERE id = ?";
			request.db.query( q1, request.decrypt(encObj));
			if (request.db.nextRecord()) {
				groupshtml += request.db.f("name") + " - "
						+ request.db.f("description") + "<br>";
				groupshtml += "<input type='hidden' name='Obj[]' value='"
						+ encObj + "'>\n";
			} else {
				showPage("groups");
			}
		}
		request.setHtmlOuputItem("GROUPS", groupshtml);
		setExit("groups");
	}
	
	public void saveGroup() {
		id = request.getFilteredHttpParameter("Id", "");
		name = getRequiredField("Name", request.getLabelText("l_group_name"), "");
		description = request.getFilteredHttpParameter( "Description", "");
		
		if (request.haveMessages()) {
			addGroupPage();
			return;
		}
		
		// A non-empty Id updates that group; an empty one inserts a new group.
		if (id.length() > 0) {
			if(demoBlock(id, "0")){
				refresh();
				return;
			}
			String q = "UPDATE groups SET ";
			q += " name = ?,";
			q += " description = ?";
			q += " WHERE id = ?";
			try{
				request.db.update(q, name, description, id);
				request.message("DB_UPDATED");
				showPage("groups");
			}catch(Exception e){
				e.printStackTrace();
				request.message("DB_ERROR");
			    showPage("editGroup");
			}
		} else {
			try{
				// The new id comes from the database id generator and is written into the SQL
				// text. id keeps it so the editGroup page then shows the new group.
				id =  ""+request.db.getId("groups");
				String q="";
				q+= "INSERT INTO groups (id, name, description ) VALUES ( " + id + ", ?, ? )";
				
				request.db.update(q, name, description);
				request.message("ROWS_ADDED");
				showPage("editGroup");
			}catch(Exception e){
				e.printStackTrace();
				addGroupPage();
			}
			
		}
	}
	
	public void deleteGroup() {
		id = request.getFilteredHttpParameter("Id", "");
		if (id.length() > 0) {
			// A single Id replaces the whole selection.
			request.selectedObjects = new Vector<String>();
			request.selectedObjects.add(request.encrypt(id));
		} else if (!isFilledArray(request.selectedObjects)) {
			return;
		}
		boolean dbUpdated=false;
		for (int i = 0; i < request.selectedObjects.size(); i++) {
			String encObj = (String) request.selectedObjects.elementAt(i);
			id=request.decrypt(encObj);
			if(demoBlock(id, "0")){
				continue;
			}
			// Deletes memberships, then the group, then its folder permissions. A failure at any
			// step stops the loop with DB_ERROR, and DB_UPDATED is reported only if some group got
			// all three deletes.
			String q1 = "DELETE FROM usersingroup WHERE group_id ="+id;
			try{
				request.db.update(q1);
			}catch(Exception e){
				e.printStackTrace();
				request.message("DB_ERROR");
				break;
			}
			String q2 = "DELETE FROM groups WHERE id = "+id;
			try{
				request.db.update(q2);
			}catch(Exception e){
				e.printStackTrace();
				request.message("DB_ERROR");
				break;
			}
			String q3 = "DELETE FROM folderperms WHERE group_id ="+id;
			try{
				request.db.update(q3);
				dbUpdated=true;
			}catch(Exception e){
				e.printStackTrace();
				request.message("DB_ERROR");
				break;
			}
			
		}
		if(dbUpdated)
			request.message("DB_UPDATED","");
		showPage("groups");
		
	}
	
	public void addUserToGroup() throws Exception {
		id = request.getFilteredHttpParameter( "Id", "");
		String adduser = request.getFilteredHttpParameter( "adduser", "");
		// Here demoBlock is given the group id and the user id.
		if(!demoBlock(id, adduser)){		
			String q = "INSERT INTO usersingroup ( group_id, user_id ) VALUES ( ";
			q += "?, ? )";
			request.db.update( q, id, adduser);
		}
		refresh();
	}

	public void removeUserFromGroup() {
		id = request.getFilteredHttpParameter("Id", "");
		if (!isFilledArray(request.selectedObjects))return;
		for (int i = 0; i < request.selectedObjects.size(); i++) {
			String encObj = (String) request.selectedObjects.elementAt(i);
			String userId = request.decrypt(encObj);
			// Blocked pairs are skipped; a database failure stops the remaining deletes without a
			// message.
			if(demoBlock(id, userId))continue;
			String q = "DELETE FROM usersingroup WHERE group_id = ? AND user_id = ?";
			
			try{
				request.db.update( q, id, userId);
			}catch (Exception e) {
			   e.printStackTrace();
			   break;
			}
			
		}
		refresh();
	}
}
