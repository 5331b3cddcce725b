package com.selranix.actions;

import com.java4less.rmail.MailMsg;
import com.java4less.rmail.MailMsgPart;
import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.util.Hashtable;
import java.util.Vector;

/*
 * class to generate and send e-mails through SMTP
 **/


 public class  NotifyAction extends Action {

  /**
   * Displays the form to send an email message to a group.
   *
   */   
  public void notifyPage() throws Exception {

    // Stops when there is no single existing, readable selection.
    if (verifyGetObject() == null) return;
    folderTop = true;

    request.setHtmlOuputItem("OBJECTS", getObjects(request.selectedObjects));
    setGroups((String) request.selectedObjects.elementAt(0));
  }

  /**
   * Does a final verification that the user has groups
   * selected and, if so, sends the message.
   * If there is an error, the form is presented again
   * with an error message.
   *
   */   
  public void executeNotify() throws Exception {

    String obj = verifyGetObject();
    if (obj == null) return;
    
    Vector groups = request.getFormVectorParameter("Groups[]");
    // With no group ticked, the form is shown again with a message and nothing is sent.
    if (groups == null) {
      request.message("NEED_ONE_OBJECT");
      setPage("notify");
      notifyPage();
      return;
    }

    eNotify(obj, groups);
  }

  /**
   * Checks that a single selected object exists and can be read.
   *
   * @return the selected object, or null if a check fails
   */   
  public String verifyGetObject() {

    String obj = getUniqueObject(request.selectedObjects);
    if (obj==null) return null;
    if (!verifyExists(obj)) return null;
    if (!verifyPermissions(obj, CommonConfig.PL_READ)) return null;
     
    return obj;
  }

  /**
   * Obtains all groups that have access to selected folder and sets
   * them as the GROUPS output item, one checkbox per group.
   *
   * @param obj Selected folder or file
   */   
  public void setGroups(String obj) throws Exception {
    String q,html="";

    // For a file, its containing directory is used. The folder is then split into parent path and
    // folder name because folderperms rows are matched on both columns.
    if (Utils.isDir(CommonConfig.BASE_DIR + "/" + obj)) request.path = obj;
    else request.path = dirname(obj);
    String folder = Utils.basename(request.path);
    request.path = dirname(request.path);
   
    q = "SELECT DISTINCT group_id, name FROM folderperms, groups ";
    q+= "WHERE groups.id = folderperms.group_id ";
    q+= "AND path = '"+Utils.encodePath(request.path)+"' AND foldername = '"+folder.replace("'", "''")+"'";
    request.db.query(q);
    while (request.db.nextRecord()) {
      html += "<input type=\"checkbox\" name=\"Groups[]\" ";
      // Every group with access starts out checked.
      html += "value='" + request.db.getInt("group_id") + "' checked> ";
      html += request.db.f("name") + "<br>\n";
    }
    request.setHtmlOuputItem("GROUPS",html);
  }

   /**
   * Sends the e-mail message.
   *
   * @param obj Selected folder or file
   * @param groups List of groups that will receive the message
   *
   */   
  public void eNotify(String obj, Vector groups) throws Exception {
    Hashtable vars = new Hashtable();
    String myEmail, fullname, from;
    String glist="", q="", htmlGroups="";
    String URLLOGIN;
    Vector emails;
       
    vars.put("FILE", obj);
    vars.put("MSGNOTES", request.getFilteredHttpParameter("MSGNOTES",""));
    vars.put("FILENOTES", readNotes(obj));
       
    // get our own email and name     
    q = "SELECT fullname,email FROM users WHERE id = " + request.userid;  
    request.db.query(q);
    request.db.nextRecord();
    myEmail = request.db.f("email");
    fullname = request.db.f("fullname");
    vars.put("USER", fullname);                     //  notify.txt
    from = "\"" + fullname + "\" <" + myEmail + ">";
       
    // get list of groups
    for (int i = 0; i < groups.size(); i++) {
      String gid = (String)groups.elementAt(i);
      // only numeric group ids go into the query
      if (gid != null && gid.matches("-?\\d+")) glist += "," + gid;
    }
    // With no valid id, "(NULL)" keeps the IN clause valid but matches no rows, so there are no
    // recipients and a MAIL_ERROR results.
    glist = "(" + (glist.length() > 0 ? glist.substring(1) : "NULL") + ")";

    q = "SELECT DISTINCT groups.name FROM groups WHERE id IN " + glist;
    request.db.query(q);
    htmlGroups = request.getLabelText("l_for") + " ";
    while (request.db.nextRecord()) {
      htmlGroups += request.db.f("name") + ", ";
    }
       
    // get emails for recipient list
    q = "SELECT DISTINCT users.email, users.fullname FROM usersingroup, users ";
    q += "WHERE usersingroup.user_id = users.id ";
    // The sender is never in the recipient list.
    q += "AND group_id IN " + glist + "AND user_id <> " + request.userid;

    request.db.query(q);
    emails = new Vector();
    while (request.db.nextRecord()) {
      emails.add("\"" + request.db.f("fullname")
                       + "\" <" + request.db.f("email") + ">");  
    }

    // Drops the trailing ", " after the last group name.
    htmlGroups = htmlGroups.substring(0,htmlGroups.length() - 2);  // remove last comma
    //       msgnotes and filenotes will be included in the body (TXT notify.txt)
       
    if (emails.size() == 0) {
      request.message("MAIL_ERROR","There are no destination addresses.");
      return;
    }                     
    if (myEmail.length() == 0) {
      request.message("MAIL_ERROR","There is no sender address.");
      return;
    }
       
    URLLOGIN = getBaseUrl();
    vars.put("URLLOGIN", URLLOGIN);

    vars.put("GROUPS", htmlGroups);

    String message = request.loadTemplate("com/selranix/lang/"+request.lang+"/notify.txt", vars);
    String[] emailsArray = new String[emails.size()];
    for (int i=0; i<emails.size(); i++)
      emailsArray[i] = (String) emails.elementAt(i);
    // The subject is empty, so sendEmail takes the first line of the template as the subject.
    sendEmail(emailsArray, "", message, from, "Cc: "+from); 
  }

  /**
   * Sends a new, autogenerated password.
   *
   * @param to Email address of the user
   * @param newPassword The autogenerated password
   *
   */   
  public void sendNewPassword(String to, String newPassword) {
    String loginurl = getBaseUrl();
    // LOGNAME is added to the link only when the logname contains no comma.
    if (request.logname.indexOf(",") == -1) {
      loginurl += "?LOGNAME="+request.logname;
    }

    Hashtable variables = new Hashtable();
    variables.put("LOGNAME", request.logname);
    variables.put("LOGINURL", loginurl);
    variables.put("PASSWORD", newPassword);

    String message = request.loadLanguageTemplate("new_password.txt", variables);
    sendEmail(new String[] {to}, "", message, CommonConfig.WF_EMAIL, "");
  }

  /**
   * Sends an e-mail message.
   *
   * @param to Recipients
   * @param subject Header for the message, or empty to take the first line of the message
   * @param message Body of the message
   * @param from Sender address
   * @param more Extra header line (not used)
   *
   */   
  public void sendEmail(String[] to, String subject, String message, String from, String more) {
    
    // The literal "[smtpServer]" counts as no server configured, and nothing is sent.
    if (CommonConfig.getSmtpServer().equalsIgnoreCase("[smtpServer]")) {
      request.message("SMTP_NOT_CONFIGURED");
      return;
    }
    int pos;
    // When the subject is empty, the message must contain a newline. For example, "Hi\nBody" gives
    // subject "Hi" and body "Body".
    if (subject.length() == 0) {
      pos = message.indexOf("\n");
      subject = message.substring(0,pos);
      message = message.substring(pos+1);
    }
    MailMsg m = null;
    int sentok = -1;
    MailMsgPart p = new MailMsgPart();
    m = new MailMsg();
    m.from = from;
    for (int i=0; i<to.length; i++)
      m.addRecipient(to[i]);

    m.subject = subject;
    p.setData(message, 2);
    m.addPart(p);
    m.smtpServer = CommonConfig.getSmtpServer();
    m.smtpUser = CommonConfig.getSmtpUser();
    m.debug = true;

    // A return value of 0 means sent. Any other code is shown in the error message.
    sentok = m.mail();
    if (sentok==0) request.message("MESSAGE_SENT");
    else request.message("MAIL_ERROR",sentok+"");
  }

  /**
   * Reads the URL of the current HTTP request, used as the
   * location of the SelraNix start page.
   *
   * @return the complete URL
   */   
  private String getBaseUrl() {
      // getRequestURL returns scheme, host, port and path, without the query string.
      return request.httpRequest.getRequestURL().toString();
  }

}
