/*
 * Handles every GET and POST by building a SelraNix request and running it through a fixed
 * pipeline. The steps are: parse the form, pick a module, load its Action subclass by name,
 * authenticate, then set up the language and common templates. From there the request takes one of
 * three paths: a free-access action with no login, the login form when nobody is logged in, or a
 * permission check followed by the requested action. The page is written to the response only if
 * nothing has been written yet. The finally block disconnects the request's database on every exit
 * path, including early returns and exceptions.
 */
package com.selranix;

import com.selranix.actions.Action;
import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet extends HttpServlet
{
	/** Initialize global variables */
    public void init(ServletConfig config) throws ServletException
    {
	    System.out.println("Webby servlet initialized");
	    // Configuration is loaded once here, before any request uses CommonConfig.
	    CommonConfig.loadConfig(config);
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
    	SelraNix webbyRequest = new SelraNix(request, response);
    	try
		{
    		webbyRequest.parseFormContent();
		}
    	catch (Exception e2)
		{
    		e2.printStackTrace();
    		throw new ServletException(e2);
		}
    	
    	try
    	{
    		webbyRequest.init();
    		
    		try
    		{
    			webbyRequest.chooseModule();        			
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			throw new ServletException(e);
    		}
    		
    		webbyRequest.acty = null;
    		if(webbyRequest.module.length()>0)
    		{
    			// The module name is capitalised and suffixed, so module "upload" loads
    			// com.selranix.actions.UploadAction. Any failure to load it becomes a
    			// ServletException.
    			String classname=webbyRequest.module.substring(0,1).toUpperCase() + webbyRequest.module.substring(1) + "Action";
    			try
    			{
    				webbyRequest.acty= (Action)Class.forName("com.selranix.actions." +classname).newInstance();
    			}
    			catch (Exception e1)
    			{
    				e1.printStackTrace();
    				throw new ServletException(e1);
    			}
    			// The reflectively built action has no request until this call, while the default
    			// Action receives it through its constructor.
    			webbyRequest.acty.setRequest(webbyRequest);
    		}
    		else
    		{
    			// Actions class
    			webbyRequest.acty = new Action(webbyRequest);
    		}
    		
    		// Granting Access to webby:
    		
    		webbyRequest.logname = "";
    		
    		// An empty logname afterwards is what selects the login form below, and the returned
    		// text becomes that form's message.
    		String loginError = webbyRequest.authentication();
    		
    		
    		if(CommonConfig.letsLog){
    		// log session
    			webbyRequest.log("session",webbyRequest.sessy.session.getId());
    			
    			webbyRequest.log("logname",webbyRequest.logname);
    		}
    		/* ********************** 
    		 * Language choice
    		 */
    		if(webbyRequest.lang.length() == 0){
    			webbyRequest.setLang();
    		}
    		
    		webbyRequest.loadHtmlPortion("common_portions.inc");
    		
    		// after setLang!
    		webbyRequest.setLabels("common");
    		
    		/* *********************
    		 *  FREE Access
    		 */
    		if(webbyRequest.acty.freeAccess()){
    			
       			webbyRequest.acty.setAction("");
       			
       			// Esecuzione dell'azione predefinita:
   				webbyRequest.acty.execute();
   		
   				webbyRequest.showPage();
   		
   		
           		sendHtmlOutput(webbyRequest);
   				
    			
   				debugStatus(webbyRequest);
   				// A free-access action returns here, so it never passes the permission checks; the
   				// finally block still disconnects.
   				return;
    		}
    		
    		
    		/* **********************
    		 * login Form
    		 */
    		if(webbyRequest.logname.length() ==0){
    			
    			webbyRequest.setLabels("login");
    
    			webbyRequest.message(loginError, "");
    			
    			webbyRequest.acty.setPage("login");
    			
    			// The typed login name is read back so the redisplayed form can show it.
    			webbyRequest.logname = webbyRequest.getFilteredHttpParameter("LOGNAME","");
    			
    			webbyRequest.showPage();
    			
    			debugStatus(webbyRequest);
    			
    			sendHtmlOutput(webbyRequest);
    			return;
    			
    		}
    		/* **********************
    		 * Permissions Handling
    		 */
    		
    		webbyRequest.userplevel = webbyRequest.acty.getFolderPL(webbyRequest.acty.getPermPath());
    		
   			// PERM_ACTIONS maps an action name to a level string. A missing entry, or one that is
   			// not a number, leaves -1 and so UNSUPPORTED_ACTION. An action mapped to "2" with
   			// userplevel 1 gives NOT_AUTHORIZED.
   			webbyRequest.actionplevel = -1;
   			try{
   				String tmp = (String)CommonConfig.PERM_ACTIONS.get(webbyRequest.action);
       			if(tmp != null && tmp.length() > 0)
       				webbyRequest.actionplevel = new Integer(tmp);
       		}
       		catch(Exception e){
       			e.printStackTrace();
       		}
       		if(webbyRequest.actionplevel==-1){
       			
       			webbyRequest.message("UNSUPPORTED_ACTION", webbyRequest.action);
       		}
       		
       		/* Evaluate permissions */
       		else if(webbyRequest.userplevel < webbyRequest.actionplevel){
   			
       			webbyRequest.message("NOT_AUTHORIZED");
       		}
       		
       		// Any queued message, including ones raised earlier in the request, stops the
       		// requested action and falls back to the root folder view.
       		if(webbyRequest.messages.length() > 0){
       			
       			// if we have some messages, then we don't execute the current action.
       			
       			if(webbyRequest.action.length() >0)
       				webbyRequest.acty.setAction("Dir");
       			webbyRequest.dir = "";
       		}
       		// *** Visualizzazione diretta di una particolare cartella ( Dir Action ) ***
       		
       		if(webbyRequest.action.equalsIgnoreCase("Dir")){
       			// Security 
       			if(webbyRequest.dir.indexOf("..")  != -1){
       				
       				webbyRequest.message("NOT_AUTHORIZED");
       			}
       			else{
       				if(webbyRequest.dir.length() > 0 && !Utils.getFile(CommonConfig.BASE_DIR + "/" + webbyRequest.dir).isDirectory()){
       					webbyRequest.message("INVALID_FOLDER");
       				}
       				else{
           				webbyRequest.path = webbyRequest.dir;
       				}
       				// The chosen path is kept in the session, so later requests without a Dir
       				// value reopen it.
       				webbyRequest.sessy.register("Path", webbyRequest.path);	
       			}
       		}
       		/* ********************
       		Executing the current action 
       		 **********************/
			webbyRequest.acty.setAction("");
			
			// Esecuzione dell'azione predefinita:
				webbyRequest.acty.execute();
		
				webbyRequest.showPage();
		
		
        		sendHtmlOutput(webbyRequest);
				
	    	
				debugStatus(webbyRequest);

				
    		
    	} 
    	finally
    	{
    		webbyRequest.db.disconnect();
    	}
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
    {
    	// POST goes through exactly the same pipeline as GET.
    	doGet(request, response);
    } 

    private void sendHtmlOutput(SelraNix webbyRequest)
    {
    	// a download has already been written to the output stream
    	if(webbyRequest.httpResponse.isCommitted()) return;
    	try
		{
    		PrintWriter printer = webbyRequest.httpResponse.getWriter();
    		printer.print(webbyRequest.htmlOutput);
    		printer.flush();
    		printer.close();
		}
		catch (IOException e)
		{				
			e.printStackTrace();
		}    	
    }
    
    private void debugStatus(SelraNix webbyRequest)
    {
    }
}
