package com.selranix.actions;

import com.selranix.Database;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Class that controls all actions on groups and users in groups.

    @see Action
 */  
public class GrouserAction  extends Action {
  protected String id="";

  /**
   * Returns the given id for use in a query, requiring it to be an integer.
   */
  private static String sqlNumber(String value) {
    // After trimming, only an optional minus sign followed by digits passes, so the value can be
    // concatenated into SQL as a number. For example, " 42 " becomes "42". Null, empty or any
    // other text throws.
    if (value == null || !value.trim().matches("-?\\d+"))
      throw new IllegalArgumentException("Invalid id: " + value);
    return value.trim();
  }

  /**
   * Returns the given entity name ("user" or "group") for use in a query.
   */
  private static String sqlEntity(String value) {
    // Only these two literals pass. Callers append "s" to get the table name ("users", "groups")
    // and "_id" to get the column name.
    if (!"user".equals(value) && !"group".equals(value))
      throw new IllegalArgumentException("Invalid entity: " + value);
    return value;
  }

  /**
   * Generates the HTML lines that show all groups that match a
   * user in a table.
   *
   * @param id id number of the user, or empty string to show ALL groups
   *
   * @return HTML to append to one or more &lt;tr&gt; rows
   */   
  public String getGroupRows(String id) throws Exception {

    Database db1 = request.db;
    Database db2 = null;
    String r="", q1="", q2="", gid;
    String users="";

    try {

        // With an empty id, every group row also lists its members. These are read on a separate
        // connection so the outer result set on db1 stays open while the inner queries run.
        if (id.length()==0) db2 = new Database();  // open second connection

       if (id.length() > 0) {  // only the groups of the given user
          q1 = "SELECT * FROM groups, usersingroup";
          q1 += " WHERE usersingroup.group_id = groups.id";
          q1 += " AND user_id = " + sqlNumber(id);
       }
       else q1 = "SELECT * FROM groups";
       // Both branches are sorted by group name.
       q1+=" ORDER BY name";

       ResultSet resultSet = db1.query(q1);
       while (resultSet.next()) {

        // gid comes from an integer column, so it holds only digits wherever it is concatenated
        // below.
        gid = resultSet.getInt("id") + "";

        // Reset for each group so member names do not carry over from the previous row.
        users = "";

        if (id.length() == 0) {
          //        get users for group
       q2 = "SELECT users.logname FROM usersingroup, users ";
       q2 += "WHERE usersingroup.user_id = users.id AND group_id = "+gid;

       ResultSet resultSet2 = db2.query(q2);
       while (resultSet2.next()) {
                    users += resultSet2.getString("logname") + " ";
           }
        }
        r += "<TR ALIGN=\"center\">";
        r += "<TD><input type='checkbox' name='Obj[]' value='"+gid+"'></TD>";
        r += "<TD>"+resultSet.getString("name")+"</TD>";
        r += "<TD>" + resultSet.getString("description") + "</TD>";
        if (id.length() == 0) {
          r += "<TD>" + users + "</TD>";
        }
        r += "</TR>\n";
       }
        return r;
      }
      finally {
      // Runs on normal return and on exception. db2 is null when an id was given, so there is
      // nothing to close.
      if (db2 != null) db2.disconnect();  // close second connection
      }
    }

  /**
   * Generates the HTML lines that show all users that match
   * a group in a table.
   *
   * @param id id of the group, or empty string to show ALL users
   *
   * @return HTML to append to one or more &lt;tr&gt; rows
   */   
  public String getUserRows(String id) throws SQLException, Exception {

    Database db1 = request.db;
    Database db2 = null;
    String r = "",
           q1 = "",
           q2 = "", 
           groups = "";

    try {

      // The extra connection is needed only when each user row also lists that user's groups.
      if (id.length()==0) db2 = new Database();  // open second connection

      // User zero is excluded in both branches, so it never appears in the list.
      if (id.length()==0) q1 = "SELECT * FROM users WHERE id > 0";  // skip user zero
      else {
        q1 = "SELECT * FROM users, usersingroup";
        q1 += " WHERE usersingroup.user_id = users.id";
        q1 += " AND group_id = " + sqlNumber(id);
        q1 += " AND users.id > 0";
      }
      q1 += " ORDER BY logname";
       
      ResultSet resultSet = db1.query(q1);
      while (resultSet.next()) {

        String id2 = resultSet.getInt("id") + "";

        //get this users's groups
        if (id.length()==0) {
          q2 = "SELECT groups.name FROM usersingroup, groups ";
          q2 += "WHERE usersingroup.group_id = groups.id AND user_id = ";
          q2 += id2;
          ResultSet resultSet2 = db2.query(q2);
          // Reset for each user so group names do not carry over from the previous row.
          groups = "";
          while (resultSet2.next()) {
    groups += resultSet2.getString("name") + " ";
          }
        }
        r += "<TR ALIGN=\"center\">";
        r += "<TD><input type='checkbox' name='Obj[]' value='"+id2+"'></TD>";
        r += "<TD>" + resultSet.getString("logname") + "</TD>";
        r += "<TD>" + resultSet.getString("fullname") + "</TD>";
        r += "<TD>" + resultSet.getString("email") + "</TD>";
        if (id.length()==0) r += "<TD>" + groups + "</TD>";
        r += "</TR>\n";
      }
      return r;
    }
    finally {
    if (db2 != null) db2.disconnect();  // close second connection
    }
  }

