/*
 * Wraps the container session, always creating one, and tracks whether it has been started, is
 * valid and has expired. startNew marks a fresh login and sets an expiry time. retrieve accepts a
 * stored session only when it holds an expiry and an Integer userid and the expiry is still ahead.
 * On success it pushes the expiry forward; in every other case it destroys the session.
 */
package com.selranix;

import com.selranix.config.CommonConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Class allowing the sessions management and their security*/

public class Session{
	
	boolean started = false;
	boolean valid = false;
	boolean expired = false;
	
	HttpSession session = null;
	
	public Session(HttpServletRequest req){
		
		session = req.getSession(true);
		
	}

	public void startNew(){
		started = true;
		valid=true;
		if(!CommonConfig.d()){
			// SESSION_EXPIRE_MINUTES is converted to milliseconds, so 30 gives 1,800,000 ms. When
			// CommonConfig.d() is true a fixed 300000 ms, five minutes, is used instead.
			this.register("expires",new Long(System.currentTimeMillis()+(CommonConfig.SESSION_EXPIRE_MINUTES*60*1000)));
		}
		else	
		{
		
			this.register("expires",new Long(System.currentTimeMillis()+300000));
					
		}
	}
	

	
	public void start(){
		
		if(started)
			return;
		started = true;
		
		
	}
	
	public void retrieve(SelraNix request){
		
		if(started)
			return;
		this.start();
		
		
		started = true;
			
		if(!verifyFields()){
			// Missing fields make the session invalid but not expired, so hasExpired reports only
			// a timeout.
			expired = false;
			destroy(request);
			return;
		}
		

		
		long expires = ((Long)getVar("expires")).longValue();
		
		if(System.currentTimeMillis() > expires){
			expired = true;
			destroy(request);
			return;
		}

		expired = false;
		
		valid = true;
		// When d() is true the expiry is not renewed, so the five minutes set by startNew are not
		// extended.
		if(!CommonConfig.d()){
			register("expires",new Long(System.currentTimeMillis()+(CommonConfig.SESSION_EXPIRE_MINUTES*60*1000)));
		}	
	}	

	public boolean verifyFields(){
		
		if(session.getValue("expires")==null){
			return false;
		}
		
		if(session.getValue("userid") == null){
			return false;
		}
		
		if(!(session.getValue("userid") instanceof Integer)){
			return false;
		}
		
		return true;
		
	}
	
	public boolean isValid(){
		return valid;
	}
	
	public boolean hasExpired(){
		return expired;
	}
	
	public void register(String var, Object value){
		
		session.putValue(var,value);
		
	} 
	
	public Object getVar(String var){
	
		return session.getValue(var);
	} 
	
	public void unregister(String var){
		session.removeValue(var);
	} 
	
	public void destroy(SelraNix request){
		if(!started)
			this.start();
		
		if (CommonConfig.letsLog) {
			request.log("session", session.getId());
			request.log("logname", (String)getVar("logname"));
		}
			
		// The language is copied out before invalidate, so the next page keeps the user's
		// language.
		if( session.getValue("lang") != null){
			request.lang = (String)session.getValue("lang");
		}	
		session.invalidate();
		valid = false;
	}

	/* Getting Links and fields */


	public String getUrl(String text){
		
		// URLs are returned unchanged.
		return text;
	} 

	public String getSIDfield(){

		// The hidden field carries the container's session id under the name PHPSESSID.
		return  "<INPUT TYPE='HIDDEN' NAME='PHPSESSID' VALUE='"+session.getId()+"'>";

	} 

}
