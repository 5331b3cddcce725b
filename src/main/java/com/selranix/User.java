/*
 * Checks login credentials against the users table and issues new passwords. Each method opens its
 * own Database and disconnects it in finally, even when it throws. verify leaves its results in
 * userId, fullName and noPassword, while setNewPassword writes request.logname and
 * request.password.
 */
package com.selranix;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.security.SecureRandom;
import java.sql.ResultSet;

/* User functions */
public class User extends SelraNixObject{

	public String userId = null;
	public String fullName = null;
	public boolean noPassword = false;
	
	public User(SelraNix selranix){
		super(selranix);
	}
	
	// escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(String value){
		if(value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Fails with INVALID_USER_PWD for an unknown login or a wrong password, and with DISABLED_USER
	 * unless status is "E" in any case. A stored password that is empty or null marks the account
	 * with noPassword and skips the comparison.
	 */
	public void verify(String logName, String password) throws Exception{
		Database db = new Database();
		try
		{db.connect();
		
		String q1 = "SELECT status, id, fullname,psw from users WHERE logname = '"+escapeSql(logName)+"'";
		
		userId = null;
		fullName = null;
		
			ResultSet rs =  db.query(q1);
			if(! rs.next()){
				throw new Exception("INVALID_USER_PWD");				
			}
			if(!rs.getString("status").toUpperCase().equals("E"))
			{
				throw new Exception("DISABLED_USER");
			}

			// Both the wasNull check and the null check fold a missing password into "".
			String pwd = rs.getString("psw");
			if(rs.wasNull())
				pwd="";

			if (pwd == null)
				pwd = "";
			
			userId = rs.getString("id");
			fullName = rs.getString("fullName");
			
			if(pwd.length()==0)
			{
				noPassword = true;
				return;
			}
			
			// The stored value is compared with the MD5 of MD5_PREFIX followed by the typed
			// password.
			String passwordMD5 = Utils.md5(CommonConfig.MD5_PREFIX + password);
					
			if(!pwd.equals(passwordMD5)){
				userId = null;
				fullName = null;
				throw new Exception("INVALID_USER_PWD");	
			}
			
			noPassword = false;
		}
		finally
		{
			db.disconnect();
		}
	}
	
	public String setNewPassword(String user) throws Exception{
		Database db = new Database();
		try{
		db.connect();
		
		String lookCondition ="";

		// A numeric argument is looked up by id, anything else by email, and the same condition
		// picks the row to update.
		if(Utils.isNumeric(user)){
			lookCondition=" id =  "+user;
		}
		else{
			lookCondition=" email = '"+escapeSql(user)+"'";
		}
		
 		String q1 = "SELECT logname, id FROM users WHERE "+lookCondition;
 		ResultSet rs =  db.query(q1);
 		String 	uid = "";
 		this.request.logname = "";
 		if(!rs.next()){
				throw new Exception("User not found");			
 		}
 		uid = rs.getString("id");
 		this.request.logname = rs.getString("logName");
 		
 		// generate a random number:
 		int newPsw = new SecureRandom().nextInt(1000000);
 		// The new password is the random number as a plain decimal string with no padding, so 4821
 		// stays "4821". Only its salted MD5 is stored, and the plain text is returned.
 		this.request.password = "" + newPsw;
 
 		String md5Key = Utils.md5(CommonConfig.MD5_PREFIX + this.request.password);
 		 		
 		q1 ="UPDATE users SET psw = '"+md5Key+"' WHERE "+lookCondition;
 		
 		db.update(q1);
 		return this.request.password;
		}
		finally{
			db.disconnect();
		}
	}
	
}
