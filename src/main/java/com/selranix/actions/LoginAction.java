package com.selranix.actions;

import com.selranix.User;

/** Class that controls all actions on Login page. 

    @see Action
 */  
public class LoginAction  extends Action {


  /**
   * Indicates if method can be accessed without checking the user's
   * session.
   *
   * @return true to indicate that checking is not done
   */
  
  public boolean freeAccess() {
    // Login, logout and password recovery must be reachable without a valid session.
    return true;
  }

  /**
   * Shows the login page with a logged-out message.
   */  
  public void logout() {
    request.message("LOGGED_OUT");
    setPage("login");
  }

  /**
   * Opens the page to input the email to send the new password
   * 
   */  
  public void helpPage() {
    setPage("forgotten");
    setExit("login");
  }
  
  /**
   * Generates a new password for user and sends it by e-mail.
   * 
   */  
  public void forgotPwd() {

    String email = request.getFilteredHttpParameter("EMail","@");  
    User user = new User(request);
    String psw = ""; 

    try {
        // On any failure, no mail is sent and the forgotten-password page is shown again with a
        // message.
        psw = user.setNewPassword(email);
    } catch (Exception e) {
        e.printStackTrace();
        request.message("NO_SUCH_USER");
        helpPage();
        return;
    }
 
    // A fresh NotifyAction is bound to this request, so its mail messages appear on the same
    // response.
    NotifyAction n = new NotifyAction();
    n.setRequest(request);
    n.sendNewPassword(email,psw);
    setPage("login");
  }
  
}
