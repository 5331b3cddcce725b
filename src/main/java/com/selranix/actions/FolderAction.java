/*
 * Builds the pages and handles the form actions for per-folder group permissions, and creates
 * folders. folderPermsPage resolves the target folder from the request, lists the groups already
 * granted on it by joining folderperms to groups, and offers the remaining groups in a select.
 * addGroupToFolder inserts a read-level row and then shows the edit page through the shared
 * takeGroupId and groupId fields, and savePerms writes the posted Level back. Folder rows are
 * matched with getFolderFilter and getFolderValues, so the filter text and its bound values must
 * come from the same folder name. demoBlockFolder gates each permission change.
 */
package com.selranix.actions;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.util.Arrays;
import java.util.Vector;

public class FolderAction extends Action {

	/**
	 * Set by addGroupToFolder so that the following editPermsPage keeps groupId as already set
	 * instead of reading it from the selected objects.
	 */
	boolean takeGroupId=false;
	String groupId="";
	 
	/**
	 * If the folder name is empty, it is taken from the path when nothing is selected, otherwise
	 * from the single selected object. The page stops if there is no such object or the name is
	 * not a directory.
	 */
	public void folderPermsPage() throws Exception{
		if(request.folderName.length()==0){
		    if(request.selectedObjects==null && request.path.length()>0){
		        request.folderName = request.path;
		    }else{
		        request.folderName=""; 
		        String tmp = super.getUniqueObject(request.selectedObjects);
		        if(tmp==null)return;
		        request.folderName = tmp;
		    }
		}
		if(!super.verifyIsDir(request.folderName))return;
		folderTop = true;
		String r="";
		String sql="";
		if(request.folderName.length() > 0){
			String ff = getFolderFilter(request.folderName);
			// Each row's checkbox carries the group id, so the Remove and Edit buttons act on the
			// checked groups.
			sql = "SELECT * FROM groups, folderperms WHERE "
					+ ff+"\tAND folderperms.group_id = groups.id";
			request.db.query(sql, getFolderValues(request.folderName));
			
			while(request.db.nextRecord()){
				r = r + "<TR ALIGN=\"center\">";
				String id = request.db.f("id");
				r = r + "<TD><input type='checkbox' name='Obj[]' value='"+id+"'></TD>";
				r = r + "<TD>"+request.db.f("name")+"</TD>";
				r = r + "<TD>"+request.db.f("description")+"</TD>";
				r = r + "<TD>"+getPermDesc(request.db.getInt("plevel"))+"</TD>";
				r = r + "</TR>\n";
			}
		}
		request.setHtmlOuputItem("ROWS", r);
		// The Remove and Edit buttons appear only when at least one group has permissions on the
		// folder.
		if(r.length()>0){
			request.setHtmlOuputItem("REMOVE",request.getLabelText("l_with_selected")+"<br>"+
					"<INPUT TYPE='button' CLASS='button' NAME='RemoveGroupFromFolder' value='"+
					request.getLabelText("l_remove")+"' onClick=\"go('RemoveGroupFromFolder');\">"+
					"<INPUT TYPE='button' CLASS='button' NAME='EditPermsPage' value='"+
					request.getLabelText("l_edit")+"' onClick=\"go('EditPermsPage');\">");
		}
		String s = "";
		// Collects the ids already granted so the select offers only groups without a folderperms
		// row for this folder; e.g. granted groups 3 and 7 give NOT IN (0,3,7).
		sql = "SELECT DISTINCT group_id FROM folderperms  WHERE "+
				getFolderFilter(request.folderName);
		request.db.query(sql, getFolderValues(request.folderName));
		// "0" keeps the NOT IN list non-empty
		String groups="0";
		while(request.db.nextRecord()){
		    groups+=","+request.db.f("group_id");
		}
		sql = "";
		int len=groups.length();
		if(len>0)
		    sql=" WHERE id NOT IN (" + groups + ")";
		sql =  "SELECT * FROM groups "+sql;
		request.db.query(sql);
		while(request.db.nextRecord()){
		    s += "<OPTION VALUE=\"" + request.db.f("id") + "\">";
		    s += request.db.f("name");
		    s += "</OPTION>\n";
		}
		
		// With no remaining group, the select and the Add button are left out and SELECT is set to
		// empty.
		if(s.length() > 0){
		    s="<SELECT NAME=GroupId CLASS='select'>\n"+s+"</SELECT>\n";
		    String name = "AddGroupToFolder";
		    s += "<INPUT TYPE='button' CLASS='button' NAME='"+name+
		    "' value='"+request.getLabelText("l_add")+
		    "' onClick=\"go('"+name+"');\" >";
		}
		
		request.setHtmlOuputItem("SELECT", s);
		request.setHtmlOuputItem("FOLDERNAME", request.folderName);
	    }
	
	
	/**
	 * Shows the level choice for one group on the folder. groupId comes from the single selected
	 * object unless addGroupToFolder has just set it.
	 */
	public void editPermsPage() throws Exception{
		if(!takeGroupId){
			String tmp = getUniqueObject(request.selectedObjects);
			if(tmp==null)return;
			groupId = tmp;
		}
		
		if(demoBlockFolder(groupId, request.folderName)){
			refresh();
			return;
		}
		
		String q = "SELECT plevel, groups.* FROM folderperms, groups ";
		q += " WHERE groups.id = group_id ";
		q += " AND " + getFolderFilter(request.folderName);
		q += " AND group_id = ?";
		request.db.query( q, getFolderValues(request.folderName, groupId));
		// Only the first matching row is read, for the group's name, description and current
		// plevel.
		request.db.nextRecord();
		request.setHtmlOuputItem("FOLDERNAME",request.folderName);
		request.setHtmlOuputItem("GROUPID", groupId);
		request.setHtmlOuputItem("GROUPDESC",
				request.db.f("name") + " " + request.db.f("description"));

		request.setHtmlOuputItem("ROWS",
				getPermRows(request.db.getInt("plevel")));
		
		// Exit returns to the folder permissions page.
		setExit("FolderPerms");
		folderTop = true;
	}
	
