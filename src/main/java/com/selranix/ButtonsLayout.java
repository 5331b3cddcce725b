/*
 * Builds the HTML for the page's button toolbar, plus a folder breadcrumb, an admin button strip
 * and two image snippets, by filling named templates from request.getHtmlPortion. getButtons reads
 * the template flags, wraps one of two layouts between BUTTONS_BEGIN and BUTTONS_END, and picks
 * the buttons from the user's permission level. The field colCount is shared across showLogo,
 * getplevelButtons and getEmptyCell, and counts the cells placed in the current row. The padding
 * loops read it, and getButtons resets it to 0 once the toolbar is done.
 */
package com.selranix;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

public class ButtonsLayout extends SelraNixObject {

	/**
	 * When true, rows are not padded with empty cells. It is set only in getButtons, so any
	 * earlier call sees false.
	 */
	boolean together = false;

	public ButtonsLayout(SelraNix r) {
		super(r);
	}

	int colCount = 0;
	String cells = "";

	// add buttons depending on user's plevel
	public String getplevelButtons(int plevel, int limit) {
		int i = 0;
		String r = "";
		if (plevel <= request.userplevel) {

			// get all cells allowed for user's plevel
			String[] buttons = (String[]) CommonConfig.PERM_BUTTONS.get("" + plevel);
			for (int j = 0; j < buttons.length; j++) {
				r = r + getCellsButton(buttons[j]);
				colCount++;
				// Counts each button placed, and stops after limit buttons only when limit is
				// positive.
				if ((++i >= limit) && (limit > 0)) {
					break;
				}
			}
		}

		if (!together) {
			for (int j = i; j < limit; j++) {
				r = r + getEmptyCell();
			}
		}

		return r;
	}

	// Get an one empty cell for layout
	public String getEmptyCell() {
		// Counting here is what lets the "while (colCount < 5)" padding loop end.
		colCount++;
		return request.getHtmlPortion("EMPTY_BUTTON_CELL", new String[][] {
			{
				"images", request.images
			}
			,
			{
				"index", request.index
			}
			,
			{
				"Func", request.index
			}
		});
	}

	// Generate templated cell with button
	public String getCellsButton(String pFunc) {
		// The label key drops a trailing "page" from the lowercased name, e.g. "AccountPage"
		// becomes "account" and then "l_account_title". Func keeps the given case. Names must be
		// at least four characters long, because substring(len - 4) throws otherwise.
		String func = pFunc.toLowerCase();
		int len = func.length();
		if (func.substring(len - 4).equals("page")) {
			func = func.substring(0, len - 4);
		}
		String title = request.getLabelText("l_" + func + "_title");
		return request.getHtmlPortion("BUTTON_CELL", new String[][] {
			{
				"images", request.images
			}
			,
			{
				"INDEX", request.index
			}
			,
			{
				"title", title
			}
			,
			{
				"Func", pFunc
			}
			,
			{
				"func", func
			}
		});
	}

	// Get templated row with buttons and make depending on plevels

	public String getButtons() {
		together = request.getHtmlPortion("BUTTONS_TOGETHER").equalsIgnoreCase("TRUE");
		String sessfield = request.sessy.getSIDfield();
		String r = request.getHtmlPortion("BUTTONS_BEGIN", new String[][] {
			{
				"Path", request.path
			}
			,
			{
				"sessfield", sessfield
			}
		});

		String layout = "";

		// An empty BUTTONS_LAYOUT falls back to TwoRowsOnTop, and any other unknown name throws.
		if (request.getHtmlPortion("BUTTONS_LAYOUT").length() > 0) {
			layout = request.getHtmlPortion("BUTTONS_LAYOUT");
		} else {
			layout = "TwoRowsOnTop";
		}

		if (layout.equalsIgnoreCase("TwoRowsOnTop")) {
			r = r + getButtonsTwoRowsOnTop();
		} else if (layout.equalsIgnoreCase("OneRowOnTop")) {
			r = r + getButtonsOneRowOnTop();
		} else {
			throw new RuntimeException("Layout unknown " + layout);
		}
		// Resetting here lets the next toolbar start counting from zero.
		colCount = 0;
		return r + request.getHtmlPortion("BUTTONS_END", new String[][] {
			{
				"Path", request.path
			}
			,
			{
				"sessfield", sessfield
			}
		});
	}

	public String showLogo() {
		// Only "FALSE", in any case, hides the logo. An empty or other value shows it, and it
		// takes one cell.
		if (request.getHtmlPortion("SHOW_LOGO").equalsIgnoreCase("FALSE")) {
			return "";
		} else {
			colCount++;
			return request.getHtmlPortion("BUTTONS_LOGO", new String[][] {
				{
					"images", request.images
				}
			});
		}
	}

	// Make buttons separated by two rows - read, admin, account and logout
	// buttons in the first row, append and change buttons in the second row.

