/*
 * Lists a folder under the base directory, hides names that match the ignore patterns, limits a
 * regular user's subfolders to those granted in the database, and renders the result as HTML built
 * from named template portions. getContent chooses which folders to show from request.path. It can
 * move request.path and request.userplevel down a chain of single subfolders. For each chosen
 * folder it calls getHtmlObjectsTable, which adds a title from getHtmlDirTitle and one cell per
 * entry from getHtmlEntry. All of them read and write the shared request object: its path, images,
 * colspan, session and action.
 */
package com.selranix;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class Folders extends SelraNixObject{
			
	String htmlTable = "";

	public Folders(SelraNix webby){
		super(webby);
		
	}
	
	/**
	 * Returns bare names, not paths. With action "dirs" only subfolders come back; with any other
	 * action folders and files come back together. A path that is not a directory queues
	 * INVALID_FOLDER and yields an empty Vector.
	 */
	public List readFolder(String path, String action){
	
		String absPath = request.getAbsolutePath(path, "");
	
		if(!(new File(absPath)).isDirectory()){
			request.message("INVALID_FOLDER");
			return new Vector();
		}
		
		File dref[] = ((new File(absPath)).listFiles());

		List dirs = new ArrayList();
		List files= new ArrayList();
		int i=0;
		
		/* riempio le liste di files e cartelle*/
		while(i<dref.length){
			boolean ignore;
			File entry = dref[i];
			ignore = false;
			
			// A pattern ending in "$" hides only the exact name, ignoring case, so "tmp$" hides
			// "TMP" but not "tmp2". Any other pattern hides every name starting with it, with case
			// kept, so "." hides every dot-name.
			for(int j=0;j<CommonConfig.IGNORE_FILES.length;j++){
				String pattern = CommonConfig.IGNORE_FILES[j];
				if(pattern.endsWith("$") &&  pattern.substring(0, pattern.length()-1).equalsIgnoreCase(entry.getName())){
					ignore=true;
				}
				if(!pattern.endsWith("$") && entry.getName().startsWith(pattern)){
					ignore=true;
				}
			}
			if(!ignore){
				if(entry.isDirectory())
					dirs.add(entry.getName());
				else
					files.add(entry.getName());
			}
			i++;
		}

		// If I'm not an administrator, I must check allowed dirs:		

		if(request.isRegularUser()){
			// Only folder names go through the permission filter, so files in a reachable folder
			// are always listed.
			List allowedDirs = readAllowed(path);
			dirs = Utils.intersect(dirs, allowedDirs);
			
		}
		
		Collections.sort(dirs);
		
		// This returns before the merge below, so "dirs" mode never includes files.
		if(action.equalsIgnoreCase("dirs"))
			return dirs;
		
		dirs.addAll(files);
		// Sorting again mixes folders and files into one alphabetical list rather than listing
		// folders first.
		Collections.sort(dirs);
		
		return dirs;
	}
	
	// escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(String value){
		if(value == null)
			return null;
		// Backslashes are doubled before quotes, so O'Neil becomes O''Neil and a\b becomes a\\b. A
		// null value passes through as null.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Reads the folder names granted, for the encoded path, to any group the current user belongs
	 * to. On any exception it prints the trace and returns what was collected so far, often
	 * nothing, which leaves a regular user with no visible subfolders.
	 */
	protected List readAllowed(String path){
		List dirs= new ArrayList();
		try{
			
			
			String q1= "SELECT DISTINCT foldername FROM folderperms fp, usersingroup uig "+
			 " WHERE path = '"+escapeSql(Utils.encodePath(path))+"' "+
			 " AND fp.group_id = uig.group_id "+
			 " AND uig.user_id = "+request.userid;
				
			
			
			 	// The query runs on the request's shared db cursor, and nextRecord and f read the
			 	// rows from it.
			 	request.db.query(q1);
				while(request.db.nextRecord()){
					dirs.add(request.db.f("foldername"));
				}
				
				
				return dirs;
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			return dirs;
			
			
	}
				
	/**
	 * Builds one OBJ_CELL. It joins path and entry into a path relative to the base, for example
	 * "/docs" plus "a.txt" gives "docs/a.txt", and encrypts that path for the checkbox value and
	 * the link. path must be non-empty, because its first char is read unguarded.
	 */
	public String getHtmlEntry(String entry, String dirpath, String path){
		String checkbox="", notes="",formAction="";
		
		
		// On a platform whose separator is '\' this strips a leading backslash; where it is '/',
		// this check and the next can strip up to two leading slashes.
		if(path.charAt(0) ==  File.separatorChar){
			path = path.substring(1);
		}
		if(path.charAt(0) ==  '/'){
			path = path.substring(1);
		}
		String epath = "";
		if(path.length() == 0)
			epath = entry;
		else
			epath = path+"/"+entry;
		notes = request.acty.readNotes(epath);
		
		if(notes.length() > 0){
			notes= Utils.nl2br(notes);
		}
		String imgsrc="";
		// dirpath is the absolute folder on disk, which decides between a folder cell, linked with
		// ?Dir=, and a file cell, linked with ?File=.
		if(Utils.getFile(dirpath+"/"+entry).isDirectory()){
			
			epath = request.encrypt(epath);
			
			checkbox = "<input type=\"checkbox\" name=\"Obj[]\" value=\""+epath+"\">";
			formAction = "?Dir=";
			imgsrc = request.images+"/folder.png";
			
		}
		else{
			epath = request.encrypt(epath);
			
			checkbox = "<input type=\"checkbox\" name=\"Obj[]\" value=\""+epath+"\">";
			formAction = "?File=";
			imgsrc = request.images+"/file.png";
			
		}
		String href = request.sessy.getUrl(formAction+epath);
		
		String rep[][] = {
				{"entry",entry},
				{"href",href},
				{"notes",notes},
				{"checkbox",checkbox},
				{"imgsrc",imgsrc}
				};
		return request.getHtmlPortion("OBJ_CELL", rep);
	}

	public	String getTopHeader(){

		// The home link is ?Dir= with an empty value, which the Dir handling treats as the root.
		String homelink = request.sessy.getUrl("?Dir=");
		String uplink, dir ="";
		if(request.path.length() > 0){
			// Up link:
			dir = Utils.dirname(request.path);
			// A parent that comes back empty is replaced by "/", which getContent treats as the
			// root. At the root itself dir stays "", so the up link equals the home link.
			if(dir.length() == 0)
				dir = "/";
		}
		uplink = request.sessy.getUrl("?Dir="+dir);
		String user = request.fullname;
		String rep[][] = { {"uplink",uplink},
						{"homelink", homelink},
						{"images", request.images},
						{"user",user}};
			
		return request.getHtmlPortion("TOP_HEADER", rep);
	}
		
	public String getHtmlDirTitle(String dir){
		
		// The title checkbox uses the same encrypted Obj[] value format as the entry cells, so a
		// folder can be selected from its header too.
		String encPath =  request.encrypt(dir);
		String checkbox = "<input type=\"checkbox\" name=\"Obj[]\" value=\""+encPath+"\">";
		String dirlink = request.sessy.getUrl("?Dir="+encPath),linkchain = request.butty.getFolderLinksChain(dir),notes = request.acty.readNotes(dir);
		
		
		if(notes.length() >  0){
			notes = Utils.nl2br(notes);
		}
		
		String rep[][] = {
				{"colspan",""+request.colspan},
				{"dirlink",dirlink},
				{"images",request.images},
				{"notes",notes},
				{"linkchain",linkchain},
				{"checkbox",checkbox}
				};
				
		return request.getHtmlPortion("DIR_HEADER",rep);
	}
	
	
	/**
	 * Lays out entries column by column. rows is ceil(n / FILE_COLUMNS), raised to at least
	 * MINIMUM_ROWS. Moving right adds rows to the index, and each new row starts at index row-1.
	 * For example, 7 files in 3 columns give 3 rows: the first row shows 0, 3 and 6, the second 1
	 * and 4, the third 2 and 5.
	 */
	public String getHtmlObjectsTable(List files, String basePath, String dir){
		String html = request.getHtmlPortion("OBJ_TABLE_BEGIN");
		int col,i,j,rows,row=1;
		
		html += getHtmlDirTitle(dir);
		
		if(files.size() == 0){
			// At the root an empty table gets no EMPTY_FOLDER row. getContent passes empty lists
			// for the folders it only names there.
			if(request.path.length() > 0){
				html += request.getHtmlPortion("OBJ_ROW1_BEGIN");
				html += request.getHtmlPortion("DIR_CELL_BEGIN");
				html += request.getMessageText("EMPTY_FOLDER");
				html += request.getHtmlPortion("DIR_CELL_END");
				html += request.getHtmlPortion("DIR_ROW_END");
			}
			html += request.getHtmlPortion("OBJ_TABLE_END");
			return html;
		}
		
		i=j=0; col=1;

		
		// The float cast keeps the fraction: 5 files in 2 columns give 2.5, rounded up to 3.
		rows = (int)Math.ceil((float)files.size() / request.getHtmlIntPortion("FILE_COLUMNS"));
		rows = Math.max(rows, request.getHtmlIntPortion("MINIMUM_ROWS"));
		
		while(row <= rows){
			if(col == 1){
				html += request.getHtmlPortion("OBJ_ROW1_BEGIN");
			}
			// Slots past the end of the list still advance col, so short rows keep their full
			// width of columns.
			if(i <files.size()){
				html += getHtmlEntry((String)files.get(i), basePath,dir);
			}
			if(col == request.getHtmlIntPortion("FILE_COLUMNS"))
				html += request.getHtmlPortion("OBJ_ROW_END");
			
			if(col == request.getHtmlIntPortion("FILE_COLUMNS")){
				col =1; row++;
				j = row-1;
				i =  j;
			}
			else{
				col++;
				i+=rows;
			}
		}
		
		
		if(col != 1)
			html+= request.getHtmlPortion("OBJ_ROW_END");
		
		html += request.getHtmlPortion("OBJ_TABLE_END");
		return html;
	}
	
	/**
	 * Picks the folders to show. "/" and "" list the top level, and "/" also resets path to "".
	 * Any other path shows just that folder. Only the folder equal to request.path gets its
	 * contents read; the others get a title with an empty table.
	 */
	public String getContent(){
	
		String html, dir, basePath;
		int level, column;
		
		List dirs = null;
		
		/* *** Defining the dirs vector *** */

		if(request.path.equals("/")){
			dirs = readFolder("","dirs");
			request.path = "";
			
		}
		else if(request.path.equals("")){
			dirs = readFolder("","dirs");
			
			/* *** If I have a Regular user with just one dir, I deny the "level 1" access *** */
			
			if(request.isRegularUser() &&  dirs.size() == 1){
				// For a regular user who can see only one top-level folder, this descends while
				// the current folder holds exactly one entry and it is a directory. If "proj"
				// holds only "src" and "src" holds two entries, the path becomes "proj/src".
				request.path = (String)dirs.get(0);
				
				List dirs2 = readFolder(request.path, "joint");
				
				while(dirs2.size() == 1){
					String path2 =  request.path+"/"+dirs2.get(0);
					if(!Utils.getFile(request.getAbsolutePath(path2,"")).isDirectory()){
						break;
					}
					request.path = path2;
					dirs= new ArrayList();
					dirs.add(request.path);
					
					dirs2 = readFolder(request.path, "joint");
				}
				
				// The permission level is recomputed because the folder shown is no longer the one
				// the request named.
				request.userplevel = request.acty.getFolderPL(request.path);
				
				
			}
		}
		else{
			dirs = new ArrayList();
			dirs.add(request.path);
		}
		
		/* *** Header *** */
		
		html = getTopHeader();
		
		
		/* *** Dirs *** */
		
		
		html += request.getHtmlPortion("DIR_TABLE_BEGIN");
		
		if(dirs.size() == 0){
			html+= request.getHtmlPortion("DIR_ROW_BEGIN")+
				request.getHtmlPortion("DIR_CELL_BEGIN")+
				request.getMessageText("EMPTY_FOLDER")+
				request.getHtmlPortion("DIR_CELL_END")+request.getHtmlPortion("DIR_ROW_END");
		}

		level = 0;
		column = 1;
		basePath="";
		/* *** Enumero le cartelle della directory sotto osservazione *** */

		ListIterator ite = dirs.listIterator();
		while(ite.hasNext()){
			dir = (String)ite.next();
			
			// basePath is the folder's absolute location, passed on so each entry can be checked
			// on disk.
			basePath = CommonConfig.BASE_DIR+"/"+dir;

			/* *** Calcolo il contenuto della cartella *** */
			
			if(column == 1){
				html += request.getHtmlPortion("DIR_ROW_BEGIN");
			}
			
			List files = null;
			// At the top level request.path is "", which equals none of the listed names, so no
			// folder contents are read there.
			if(dir.equals(request.path)){
				files = readFolder(request.path,"joint");
			}
			else{
				files = new ArrayList();
			}
			
			/* *** Apro l'opportuna cella per la cartella ***  */
			html += request.getHtmlPortion("DIR_CELL_BEGIN");			
			
			/* *** Calcolo la tabella relativa *** */
			
			html += getHtmlObjectsTable(files, basePath, dir);
			
			/* *** Chiudo a sua volta la cella *** */

			html += request.getHtmlPortion("DIR_CELL_END");

			/* *** Se siamo in fondo alla riga, chiudiamola e cerchiamone una nuova *** */
			
			if(column == request.getHtmlIntPortion("DIR_COLUMNS")){
				html += request.getHtmlPortion("DIR_ROW_END");
			}
			if(column == request.getHtmlIntPortion("DIR_COLUMNS")){
				column = 1;
			}
			else{ 
				column++;
			}
		}
		
		html += request.getHtmlPortion("DIR_TABLE_END");
		
		return html;
	}
}
