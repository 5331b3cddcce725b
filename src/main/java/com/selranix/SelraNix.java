/*
 * Runs one servlet request for a file and folder manager rooted at a base directory, and builds
 * the HTML page it sends back. parseFormContent first splits a multipart body into formParameters
 * and an uploaded item. init then picks the action, chooseModule maps that action to a module and
 * a labels file, and authentication sets language and skin and checks the session. showPage then
 * fills skin and language templates. Throughout, htmlOutputItems holds the placeholder values that
 * templates read, messages is mirrored into its MESSAGES entry, and htmlOutput gathers the
 * finished page. authentication needs acty to be set before it is called.
 */
package com.selranix;

import com.selranix.actions.Action;
import com.selranix.config.CommonConfig;
import com.selranix.utils.DefinitionFile;
import com.selranix.utils.FlatPropertiesFile;
import com.selranix.utils.PropertiesFile;
import com.selranix.utils.ResourceFile;
import com.selranix.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DefaultFileItemFactory;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

// -------------------------------------------------------------------------------------------------------------------
public class SelraNix
{
/**
 * Collects field/value pairs for the request log; showPage writes them out once when logging is
 * enabled.
 */
protected Logger loggy=new Logger();

  public String dir="";
  public String file="";
  public String path="";
  public String folderName="";

  /**
   * Replaced in chooseModule by the Vector of values posted under "Obj[]", if there are any.
   */
  public Vector selectedObjects=new Vector();

  /**
   * Holds the last non-field part seen by parseFormContent, so a later file part replaces an
   * earlier one.
   */
  public FileItem uploadedData=null;
  public String uploadedFileName="";

  public String password="";
  /**
   * -1 means no user is known; isAdminUser treats 0 as admin and isRegularUser treats any positive
   * id as a regular user.
   */
  public Integer userid=new Integer(-1);
  public String logname="";
  public String fullname="";
  public String expires="";
  public Boolean nopwd=new Boolean(false);
  public String login_error="";
  /**
   * Accumulated message text, joined with <br>; rawMessage keeps it equal to the MESSAGES output
   * item.
   */
  public String messages="";

  /**
   * Skin folder relative to com/selranix, in the form "skins/<name>"; set once per request by
   * setSkin or from the session.
   */
  public String skinpath="";
  /**
   * Set by showMainPage to twice the FILE_COLUMNS portion.
   */
  int colspan=0;

  public String action="";
  public String page="";
  public String exit="";
  public String module="";
  public String labels="";
  public String lang="";
  public String Lang="";
  public String images="";
  public int userplevel=0;
  public int actionplevel=0;

  /**
   * The request URI, published as the INDEX placeholder so templates can point back at this
   * servlet.
   */
  String index="";

  public HttpServletRequest httpRequest;
  public HttpServletResponse httpResponse;

  public Database db=new Database();
  public Session sessy=null;
  public ButtonsLayout butty=null;
  public Action acty=null;

  // pointer to the labels for the user's language
  PropertiesFile labelsFile=new PropertiesFile();

  Hashtable requestAttributes=new Hashtable();

  /**
   * Filled only for multipart posts: "Obj[]" and "Groups[]" map to a Vector of values, and every
   * other field maps to its last String value.
   */
  Hashtable formParameters=new Hashtable();

  /**
   * Placeholder values keyed by upper-case names such as TITLE or CONTENT, passed as the variables
   * of loadTemplate.
   */
  Hashtable htmlOutputItems=new Hashtable();
  String htmlOutput="";