	public String getButtonsTwoRowsOnTop() {
		String r = showLogo();

		// Row one holds up to 2 read buttons and 1 admin button. With a logo that makes colCount
		// 4, and a non-admin is padded to 5. AccountPage and Logout come from getCellsButton,
		// which leaves colCount unchanged.
		r = r + getplevelButtons(CommonConfig.PL_READ, 2);
		r = r + getplevelButtons(CommonConfig.PL_ADMIN, 1);

		if (request.isAdminUser()) {
			r = r + getplevelButtons(CommonConfig.PL_SYSADMIN, 2);
		} else {
			if (!together) {
				while (colCount < 5) {
					r = r + getEmptyCell();
				}
			}

			r = r + getCellsButton("AccountPage");
		}

		r = r + getCellsButton("Logout");

		r = r + "\n</tr>\n";

		if (request.userplevel > CommonConfig.PL_READ) {
			r = r + "<tr>\n\n";

			// The second row counts from 1, and append and change buttons are uncapped. Plain td
			// cells then fill it up to 7. Example: 3 buttons give colCount 4, so 3 empty cells
			// follow.
			colCount = 1;
			r = r + getplevelButtons(CommonConfig.PL_APPEND, 0);
			r = r + getplevelButtons(CommonConfig.PL_CHANGE, 0);

			while (colCount < 7) {
				r = r + "<td></td>\n"; // empty cells
				colCount++;
			}
		}
		return r;
	}

	// Make buttons separated by one row - all available buttons in one row.

	public String getButtonsOneRowOnTop() {
		// Every level uses limit 0 here, so no empty cells are added.
		colCount = 0;

		String r = showLogo();

		r = r + getplevelButtons(CommonConfig.PL_READ, 0);
		r = r + getplevelButtons(CommonConfig.PL_APPEND, 0);
		r = r + getplevelButtons(CommonConfig.PL_CHANGE, 0);
		r = r + getplevelButtons(CommonConfig.PL_ADMIN, 0);

		if (request.isAdminUser()) {
			r = r + getplevelButtons(CommonConfig.PL_SYSADMIN, 0);
		} else {
			r = r + getCellsButton("AccountPage");
		}

		r = r + getCellsButton("Logout");

		return r;
	}

	/**
	 * Walks from the deepest folder up to the root, putting each ancestor's link in front. For
	 * example, "a/b" yields links named "a" then "b", joined by "/". The loop ends once the parent
	 * is empty, "." or "/". Both the URL and the name are escaped.
	 */
	public String getFolderLinksChain(String dir) {
		String chain = "";
		while (dir.length() > 0) {
			String dirlink = request.sessy.getUrl("?Dir=" + dir);
			String dirname = Utils.basename(dir);
			if (chain.length() > 0) {
				chain = "/" + chain;
			}
			chain = "<a href='" + htmlEscape(dirlink) + "'>" + htmlEscape(dirname) + "</a>" + chain;

			if (dir.length() > 0)
			{
				dir = Utils.dirname(dir);
			}
			if (dir.equals(".") || dir.equals("/")) {
				dir = "";
			}

		}
		return chain;
	}

	// Make the title with path like "Current folder: mfolder1/folder2" at top
	// of page.

	public String getCurrentFolder() {
		if (!request.acty.getShowFolderTop()) {
			return "";
		}

		String fpath = "";
		// folderName takes priority over path. An empty result shows the home folder icon.
		if (request.folderName.length() > 0) {
			fpath = request.folderName;
		} else {
			fpath = request.path;
		}

		String dirlink = request.sessy.getUrl("?Dir=" + fpath);
		String linkchain = getFolderLinksChain(fpath);

		String imagepath = "";

		if (fpath.length() > 0) {
			imagepath = request.images + "/folder.png";
		} else {
			imagepath = request.images + "/homefolder.png";
		}

		String[][] rep = {
			{
				"l_current_folder", request.getLabelText("l_current_folder")
			}
			,
			{
				"linkchain", linkchain
			}
			,
			{
				"dirlink", htmlEscape(dirlink)
			}
			,
			{
				"imagepath", imagepath
			}
		};
		return request.getHtmlPortion("CURRENT_FOLDER", rep);
	}

	// The admin buttons at top

	public String getAdminButtons() {
		if (!request.acty.getShowAdminTop()) {
			return "";
		}
		String cells = "";
		String[] funcs = {
			"Folders", "GroupsPage", "UsersPage", "Logout"
		};
		for (int i = 0; i < funcs.length; i++) {
			cells = cells + getCellsButton(funcs[i]);
			// A separator follows every button, including the last one.
			cells = cells + "</td><td align='center'>\n";
		}

		return request.getHtmlPortion("ADMIN_TOP", new String[][] {
			{
				"cells", cells
			}
		});
	}

	public String getBack() {
		return request.getHtmlPortion("BACK_IMG", new String[][] {
			{
				"images", request.images
			}
		});

	}

	public String getFolderImg() {
		return request.getHtmlPortion("FOLDER_IMG", new String[][] {
			{
				"images", request.images
			}
		});

	}

	/**
	 * Null becomes "". The five escaped characters make the text safe to place in element content
	 * and in quoted attributes.
	 */
	private static String htmlEscape(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