  /**
   * Generates the HTML needed to create a "Remove" button
   *
   * @param gou "user" for calling from user management,
   *                     or "group" for calling from group management
   *
   * 
   * @param rows Actual records listed in the table
   *
   * @return HTML to model a button
   */   
  public String getRemoveButton(String gou, String rows) {

    String l_with_selected = request.getLabelText("l_with_selected");
    String l_remove = request.getLabelText("l_remove");

    String r = "";
    String name = "";
    // With no rows listed, an empty string is returned and no button is shown.
    if (rows.length() > 0) {
      // Only "group" selects the group action; any other value falls through to the user action.
      if ("group".equals(gou)) name = "RemoveGroupFromUser";
      else name = "RemoveUserFromGroup";
      r = l_with_selected 

        + "<br><INPUT TYPE='button' CLASS='button' NAME='" + name + "' "
        + "value='" + l_remove + "' "
        + "onClick=\"go('" + name + "');\">" + r + "</TD>\n";
    }
    return r;
  }

   /**
   * Generates the HTML of a combo-box with the users or groups that are
   * not yet associated, followed by an "Add" button.
   *
   * @param gou "user" for calling from user management,
   *            "group" for calling from group management
   * @param name Column whose value is shown for each item
   * @param uog "user", "group" or "folder" the items are associated with
   * @param id Id of the user or group, or name of the folder
   *
   * @return HTML of the combo-box
   */   
  public String getAddSelect(String gou, String name, String uog, String id) throws Exception {

    String l_add = request.getLabelText("l_add");
    String s = "";
    String q1="";
    // This connection is separate from request.db and is closed in the finally block.
    Database db1 = new Database();  // use second connection

    try {
    // For folders, id is a folder name, not a number. Quotes are doubled so it stays a single SQL
    // string literal.
    if (uog .equals("folder")) {
      q1 = "SELECT DISTINCT id FROM groups, folderperms fp "
        +  "WHERE id = group_id AND foldername = '"+String.valueOf(id).replace("'", "''")+"'";
    }
    else {
      // For example, gou "user", uog "group" and id "7" give "SELECT DISTINCT id FROM users,
      // usersingroup uig WHERE id = user_id AND group_id = 7".
      q1 = "SELECT DISTINCT id FROM " +sqlEntity(gou)+"s, usersingroup uig " +
        " WHERE id = "+ sqlEntity(gou) +"_id AND " + sqlEntity(uog) + "_id = " +sqlNumber(id);
    }
     
    ResultSet resultSet = db1.query(q1);
    String gous;
    // User zero is always excluded from the choices, matching getUserRows.
    if (gou.equals("user")) gous = "0,";
    else gous = "";
    while (resultSet.next()) {
      gous += resultSet.getString("id") + ",";
    }
     
    q1 = "";
    int len = gous.length();
    if (len > 0) {
      // For example, "0,3,5," becomes "0,3,5 ".
      gous = gous.substring(0,len-1) + " "; // cut last comma
      // With nothing to exclude there is no WHERE clause, and every row is offered.
      q1 = " WHERE id NOT IN (" + gous + ")";
    }
    q1 = "SELECT * FROM " +sqlEntity(gou)+"s " + q1;

    resultSet = db1.query(q1);

    s = "";
    while (resultSet.next()) {
      s += "<OPTION VALUE=\"" + resultSet.getString("id") + "\">";
      s += resultSet.getString(name);
      s += "</OPTION>\n";
    }

    // When everything is already associated, neither a select nor a button is produced and an
    // empty string is returned.
    if (s.length()>0) {
      s = "<SELECT NAME=add" + gou + " CLASS='select'>\n" + s + "</SELECT>\n";

      if (uog.equals("folder")) name = "AddGroupToFolder";
      else if (gou.equals("group")) name = "AddGroupToUser";
      else name = "AddUserToGroup";

      s += "<INPUT TYPE='button' CLASS='button' "
        + "NAME='" + name + "' "
        + "value='" + l_add + "' "
        + "onClick=\"go('" + name + "');\">";
    }
     
    return s;
    }
    finally {
    db1.disconnect();  // close second connection
    }
  }
}