	/**
	 * Builds one radio row for each key of PERM_BUTTONS_LIST in list order, checks the row whose
	 * level equals the given level, and shows beside it the labels of the functions that level
	 * grants.
	 */
	private String getPermRows(int level) {
		String r = "";
		for (int j = 0; j < CommonConfig.PERM_BUTTONS_LIST.length; j++) {
			String key = CommonConfig.PERM_BUTTONS_LIST[j];
			String[] funcArray = (String[]) CommonConfig.PERM_BUTTONS.get(key);
			int i = new Integer(key).intValue();
			// Stops at the first key at or above PL_SYSADMIN, so that key and any listed after it
			// cannot be chosen here.
			if(i>=CommonConfig.PL_SYSADMIN){ // protected
				break;
			}
			String checked = "";
			if (i == level) {
				checked = "checked";
			} else {
				checked = "";
			}
			String funcs="<table cellpadding=6 ><tr>";
			for(int h=0; h<funcArray.length; h++){
			    String fname=funcArray[h];
			    // Turns a function name into its title label key. A name containing Page has it
			    // replaced, e.g. FolderPermsPage becomes FolderPerms_title, and other names get
			    // _title appended. The key is then lowercased and given an l_ prefix, giving
			    // l_folderperms_title.
			    String replaced = Utils.replaceAll(fname, "Page", "_title");
			    if(fname.equals(replaced))
					fname+="_title";
			    else
			    	fname=replaced;
			    
			    fname = request.getLabelText("l_"+fname.toLowerCase());
			    funcs += "<td  class='permrow'>"+fname+"</td>";
			}
			funcs +="</tr></table>\n";
			r = r + "<TR ALIGN=\"center\">";
			r = r + "<TD><input type='radio' name='Level' value='" + i + "' "
					+ checked + "></TD>";
			r = r + "<TD>" + getPermDesc(i) + "</TD>";
			r = r + "<TD>" + funcs + "</TD>";
			
			r = r + "</TR>\n";
		}
		return r;
	}
	
	public void newFolderPage(){
	    folderTop=true;
	}
	