  /**
   * Named HTML snippets loaded from a skin file by loadHtmlPortion and read back by
   * getHtmlPortion.
   */
  DefinitionFile htmlPortions=new DefinitionFile();

// -------------------------------------------------------------------------------------------------------------------
  public SelraNix(HttpServletRequest req, HttpServletResponse res)
  {
    httpRequest=req;
    httpResponse=res;
    // ButtonsLayout gets this object, so it can read the request state that init and
    // authentication fill in later.
    sessy=new Session(req);
    butty=new ButtonsLayout(this);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void setHtmlOuputItem(String name,String value)
  {
    // Hashtable rejects nulls, so a null name or value throws NullPointerException here.
    if(htmlOutputItems.containsKey(name)) htmlOutputItems.remove(name);
    htmlOutputItems.put(name,value);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getHtmlOuputItem(String name)
  {
    // An unknown name yields "", so callers can concatenate the result without a null check.
    if(htmlOutputItems.containsKey(name))
      return(String)htmlOutputItems.get(name);
    return "";
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getHtmlPortion(String name)
  {
    return getHtmlPortion(name, null);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public int getHtmlIntPortion(String name)
  {
    // A missing portion gives "", so this throws NumberFormatException unless the named portion
    // holds a plain integer.
    return new Integer(getHtmlPortion(name, null)).intValue();
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getHtmlPortion(String name, String[][] replacements)
  {
    String value="";
    if(htmlPortions.getProperties().containsKey(name))
      value=(String)htmlPortions.getProperties().get(name);

    if(replacements!=null)
    {
      // Each pair is {name, value} and replaces "$"+name, so {{"COUNT","3"}} turns "$COUNT files"
      // into "3 files"; pairs apply in array order, so an earlier, shorter name can consume part
      // of a later, longer one.
      for(int i=0;i<replacements.length;i++)
        value=Utils.replaceAll(value,"$"+replacements[i][0],replacements[i][1]);

      return value;
    }
    else
      return value;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void loadHtmlPortion(String f)
  {
    try
    {
      // A missing or unreadable file only prints the stack trace, leaving any portions loaded
      // earlier in place.
      htmlPortions.loadFile("com/selranix/"+skinpath+"/"+f);
    }
    catch(IOException e)
    {
      e.printStackTrace();
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void addHtmlOutput(String s)
  {
    htmlOutput+=s;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getHtmlOutput()
  {
    return htmlOutput;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public boolean isAdminUser()
  {
    return userid.intValue()==0;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public boolean isRegularUser()
  {
    return userid.intValue()>0;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public boolean isDemoMode()
  {
    return false; // STUB !!!
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void setLabels(String file)
  {
    // lang must already be set by setLang or the session, because it selects the folder, as in
    // com/selranix/lang/<lang>/login_labels.inc.
    labelsFile.loadFile("com/selranix/lang/"+lang+"/"+file+"_labels.inc");
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getLabelText(String name)
  {
    // A missing label becomes "", so templates silently drop an undefined label.
    String s=labelsFile.getProperties().getProperty(name);

    if(s==null) return "";
    else return s;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void setLabelText(String name,String value)
  {
    // Changes only the labels held in memory for this request.
    if(labelsFile.getProperties().containsKey(name))
      labelsFile.getProperties().remove(name);

    labelsFile.getProperties().put(name,value);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void message(String msgCode)
  {
    message(msgCode,"","");
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void message(String msgCode,String firstParam)
  {
    message(msgCode,firstParam,"");
  }

  // -------------------------------------------------------------------------------------------------------------------
  public boolean haveMessages()
  {
    return messages.length()>0;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void message(String msgCode,String firstParam,String secondParam)
  {
    // Starts from the text already gathered and joins the new message with <br>. With a code, the
    // text comes from messages.txt. With an empty code, firstParam is appended as raw text.
    // Example: with messages empty and the code's text "Cannot open $p1", message(code,"a.txt")
    // yields "Cannot open a.txt".
    String msg=messages;

    if(msg.length()>0) msg+="<br>";
    if(msgCode.length()>0)
    {
      msg+=getMessageText(msgCode);

      if(firstParam.length()>0)
      {
        // The placeholders are replaced only when firstParam is non-empty, and the replacement
        // runs over the whole accumulated text, not only the new message.
        msg=Utils.replaceAll(msg,"$p1",firstParam);
        msg=Utils.replaceAll(msg,"$p2",secondParam);
      }
      if(CommonConfig.letsLog) log("messages",msg);
    }
    else
      msg+=firstParam;

    // Stores the combined text and republishes it as MESSAGES, so a template filled later shows
    // every message.
    rawMessage(msg);
  }

  // -------------------------------------------------------------------------------------------------------------------
  private void rawMessage(String msg)
  {
    messages=msg;
    if(htmlOutputItems.containsKey("MESSAGES"))
      htmlOutputItems.remove("MESSAGES");

    htmlOutputItems.put("MESSAGES",msg);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void init()
  {
    // Picks the action: a non-empty Dir parameter wins, then File, then the Action parameter. Dir
    // and File also set the target, passed through decrypt.
    String requestedAction="";

    if(getFilteredHttpParameter("Dir","").length()>0)
    {
      requestedAction="Dir";
      dir=decrypt(getFilteredHttpParameter("Dir",""));
    }
    else if(getFilteredHttpParameter("File","").length()>0)
    {
      requestedAction="File";
      file=decrypt(getFilteredHttpParameter("File",""));
    }
    else
    {
      requestedAction=getFilteredHttpParameter("Action","");
      if(requestedAction==null) requestedAction="";
    }
    if(requestedAction.equals("Exit"))
    {
      exit=getFilteredHttpParameter("Exit","");
      if(exit==null) exit="";

      // Exit is non-empty from here on, so the substring below cannot fail. For example, an Exit
      // value of "users" becomes the action "UsersPage", while an empty Exit or "Dir" returns to
      // the folder named by Path.
      if(exit.length()==0) exit="Dir";
      if(exit.equals("Dir"))
      {
        requestedAction="Dir";
        dir=decrypt(getFilteredHttpParameter("Path",""));
      }
      else
        requestedAction=exit.substring(0, 1).toUpperCase() + exit.substring(1)+"Page";
    }
    action=requestedAction;
    // "Folders" is an alias of "Dir", and an empty action also falls back to "Dir".
    if(action.equals("Folders")) action="Dir";

    if(action.length()==0) action="Dir";
    if(dir.length()==0) dir="";

    // The INDEX item must be set before any template is filled, because forms post back to this
    // URI.
    index=httpRequest.getRequestURI();
    setHtmlOuputItem("INDEX", index);

    if(CommonConfig.letsLog)
    {
    	 // The request time is captured as the Date's default string.
    	 String time=""+Calendar.getInstance().getTime();
       log("ip",httpRequest.getRemoteAddr());
       log("date",time);
       log("action",action);
       if(action.equals("Dir")) loggy.logValue("Dir",dir);
       if(action.equals("File")) loggy.logValue("File",file);
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void setLang()
  {
    // An earlier setting of lang is kept, which makes a repeated call return here without
    // reloading labels.
    if(lang.length()>0) return;

    String Lang=getFilteredHttpParameter("Lang","");
    if(Lang==null) Lang="";

    if(Lang.length()>0) lang=Lang;
    else lang=CommonConfig.LANGUAGE;
    // Loads the labels file that chooseModule chose, then clears the name so later calls do not
    // load it again.
    if(labels.length()>0) setLabels(labels);

    labels="";
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void setSkin()
  {
    // Only an unset skinpath is chosen here; for example, Skin=blue gives "skins/blue", and with
    // no parameter the configured default skin is used.
    if(skinpath.length()==0)
    {
      String skin=getFilteredHttpParameter("Skin","");
      String sp="skins/"+skin;

      if(skin.length()>0) skinpath=sp;
      else skinpath="skins/"+CommonConfig.SKIN;
    }
    // Recomputed on every call, so the images path follows a skinpath restored later from the
    // session.
    images=skinpath+"/images";
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void chooseModule() throws IOException // chooses the right module depending on the value of action
  {
    // Multipart posts carry the chosen items as a Vector under "Obj[]".
    if(formParameters.containsKey("Obj[]"))
    	selectedObjects=(Vector)formParameters.get("Obj[]");

    path=getFilteredHttpParameter("Path","");
    if(path==null) path="";

    // Each branch sets the module for the action, and most also set which labels file setLang or
    // authentication will load. An action that no branch lists, such as "Dir", leaves module and
    // labels as they were.
    if(action.equals("LoginPage") || action.equals("Logout") || action.equals("HelpPage") || action.equals("ForgotPwd"))
    {
      module="login";
      labels="login";
    }
    else
    if(action.equals("Download") || action.equals("File"))
    {
      // Re-reads File straight from the request, replacing the value init set.
      file=getFilteredHttpParameter("File","");
      module="browse";
    }
    else
    if(action.equals("GroupsPage") || action.equals("EditGroupPage") || action.equals("AddGroupPage") ||
    		action.equals("DeleteGroupPage") || action.equals("SaveGroup") || action.equals("AddUserToGroup") ||
    		action.equals("RemoveUserFromGroup") || action.equals("DeleteGroup"))
    {
      module="group";
      labels="grouser";
    }
    else
    if(action.equals("SendPwd") || action.equals("AccountPage") || action.equals("UsersPage") || action.equals("AddUserPage") ||
      action.equals("EditUserPage") || action.equals("DeleteUserPage") || action.equals("SaveAccount") ||
      action.equals("ChangePwd") || action.equals("SaveUser") || action.equals("AddGroupToUser") ||
      action.equals("RemoveGroupFromUser") || action.equals("DeleteUser") || action.equals("EnableUser") ||
      action.equals("DisableUser") || action.equals("RemovePwd"))
    {
      module="user";
      labels="grouser";
    }
    else
    if(action.equals("FolderPermsPage") || action.equals("EditPermsPage") || action.equals("SavePerms") ||
       action.equals("AddGroupToFolder") || action.equals("RemoveGroupFromFolder"))
    {
      // Only the permission actions take the folder name from the request.
      folderName=getFilteredHttpParameter("FolderName","");
      module="folder";
      labels="folder";
    }
    else
    if(action.equals("NewFolderPage") || action.equals("NewFolder"))
    {
      module="folder";
      labels="folder";
    }
    else
    if(action.equals("NotifyPage") || action.equals("Notify"))
    {
      module="notify";
      labels="notify";
    }
    else
    if(action.equals("EditNotesPage") || action.equals("SaveNotes") || action.equals("DeleteNotes") || action.equals("Notify"))
    {
      // The notes module sets no labels file, so labels keeps its earlier value.
      module="notes";
    }
    else
    if(action.equals("UploadPage") || action.equals("Upload") || action.equals("Replace") ||
       action.equals("CopyPage") || action.equals("Copy") ||
       action.equals("RenamePage") || action.equals("Rename") ||
       action.equals("MovePage") || action.equals("Move") ||
       action.equals("DeletePage") || action.equals("Delete"))
    {
      module="filesys";
      labels="filesys";
    }
    else
    if(action.equals("UploadPage"))
      labels="filesys";
  }

  // -------------------------------------------------------------------------------------------------------------------
	public String authentication()
	{
		// Returns "" unless a login fails, in which case it returns the exception's message. A
		// missing session leaves logname empty and records a message instead. setLang and setSkin
		// run first so that even the login and error pages have a language and a skin.
		logname="";

		setLang();
		setSkin();

		if(action.equals("Logout"))
		{
			// Logout only ends the session; no user data is loaded afterwards.
			sessy.destroy(this);
			return "";
		}

		// acty must be non-null here; actions that it reports as free access skip the session
		// check completely.
		if(acty.freeAccess()) return "";

		if(action.equals("Login"))
		{
			String Logname=getFilteredHttpParameter("Logname","");

			if(CommonConfig.letsLog) log("parameters","Logname="+Logname);

			if(Logname==null) return "";
			// An empty or missing login name returns without an error and without starting a
			// session.
			if(Logname.length()==0) return "";

			// The password is read with logging turned off, so it never reaches the request log,
			// though it is still filtered like any other parameter.
			String Password=getFilteredHttpParameter("Password","",false);
			User user=new User(this);
			try
			{
				// verify reports a failed check by throwing; the exception's message becomes the
				// return value, and the session is left untouched.
				user.verify(Logname,Password);
				userid=new Integer(user.userId);
				fullname=user.fullName;
				nopwd=new Boolean(user.noPassword);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			    return e.getMessage();
			}
			logname=Logname;
			path="";
			// A new session stores the identity together with lang and skinpath, so later requests
			// keep the language and skin chosen at login.
			sessy.startNew();

			sessy.register("userid",userid);
			sessy.register("logname",logname);
			sessy.register("fullname",fullname);
			sessy.register("lang",lang);
			sessy.register("skinpath",skinpath);
			sessy.register("nopwd",nopwd);

			// After a successful login the request carries on as a folder listing.
			acty.setAction("Dir");
			return "";
		}

		// Downloads get a private cache policy instead of the no-cache headers that showPage sets
		// for HTML pages.
		if((action.equals("File") || action.equals("Download")))
			httpResponse.setHeader("Cache-Control", "private");

		sessy.retrieve(this);
		if(!sessy.isValid())
		{
			logname="";
			// The message code tells an expired session (with its own demo variant) apart from a
			// request that had no session.
			if(sessy.hasExpired())
			{
				if( CommonConfig.d() )
					message("DEMO_SESSION_EXPIRED");
				else
					message("SESSION_EXPIRED");
			}
			else
				message("NO_SESSION");
			return "";
		}

		// These casts assume that the session holds the same types registered at login.
		userid=(Integer)sessy.getVar("userid");
		logname=(String)sessy.getVar("logname");
		fullname=(String)sessy.getVar("fullname");
		lang=(String)sessy.getVar("lang");
		if(lang!=null && lang.length()>0)
		{
			// Labels are still pending here only when setLang returned early, so the labels load
			// in the session's language.
			if(labels.length()>0) setLabels(labels);

			labels="";
		}
		
		// setSkin reads skinpath.length(), so the session must hold a String here; an empty value
		// falls back to the Skin parameter or the default skin.
		skinpath=(String)sessy.getVar("skinpath");
		setSkin();
		nopwd=(Boolean)sessy.getVar("nopwd");
		return "";
	}

  // -------------------------------------------------------------------------------------------------------------------
  public void showPage() // shows a section of the program as dinamically generated html
  {
    // The log is written before any output is built, so it records the request even if page
    // building fails.
    if(CommonConfig.letsLog) loggy.write();

    if(page.equals("login") && isDemoMode()) // if the demo mode was selected, redirect the user to the index page
    {
    	// With no messages, only a Location header is set and the method returns without any page
    	// body.
    	if(messages.length()==0)
    	{
    		httpResponse.setHeader("Location",CommonConfig.DEMO_URL);
    		return;
    	}
    	else // print the message and wait for the user to continue
    	{
      	addHtmlOutput("<HTML><HEAD></HEAD><BODY><PRE>$MESSAGES</PRE>");
      	addHtmlOutput("<A HREF='" + CommonConfig.DEMO_URL + "' >CONTINUE</A>");
      	addHtmlOutput("</BODY></HTML>");
    	}
      return;
    }

    // These four headers make the browser fetch each page again instead of showing a cached copy.
    httpResponse.setDateHeader("Last-Modified",System.currentTimeMillis()); // avoid old different versions of the page to pop up
    httpResponse.setDateHeader("Expires",System.currentTimeMillis()+1000); // avoid old different versions of the page to pop up
    httpResponse.setHeader("Cache-Control","no-cache, must-revalidate"); // avoid old different versions of the page to pop up
    httpResponse.setHeader("Pragma","no-cache"); // avoid old different versions of the page to pop up
    // In the mode selected by CommonConfig.d(), a notice fills MESSAGES when no other message
    // exists.
    if(messages.length()==0 && CommonConfig.d())
      rawMessage("<font color=\"#0000FF\">Evaluation version<BR>You can register at <a href=\"http://www.vendor-portal.example\">www.vendor-portal.example</a></font>");

    // A non-empty page selects a form page from the action's inner template; otherwise the folder
    // listing is shown.
    if(page.length()>0)
      showActionPage();
    else
      showMainPage();
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void showActionPage()
  {
    // The title comes from a label named after the page; for example, page "UsersPage" reads
    // "l_userspage_title".
    setHtmlOuputItem("TITLE",getLabelText("l_"+page.toLowerCase()+"_title"));
    setHtmlOuputItem("CURRENTFOLDER",butty.getCurrentFolder());
    setHtmlOuputItem("ADMINBUTTONS",butty.getAdminButtons());
    if(!page.equals("login"))
      setHtmlOuputItem("BACK",butty.getBack());
    setHtmlOuputItem("FOLDERIMG",butty.getFolderImg());

    // These hidden fields carry the session id, page, path, folder, language and exit target into
    // the next post; the Action field is left empty.
    String content=sessy.getSIDfield()+"\n";
    content+="<INPUT TYPE='hidden' NAME='Action' value=''>\n";
    content+="<INPUT TYPE='hidden' NAME='Page' value='"+page+"'>\n";
    content+="<INPUT TYPE='hidden' NAME='Path' value='"+path+"'>\n";
    if(folderName.length()>0)
      content+="<INPUT TYPE='hidden' NAME='FolderName' value='"+folderName+"'>\n";
    if(lang.length()>0)
      content+="<INPUT TYPE='hidden' NAME='Lang' value='"+lang+"'>\n";
    if(acty.exit.length()>0)
      content+="<INPUT TYPE='hidden' NAME='Exit' value='"+acty.exit+"'>\n";


    // The inner template is filled first and becomes CONTENT, which the outer action template then
    // places inside the page.
    content+=loadTemplate(acty.getInnerTemplate(page,""),htmlOutputItems);
    setHtmlOuputItem("CONTENT",content);

    addHtmlOutput(loadSkinTemplate("action_template.html",htmlOutputItems));
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void showMainPage()
  {
    // The portions must be loaded before FILE_COLUMNS is read; for example, a value of 3 gives a
    // colspan of 6.
    loadHtmlPortion("main_portions.inc");
    colspan= getHtmlIntPortion("FILE_COLUMNS")*2;

    // Folders receives this object and builds the listing from its current path and state.
    Folders f=new Folders(this);

    setHtmlOuputItem("CONTENT",f.getContent());
    setHtmlOuputItem("BUTTONS",butty.getButtons());

    addHtmlOutput(loadSkinTemplate("main_template.html",htmlOutputItems));
}

  // -------------------------------------------------------------------------------------------------------------------
  protected String filterString(String s,String more)
  {
    // Null and empty input both give "", so callers never see null from here.
    if(s==null) s="";
    if(s.length()==0) return s;

    String r="";
    String chars=CommonConfig.VALID_CHARS+more;

    // Input longer than MAX_DATA_LENGTH is cut off. Each character that is neither in VALID_CHARS
    // nor in more is replaced by ILLEGAL_REPLACE_CHAR. For example, if '<' is not in the set,
    // "a<b" keeps its length, with '<' replaced.
    for(int i=0;i<Math.min(s.length(),CommonConfig.MAX_DATA_LENGTH);i++)
    {
      if(chars.indexOf(s.charAt(i))>-1)
        r+=s.charAt(i);
      else
        r+=CommonConfig.ILLEGAL_REPLACE_CHAR;
    }
    return r;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getFormParameter(String name)
  {
    // Multi-value fields such as "Obj[]" are stored as Vectors, so asking this method for one of
    // them throws ClassCastException.
    if(formParameters.containsKey(name))
      return (String)formParameters.get(name);

    return "";
  }

  // -------------------------------------------------------------------------------------------------------------------
  public Vector getFormVectorParameter(String name)
  {
    // Returns null, not an empty Vector, when the field was not posted.
    if(formParameters.containsKey(name))
      return (Vector)formParameters.get(name);

    return null;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void parseFormContent() throws IOException,FileUploadException
  {
    String sType=httpRequest.getContentType();

    // Only multipart bodies are parsed (the content type must contain "form-data" in any letter
    // case); any other body is left to the servlet's own parameters.
    if(sType==null) return; // No form submitted

    if(sType.toUpperCase().indexOf("FORM-DATA")==-1) return;

    File tempDir=new File(CommonConfig.WF_DIR+File.separator+"temp");
    // The temp folder under WF_DIR is created on demand and receives upload parts that exceed the
    // 1024-byte memory threshold.
    if(!tempDir.exists()) tempDir.mkdir();

    FileUpload fileUpload=new FileUpload(new DefaultFileItemFactory(1024,tempDir));
    List list=fileUpload.parseRequest(httpRequest);

    for(Iterator ite=list.iterator();ite.hasNext();)
    {
      FileItem item=(FileItem)ite.next();

      if(item.isFormField())
      {
        String name=item.getFieldName();
        String value=item.getString();

  			// The two list fields are matched in any letter case but stored under the name exactly
  			// as posted; the first value creates the Vector and later values are appended to it.
  			if(name.equalsIgnoreCase("Obj[]") || name.equalsIgnoreCase("Groups[]"))
  			{
  				Vector objects=new Vector();
  				if(formParameters.containsKey(name))
  							 objects=(Vector)formParameters.get(name);
  				else formParameters.put(name,objects);

  				objects.add(value);
  			}
  			else formParameters.put(name,value);
      }
      else
      {
        uploadedData=item;
        uploadedFileName=item.getName();
      }
    }
  }

  // -------------------------------------------------------------------------------------------------------------------
  private String extractElement(String header,String e)
  {
    String name="";
    int p=header.toLowerCase().indexOf(e.toLowerCase());
    if(p>0)
    {
      name=header.substring(p+e.length(),header.length()).trim();

      if(name.indexOf(";")>0)
        name=name.substring(1,name.indexOf(";")).trim();

      if(name.indexOf("=")==0)
        name=name.substring(2,name.length()).trim();

      if(name.indexOf("\"")==0)
        name=name.substring(2,name.length()).trim();

      if(name.indexOf("\"")==name.length()-1)
        name=name.substring(0,name.length()-1).trim();
    }
    return name;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getFilteredHttpParameter(String name,String more)
  {
    return getFilteredHttpParameter(name,more,true);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getFilteredHttpParameter(String name,String more,boolean allowLog)
  {
    // A non-empty multipart field wins; otherwise the normal request parameter is used, and "" is
    // returned when neither exists.
    String value=getFormParameter(name);

    if(value.length()==0)
      value=httpRequest.getParameter(name);

    if(value==null) return "";

    // Every value is filtered and truncated before use, and logged only when allowLog is true.
    value=filterParam(value,more);
    if(CommonConfig.letsLog && allowLog) loggy.logValue(name,value);

    return value;
  }

  /**
   * Filters the array in place, applying the same rules to each element.
   */
  protected void filterParam(String[] values,String more) { for(int i=0;i<values.length;i++) values[i]=filterString(values[i],more); }

  // -------------------------------------------------------------------------------------------------------------------
  protected String filterParam(String value,String more)
  {
    return filterString(value,more);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getAbsolutePath(String firstPart,String secondPart)
  {
    // Builds an absolute path under BASE_DIR; when both parts are empty, the current path is used
    // instead.
    String abs=CommonConfig.BASE_DIR;

    if(firstPart.length()==0 && secondPart.length()==0) firstPart=path; // use current path

    // Any ".." segment in either part is rejected with IllegalArgumentException, before anything
    // is joined to BASE_DIR.
    if(hasParentSegment(firstPart) || hasParentSegment(secondPart))
      throw new IllegalArgumentException("Path outside of the base folder");

    if(firstPart.length()>0) abs+="/"+firstPart;
    if(secondPart.length()>0) abs+="/"+secondPart;
    // Doubled slashes from the joins are collapsed; for example, "docs/" plus "a.txt" joins as
    // ".../docs//a.txt" and becomes ".../docs/a.txt".
    abs=Utils.replaceAll(abs,"//","/");
    return abs;
  }

  // -------------------------------------------------------------------------------------------------------------------
  private static boolean hasParentSegment(String p)
  {
    if(p==null) return false;
    // Splits on both '/' and '\', so "a/../b" and "a\..\b" both count as parent steps, while
    // "a..b" does not; segments are trimmed, so " .. " counts too.
    String[] parts=p.split("[/\\\\]");
    for(int i=0;i<parts.length;i++)
      if(parts[i].trim().equals("..")) return true;
    return false;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String getMessageText(String msgCode)
  {
    FlatPropertiesFile texts=null;
    try
    {
      // messages.txt is read again on every call, from the folder of the current lang.
      texts=new FlatPropertiesFile("com/selranix/lang/"+lang+"/"+ "messages.txt");
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // A file that cannot be read gives warning text instead of an exception, so callers always
      // get a string to show.
      return "WARNING: Can't open message file.<br>Message Code: "+msgCode+"<BR> reason: "+e.getMessage();
    }

    if(texts.getProperties().containsKey(msgCode))
      return texts.getProperties().getProperty(msgCode);
    return "WARNING: Message not defined in message file.<br>Message Code: "+msgCode;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String loadLanguageTemplate(String file,Hashtable variables)
  {
    // Resolves the template inside the current language folder.
    return loadTemplate("com/selranix/lang/"+lang+"/"+file,variables);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String loadSkinTemplate(String file,Hashtable variables)
  {
    // Resolves the template inside the current skin folder.
    return loadTemplate("com/selranix/"+skinpath+"/"+file,variables);
  }

  // -------------------------------------------------------------------------------------------------------------------
  public String loadTemplate(String file,Hashtable variables)
  {
    ResourceFile templateFile=null;
    try
    {
      // An unreadable template gives "", so the page section is simply left empty.
      templateFile=new ResourceFile(file);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return "";
    }
    String template=templateFile.getContent();

    int initPos=0,key1Pos,key2Pos,ascii;
    String key="",result="";

    while(true)
    {
      // Scans for {key} markers from left to right; once no '{' or no later '}' remains, the rest
      // of the template is copied unchanged.
      key1Pos=template.indexOf("{",initPos);
      key2Pos=template.indexOf("}",key1Pos+1);

      if(key1Pos==-1) break;
      if(key2Pos==-1) break;

      result+=template.substring(initPos,key1Pos);
      key=template.substring(key1Pos+1,key2Pos);
      ascii=template.charAt(key1Pos+1);
      // A key whose first character is below 'A' (space, digit, punctuation), or an empty key as
      // in "{}", is written back unchanged with its braces. The lookup below still runs afterwards
      // and may append a value for the same key.
      if(ascii<'A' || key.length()==0) // key starts below 'A' (space, digit, punctuation) or is empty: keep the braces as they are
        result+="{"+key+"}";
      else
        if(key.charAt(0)>='a') key="l_"+key;

      // "l_" keys read labels, and all other keys read the variables map, where a missing entry
      // adds nothing; for example, {TITLE} becomes the TITLE item.
      if(key.startsWith("l_"))
        result+=getLabelText(key);
      else
        if(variables.get(key)==null)
          result+="";
        else
          result+= variables.get(key);
      // Scanning resumes just after the closing brace, so a value that was inserted is never
      // scanned for markers itself.
      initPos=key2Pos+1;
    }
    result+=template.substring(initPos);
    return result;
  }

  // -------------------------------------------------------------------------------------------------------------------
  public void log(String field,String value)
  {
    // Only records the pair; loggy.write in showPage writes it out.
    loggy.logValue(field,value);
  }

// -------------------------------------------------------------------------------------------------------------------
	public String encrypt(String string) { return string; }

// -------------------------------------------------------------------------------------------------------------------
	public String  decrypt(String string) { return string; }

// -------------------------------------------------------------------------------------------------------------------
	public String getContentType()
	{
		// May be null when the request has no body; parseFormContent treats that case as no form
		// submitted.
		return  httpRequest.getContentType();
	}

// -------------------------------------------------------------------------------------------------------------------
	public InputStream getInputStream() throws IOException
	{
		return httpRequest.getInputStream();
	}

// -------------------------------------------------------------------------------------------------------------------
	public String getName() { return null; }

// -------------------------------------------------------------------------------------------------------------------
	public OutputStream getOutputStream() throws IOException { return null; }
}
