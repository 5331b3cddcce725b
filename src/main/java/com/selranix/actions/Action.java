package com.selranix.actions;

import com.selranix.Database;
import com.selranix.SelraNix;
import com.selranix.SelraNixObject;
import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Action methods (public, no-argument methods named like the action with a lowercase first letter)
 * are looked up by name and invoked by execute() when the corresponding action is requested.
 *
 */

public class Action extends SelraNixObject {
	/**
	 * Counts execute() calls on this instance and is never reset here, so only three dispatches
	 * are allowed per instance.
	 */
	int recursionCount=0;
	/**
	 * Name of the last action execute() dispatched; requesting it again makes execute() fall back
	 * to Dir instead.
	 */
	String lastAction="";
	String variant="";
	boolean quitOnError;
	
	public String exit=""; // Exit page
	/**
	 * Empty constructor
	 */
	public Action() {
		adminTop=folderTop=false;
                lastAction="";
		this.setQuitOnError(false);
	}
	/**
	 * Constructor with request
	 * @param r SelraNix request
	 */
	public Action(SelraNix r) {
		super(r);
		adminTop=folderTop=false;
                lastAction="";

		this.setQuitOnError(false);
	}
	boolean adminTop, folderTop; // Admin/Folder features at top?
	/**
	 * Set the setQuitOnError property
	 * @param p value for property
	 */
	public void setQuitOnError(boolean p) {
		this.quitOnError=p;
	}
	/**
	 * Get the setQuitOnError property
	 * @return True we should quit on error
	 */
	public boolean getQuitOnError() {
		return this.quitOnError;
	}
	//
	/**
	 * Show the admin features at top of screen?
	 * Default: false
	 * @return True in case we want to show admin results at top
	 */  
	public boolean getShowAdminTop() {
		return adminTop;
	}
	//
	/**
	 * Show the folder admin features at top of screen?
	 * Default: false
	 * @return True in case we want to show folder admin results at top
	 */  
	public boolean getShowFolderTop() {
		return folderTop;
	}
	
	//
	//
	/** 
	 * List the contents of the current folder/dir
	 */
	public void dir() {}
	
	
	/** Execute the action
	 *
	 * @return False if we run into an error situation or no method was run
	 */
	public boolean execute() {
		Method m;
		String javaMethod, func;
                func=request.action;
		// Checked before incrementing: calls with counts 0, 1 and 2 proceed, and the fourth call
		// reports RECURSION_ERROR.
		if(recursionCount>2) {
			request.message("RECURSION_ERROR", func);
			return(false); // We ran into severe problem, quit
		}
		recursionCount++;
		
		// This only points the request at Dir and returns false; something must call execute()
		// again for Dir to run.
		if(lastAction.equals(func)) { // We are trying to run the same again, fallback to Dir
			setAction("Dir");
			return(false);
		}
		
		// The recursion count has already been incremented for this call.
		if(func.equals("LoginPage")) { // Login page needs no further action, do not fall back to Dir
			return(true);
		}
		
		// Example: "MkDir" becomes mkDir. An empty action throws here, outside the try below.
		javaMethod=func.substring(0,1).toLowerCase()+func.substring(1); // Get java method name
		try {
			// The comparison ignores case, so "Notify" and "NOTIFY" are also redirected to
			// executeNotify.
			if(javaMethod.equalsIgnoreCase("notify")) { // Avoid finding Object.notify()
				javaMethod="executeNotify";
			}
			// Only public methods, inherited ones included, are found. A missing name throws
			// NoSuchMethodException, which the catch turns into false.
			m = this.getClass().getMethod(javaMethod, null);
			if(m==null) {
				return(false);
			} else { // Method Found
				// Recorded before invoking, so an action that re-runs its own name through
				// execute() falls back to Dir.
				lastAction=func;
				// An exception thrown by the action arrives wrapped in InvocationTargetException
				// and also ends in false.
				m.invoke(this, null);
			}
		} catch (Exception x) {
			x.printStackTrace();
			System.err.println("Execution of "+javaMethod+"+failed : "+x.getMessage());
			return(false);
		}
		return(true);
	}
	
	/** Bypass authorization methods? This should be overrided by child action classes
	 * 
	 * @return true if we should bypass authentication
	 */
	public boolean freeAccess() {
		return(false);
	}
	 /** Set the page we are showing.
	 * @param page display page name
	 */
	public void setPage(String page) {
		request.page=page;
	}
	
	public void setExit(String page) { // Exit page
		exit=page;
	}
	