	/**
	 * Requires a name, filters it, and creates the directory under the current path. It then calls
	 * inheritPerms and opens the new folder's permission page only if the folder's level for this
	 * user is at least PL_ADMIN.
	 */
	public void newFolder() throws Exception{
	    String newFolderName = getRequiredField("NewFolderName", request.getLabelText("l_folder_name"),"");
		if (request.haveMessages()) {
			refresh();
			return;
		}
		
		newFolderName = filenameFilter(newFolderName);
		boolean success=false;
		try{
			// A false result and an exception both report CANT_NEWFOLDER, and only the exception
			// adds its text.
			success = Utils.getFile(request.getAbsolutePath(request.path,newFolderName)).mkdir();
		}catch (Exception e) {
			request.message("CANT_NEWFOLDER",newFolderName,e.getMessage());
			return;
		}
		
		if (!success) {
		    request.message("CANT_NEWFOLDER",newFolderName,"");
		    return;
		}
		inheritPerms(request.path, newFolderName);
		// At the root, the folder name has no leading slash.
		if(request.path.length() >0)
			request.folderName = request.path + "/" + newFolderName;
		else
			request.folderName = newFolderName;
		
		if(this.getFolderPL(request.folderName) >= CommonConfig.PL_ADMIN){
			showPage("folderPerms");
		}else{
			request.message("FOLDER_CREATED", request.folderName);
		}
	}
	
	public void addGroupToFolder() throws Exception{
		groupId = request.getFilteredHttpParameter( "GroupId", "");
		
		if(demoBlockFolder(groupId, request.folderName)){
			refresh();
			return;
		}

		// New grants start at PL_READ. The three placeholders take the values getFolderValues
		// builds from the folder name and group id, for path, foldername and group_id.
		String q = "INSERT INTO folderperms ( path, foldername, group_id, plevel ) ";
		q += "VALUES (?";
		q += ", ?";
		q += ", ?";
		q += ", " + CommonConfig.PL_READ + ")";
		
		request.db.update(q, getFolderValues(request.folderName, groupId));
		// Lets editPerms use this groupId rather than requiring a selected object.
		takeGroupId=true;
		showPage("editPerms");
	}
	
	public void removeGroupFromFolder() throws Exception{
		if(!isFilledArray(request.selectedObjects))return;
		String ids="";
		// The bound values start with the folder filter's values. Each unblocked id then adds one
		// value and one ? in the IN list, so the value order follows the query text.
		Vector values=new Vector(Arrays.asList(getFolderValues(request.folderName)));
		for(int i=0; i<request.selectedObjects.size(); i++){
			String id = (String)request.selectedObjects.elementAt(i);
			if(!demoBlockFolder(id, request.folderName)){
				if(ids.length() >0) ids += ",";
				ids += "?";
				values.add(id);
			}
		}

		// If every selected group is blocked, nothing is deleted and the page is just redrawn.
		if(ids.length()>0){
			String q = "DELETE FROM folderperms ";
			q += "WHERE " + getFolderFilter(request.folderName);
			q += " AND group_id IN (" + ids  + ")";
			request.db.update(q, values.toArray());
		}
		setPage("folderPerms");
		folderPermsPage();
	}
	
	public void savePerms(){
		groupId = request.getFilteredHttpParameter( "GroupId", "");
		String level = request.getFilteredHttpParameter("Level", "");

		if(!demoBlockFolder(groupId, request.folderName)){
			String q = "UPDATE folderperms SET ";
			q += " plevel = ?";
			q += " WHERE " + getFolderFilter(request.folderName);
			q += " AND group_id = ?";
			try{
				// After the new level, binds the encoded parent path and the base name the folder
				// filter expects, then the group id. An empty or non-numeric Level throws here and
				// is reported as DB_ERROR.
				request.db.update( q, new Integer(level), Utils.encodePath(dirname(request.folderName)),
						Utils.basename(request.folderName), groupId);
				request.message("DB_UPDATED","");
			}catch (Exception e) {
			    e.printStackTrace();
			    request.message("DB_ERROR");
			}
		}
		showPage("folderPerms");
	}
	
	protected String getPermDesc(int level){
	    return request.getLabelText("PERM_NAMES_"+level);
	}
	
	/**
	 * A writable folder is never blocked; otherwise demoBlock decides from the numeric group id. A
	 * non-numeric id throws NumberFormatException.
	 */
	protected boolean demoBlockFolder(String id, String fn){
	    if(Utils.isWritable(request.getAbsolutePath(fn,"")))return false;
	    return demoBlock(new Integer(id).intValue(), 0);
	}	
	
	}
