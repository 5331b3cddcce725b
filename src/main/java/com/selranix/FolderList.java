package com.selranix;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
// Class for the folder list on the server side
////////////////////////////////////////////////////////////////////////////////

public class FolderList extends SelraNixObject
{

	public FolderList(SelraNix r)
	{
		super(r);
	}

	String folderList = ""; // a List with the folders
	String explodePath = ""; // The path, exploded to the k-th position, here: "mfolder5/folder6"
	int explodeDepth = 0; // The depth of the current path below the base

	String preselect = "";
	Vector exclude = new Vector();

	public String getFolderList(String preselect, Vector exclude) throws Exception
	{
		this.preselect = preselect;
		this.exclude = exclude;

		if (request.isAdminUser())
		{
			return getFoldersListFS();
		} else
		{
			return getFoldersListDB("Upload");
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Create a list of subfolders on the server side, starting the recursive method readFolder()
	///////////////////////////////////////////////////////////////////////////////

	public String getFoldersListFS()
	{
		// The copy page offers the home folder as the first entry.
		if (request.action.equals("CopyPage"))
			folderList = "HOME FOLDER";

		// Depth is slash count plus one, e.g. "a/b/c" is 3. Beyond FOLDERLIST_DEPTH the path is
		// cut to that many components, e.g. depth 2 gives "a/b", as readFolder names a folder.
		explodeDepth = Utils.substrCount(request.path, "/") + 1;
		if (explodeDepth > CommonConfig.FOLDERLIST_DEPTH)
		{

			int pos = 0;
			for (int i = 0; i < CommonConfig.FOLDERLIST_DEPTH; i++)
			{
				pos = request.path.indexOf("/", pos) + 1;
			}
			explodePath = request.path.substring(0, pos - 1);

		} else
		{
			explodePath = request.path;
		}

		readFolder("", CommonConfig.FOLDERLIST_DEPTH);

		return folderList;
	}
	public void readFolder(String folder, int level)
	{

		// Reaching the exploded path restores the full depth, so the branch holding the current
		// folder is listed deeper than its siblings.
		if (folder.equals(explodePath))
			level = CommonConfig.FOLDERLIST_DEPTH;
		if (level <= 0)
			return;

		String path = CommonConfig.BASE_DIR;
		if (folder.length() > 0)
		{
			path = path + "/" + folder;
		}

		File[] files = Utils.getFile(path).listFiles();
		// null for a folder that can't be read, or an entry that is no folder (a broken link)
		if (files == null)
			return;

		for (int i = 0; i < files.length; i++)
		{
			File entry = files[i];
			if (entry.getName().equals("."))
				continue;
			boolean ignore = false;
			// A pattern ending in "$" must equal the whole name, ignoring case; any other pattern
			// is a case-sensitive name prefix.
			for (int j = 0; j < CommonConfig.IGNORE_FILES.length; j++)
			{
				String pattern = CommonConfig.IGNORE_FILES[j];
				if (pattern.endsWith("$"))
				{
					if (pattern
						.substring(0, pattern.length() - 1)
						.equalsIgnoreCase(entry.getName()))
						ignore = true;
				}
				if (!pattern.endsWith("$"))
				{
					if (entry.getName().startsWith(pattern))
						ignore = true;
				}
			}
			if (ignore)
				continue;

			if (entry.isFile())
				continue;

			String tmp = folder;
			if (tmp.length() > 0)
				tmp = tmp + "/";
			tmp = tmp + entry.getName();

			// The parent is added before recursing, so each folder precedes its subfolders.
			folderList = folderList + folderListItem(tmp, folderList);
			readFolder(tmp, level - 1);
		}
	}

	// Get a list of directories with permissions
	public String getFoldersListDB(String action) throws Exception
	{
		String q =
			"SELECT DISTINCT path, foldername FROM folderperms fp, usersingroup uig ";
		q = q + "WHERE fp.group_id=uig.group_id AND user_id = " + request.userid;
		// PERM_ACTIONS gives the minimum plevel; a folder is listed if any of the user's groups
		// grants at least that.
		q = q + " AND plevel >= " + CommonConfig.PERM_ACTIONS.get(action);
		q = q + " ORDER BY path, foldername";
		request.db.query(q);

		ArrayList flist = new ArrayList();
		while (request.db.nextRecord())
		{
			String folder = Utils.decodePath(request.db.f("path"));
			if (folder.length() > 0)
				folder = folder + "/";
			folder = folder + request.db.f("foldername");
			flist.add(folder);
		}

		// Sorted again because decoded paths may not keep the SQL order.
		Collections.sort(flist);

		// Unlike the file-system listing, this starts from an empty list.
		folderList = "";
		for (int i = 0; i < flist.size(); i++)
		{
			folderList = folderList + folderListItem((String) flist.get(i), folderList);
		}
		return folderList;
	}

	// Method for adding a line to the list, prepared for a dropdown box, so a line
	// takes "<option selected>mfolder/entry</option>;"
	public String folderListItem(String folder, String list)
	{
		String sel = "";
		// The preselected folder is always listed, even if it is the current path or excluded.
		if (folder.equals(preselect))
		{
			sel = " selected";
		} else
		{
			if (!folder.equals(request.path))
			{
				for (int i = 0; i < exclude.size(); i++)
				{
					String sub = (String) exclude.elementAt(i);
					// A prefix match, so excluding "a" also drops "ab" and everything under "a".
					if (folder.startsWith(sub))
						return "";
				}
			} else
			{
				return "";
			}
		}

		// Items are joined with option separators and the first one is bare, so the template must
		// supply the outer opening and closing option tags.
		if (list.length() > 0)
		{
			return "</option>\r<option" + sel + ">" + folder;
		} else
		{
			return folder;
		}
	}

}