	/**
	 * Find inner template file
	 * @param page Page (filename)
	 * @param suffix Suffix appended to page's name
	 * @return Filename
	 */
	public String getInnerTemplate(String page, String suffix) {
		// An explicit suffix wins over variant. Example: page "edit", suffix "" and variant "big"
		// give com/selranix/html/edit-big.html.
		if (suffix.length()>0) {
			suffix="-"+suffix;
		} else if (variant.length()>0) {
			suffix="-"+variant;
		}
		return "com/selranix/html/"+page+suffix+".html";
	}
	/** Set the action
	 *   Set action, from which the function with the same name is eventually executed
     *   (the first letter is converted to lowercase). An empty action reuses the current one.
     *   An action ending in "Page" also sets the page.
	 */
	public void setAction(String action) {
                // An empty action keeps request.action; the page is still recomputed from it
                // below.
                if(action.length()>0) {
                        request.action=action;
                } else { // Reuse old action
                        action=request.action;
                }
		int la=action.length();
		// The page is cleared for every action that does not end in "Page".
		request.page="";
		// In case the action ends with xxxPage, set xxx as page (basic display thingy)
		if(la>4 && action.substring(la-4).equals("Page")) {
			request.page=action.substring(0,la-4);
		}
	}
	/**
	 * Set the page we want to display
	 * @param page Page name
	 */
	public void showPage(String page) {
		setPage(page);
		setAction(page+"Page");
		// Dispatches to page+"Page" with a lowercase first letter, e.g. "Upload" runs
		// uploadPage(); "Login" returns true without dispatching.
		execute();
	}
	/** Refresh
	 * 
	 */
	public void refresh() {
		// With quitOnError set, the Page parameter is ignored and control returns to Dir.
		if(getQuitOnError()) {
			setAction("Dir");
			return;
		}
		String page=request.getFilteredHttpParameter("Page","");
		// A missing or empty Page parameter sends the user back to Dir.
		if(page.length()>0) {
			showPage(page);
		} else { // Otherwise go back to Dir
			setAction("Dir");
		}
	}
	/**
	 * Output appropriate messages and do a refresh
	 * @param msg Translation value key for error message
	 */
	public void finish(String msg){finish(msg,"");}
	/**
	 * Output appropriate messages and do a refresh
	 * @param msg Translation value key for error message
	 * @param msg2 Additional message key
	 */
	public void finish(String msg, String msg2) {
		request.message(msg, msg2);
		refresh();
	}
	/**
	 * Do we have messages?
	 * @return true If we have message
	 */
	public boolean haveMessages() {
		return(request.messages.length()>0);
	}
	/**
	 * Output's selected objects to HTML source and returns it as a string
	 * @return HTML code with listing of the selected objects
	 */
	public String getObjects(Vector objs) {
		String obj,object,imgsrc;
		String html="";
		for (int i=0; i<objs.size(); i++) {

			// Entries are encrypted paths. The decrypted form gives the name and icon, while the
			// hidden field carries the encrypted form unchanged.
			obj=request.decrypt((String)objs.elementAt(i));
			String hidden="<input type=\"hidden\" name=\"Obj[]\" value=\""+objs.elementAt(i)+"\">\n";
			object=Utils.getFile(obj).getName();
			imgsrc="";
			// The icon test resolves the path under BASE_DIR, while the displayed name uses only
			// the last component.
			if(Utils.getFile(CommonConfig.BASE_DIR+"/"+obj).isDirectory()) {
				imgsrc=request.images+"/folder.png";
			} else {
				imgsrc=request.images+"/file.png";
			}
			String reps[][]={{"imgsrc",imgsrc},{"hidden",hidden},{"object",object},{"images",request.images}};
			html+=request.getHtmlPortion("OBJLIST_CELL",reps);
		}
		// An empty vector yields "" rather than an empty list wrapper.
		if (html.length() > 0) {
			html=request.getHtmlPortion("OBJLIST_BEGIN")+html+request.getHtmlPortion("OBJLIST_END");
		}
		return(html);
	}
	/** Filter the filename - filter illegal and uncompatible characters
	 *  of the given file/folder name and return the filtered name
	 * @param fn Filename to be sanitized
	 * @return Filtered filename
	 */
	public String filenameFilter(String fn) {
		// Only "/", "\" and ".." are replaced, in this order; all other characters pass through.
		fn = Utils.replaceAll(fn, "/", CommonConfig.ILLEGAL_REPLACE_CHAR);
		fn = Utils.replaceAll(fn, "\\", CommonConfig.ILLEGAL_REPLACE_CHAR);
		fn = Utils.replaceAll(fn, "..", CommonConfig.ILLEGAL_REPLACE_CHAR);
		return(fn);
	}
	//
	/**
	 * Get notes path
	 * @return filepath
	 * */
	public String getNotesPath(String filePath) {
		// When Utils.dirname returns ".", the prefix becomes "" and the result starts with "/".
		return(dirname(filePath)+"/"+"._notes_"+Utils.basename(filePath));
	}
	/** Read notes of the given file
	 *
	 * @param filePath
	 * @return Notes
	 */
	public String readNotes(String filePath) {
		String notes="";
		// Get base path
		String fn=request.getAbsolutePath(this.getNotesPath(filePath),"");
		File f=Utils.getFile(fn);
		// A missing notes file gives "". A read failure is printed and also gives "".
		if(f.exists()) {
			try {
				FileInputStream fr=new FileInputStream(f);
				byte [] b=new byte[fr.available()];
				fr.read(b);
				fr.close();
				notes=new String(b,"UTF-8");
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return(notes);
	}
	/**
     * Build the HTML button for the given action
     * @param action Action to run
     * @param label Label key
     * @return HTML of the button
     */
	public String getActionButton(String action, String label) {
		// Example: action "Delete" with an empty label uses key "l_Delete"; if that key has no
		// text, the key itself is shown.
		if(label.length()==0) { // Default
			label="l_"+action;
		}
		String value=request.getLabelText(label);
		if(value.length()==0) { // As last resort use key (better than empty or null)
			value=label;
		}
		return("<input TYPE='button' CLASS='button' name='"+label+"' value='"+value+"' onClick=\"go('"+action+"');\">");
	}
	
	/** dirname() which returns an empty string instead of "."
	 *
	 * @param dir Directory
	 * @return utils.dirname
	 */
	public String dirname(String dir) { 
		String r=Utils.dirname(dir);
		// Only an exact "." is replaced; any other result passes through.
		if(r.equals(".")) r="";
		return(r);
	}
	/** getFolderFilter()
	 * -   return (only query-filter) for the given folder, with two placeholders
	 *     whose values getFolderValues gives
	 * - accepts only folder
	 */
	public String getFolderFilter(String folderpath) {
		// The text is the same for every folder. getFolderValues supplies the path and then the
		// name, in this order.
		return("( path=? AND foldername=?)");
	}
	/** The values of getFolderFilter's placeholders, path and name, followed by more */
	public Object[] getFolderValues(String folderpath, Object... more) {
		// Layout: [encoded parent path, folder name, ...more], matching the two placeholders of
		// getFolderFilter.
		Object[] values=new Object[2+more.length];
		values[0]=Utils.encodePath(dirname(folderpath));
		values[1]=Utils.basename(folderpath);
		System.arraycopy(more,0,values,2,more.length);
		return(values);
	}
	/** Gives the folder parent/name the permission rows of parent, as a new folder gets them */
	public void inheritPerms(String parent, String name) throws Exception {
		request.db.query("SELECT DISTINCT folderperms.group_id, plevel FROM folderperms WHERE "+getFolderFilter(parent), getFolderValues(parent));
		// The parent's rows stay open on request.db, so the inserts go through a separate
		// connection.
		Database db2 = new Database();
		try {
			while(request.db.nextRecord()) {
				String q2 = "INSERT INTO folderperms ( path, foldername, group_id, plevel ) ";
				q2 += "VALUES ( ?, ?, ";
				q2 += request.db.f("group_id");
				q2 += "," + request.db.f("plevel") + ")";
				// Rows are keyed by the encoded parent and name, the same values getFolderValues
				// gives for parent/name.
				db2.update( q2, Utils.encodePath(parent), name);
			}
		} finally {
			// Closed even when a query or insert throws; the exception still propagates.
			db2.disconnect();
		}
	}
	/** Get permission path
	 */
	public String getPermPath() {
		// Precedence: Dir uses the current dir, then a file's folder, then a folder name, and
		// otherwise the request path.
		if(request.action.equals("Dir")) {
			return(request.dir);
			} else if (request.file.length()>0) {
			return(dirname(request.file));
			} else if (request.folderName.length()>0) {
			return(request.folderName);
		}
		return(request.path);
	}	
	/**
	 * getFolderPL()
     *   -   get permission level
	 */
	 public int getFolderPL(String folderPath) {
		try {
			// Admins skip the database lookup entirely.
			if (request.isAdminUser()) {
				return CommonConfig.PL_SYSADMIN;
			}
			// The root always gives non-admins browse level.
			if (folderPath.equals("") || folderPath.equals("/")) {
				return CommonConfig.PL_BROWSE;
			}
			// Get the greatest permission level of the given folder (given by query filter) for this user, by finding
			// out which groups this user belongs to (uig) and whether there is any bind with these groups and the folder (fp)
			String q1 = "SELECT max(plevel) as levy FROM folderperms fp, usersingroup uig "
					+ " WHERE "+this.getFolderFilter(folderPath)
					+ " AND fp.group_id = uig.group_id "
					+ " AND uig.user_id = "+request.userid;
			ResultSet r=request.db.query(q1, getFolderValues(folderPath));
			if(r.next()) {
				// max() over no matching rows gives SQL NULL, which getInt reads as 0.
				return(r.getInt("levy"));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		// 0 is also the result after any exception, so a failed lookup passes only checks for
		// level 0 or below.
		return(0);
	}
        
	// Utils
	/**
	 * Return single required field
	 * @param field Name of the field
	 * @param message Name of the message if error
	 * @param msg Message
	 * @return Value of the field
	 */
	public String getRequiredField(String field, String message, String msg) {
		String value=request.getFilteredHttpParameter(field,msg);
		// Failure is signalled by an empty return; REQUIRED_FIELD is only queued as a message.
		if(value.length()==0) {
			request.message("REQUIRED_FIELD", message);
			return "";
		}
		return(value);
	}
	/**
	 * Check whether we are authorized to perform this operation
	 * @param folderpath Path of the folder
	 * @param plevel Level of access
	 * @return true if we are authorised, otherwise false
	 */
	public boolean isAuthorized(String folderpath, int plevel) {
		if(getFolderPL(folderpath)>=plevel) {
			return(true);
		}
		// On failure the message is queued and the action switched to Dir; the caller must still
		// return.
		request.message("NOT_AUTHORIZED");
		this.setAction("Dir");
		return(false);
	}
	/**
	 * Return only object from array if there is a single object
	 */
	public String getUniqueObject(Vector obj) {
		// An empty vector reports NEED_ONLY_ONE_OBJECT, and only null reports NEED_ONE_OBJECT. A
		// null return means finish() has already refreshed.
		String var="1";
		if(obj!=null) {
			if(obj.size()==1) {
				var=request.decrypt((String)obj.elementAt(0)); 
			} else {
				this.finish("NEED_ONLY_ONE_OBJECT","");
				return(null);
			}
		} else {
			this.finish("NEED_ONE_OBJECT","");
			return(null);
		}
		return(var);
	}
	/**
	 * Check if array is not null
	 */
	public boolean isFilledArray(Vector obj) {
		if(obj!=null && obj.size()>0) {
			return(true);
		}
		this.finish("NEED_ONE_OBJECT","");
		return(false);
	}	
	/**
	 * Verify whether the file/folder exists
	 * @param fpath Relative path of the file/folder
	 * @return true if file/folder exists
	 */ 
	public boolean verifyExists(String fpath) {
		// fpath is relative to BASE_DIR. On false, finish() has already queued the message and
		// refreshed, so callers just return.
		File f=Utils.getFile(CommonConfig.BASE_DIR+"/"+fpath);
		if(f.exists()) {
			return(true);
		}
		this.finish("FILE_NOT_FOUND", "");
		return(false);
	}
	/** 
	 * Verify whether we really have a file
	 */
	public boolean verifyIsFile(String fpath) {
		if(!verifyExists(fpath)) {
			return(false);
		}
		File f=Utils.getFile(CommonConfig.BASE_DIR+"/"+fpath);
		if(f.isFile()) {
			return(true);
		}
		this.finish("NEED_A_FILE","");
		return(false);
	}
	/** 
	 * Verify whether we really have a directory
	 */
	public boolean verifyIsDir(String fpath) {
		if(!verifyExists(fpath)) {
			return(false);
		}
		File f=Utils.getFile(CommonConfig.BASE_DIR+"/"+fpath);
		if(f.isDirectory()) {
			return(true);
		}
		this.finish("NEED_A_FOLDER","");
		return(false);
	}
	
	public boolean verifyPermissions(String file, int plevel) {
		if(getFolderPL(this.dirname(file)) >= plevel)
			return(true);
		this.finish("NOT_AUTHORIZED", file);
		return(false);
	}

	/**
	 * Demo block
	 * @param id First id
	 * @param id2 Second id
	 */
	public boolean demoBlock(int id, int id2) {
		return false;
	}
	/**
	 * Demo block
	 * @param s1 First id
	 * @param s2 Second id
	 */
	public boolean demoBlock(String s1, String s2) {
		// Throws NumberFormatException when either string is not an integer.
		return demoBlock(new Integer(s1).intValue(), new Integer(s2).intValue());
	}

}
