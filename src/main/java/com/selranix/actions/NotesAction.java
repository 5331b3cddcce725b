package com.selranix.actions;

import com.selranix.config.CommonConfig;
import com.selranix.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** Class that controls all actions on notes. 

    @see Action
 */  
public class NotesAction extends Action {

  /**
   * Calculates full path to file with notes.
   *
   * @param file Path to parse or empty to use selected objects
   *
   * @return full path of the notes file
   */   
  public String getFullPath(String file) {
   
    // An empty argument takes the first selected object, which is decrypted before use.
    if (file.length() == 0) file = request.decrypt((String) request.selectedObjects.elementAt(0));
   
    return CommonConfig.BASE_DIR + "/" + getNotesPath(file);
  }

  /**
   * Verifies if permissions for the user to edit the "notes" file 
   *
   * @param file Path to verify or empty to use selected objects
   *
   * @return true if permission exists
   */   
  public boolean verifyPerm(String file) {
    request.acty.setQuitOnError(true);
    if (file.length() == 0) {
      file = getUniqueObject(request.selectedObjects);
      if (file == null) return false;
    }
    // if it is a DIR, apply to its "--" file
    if (Utils.getFile(CommonConfig.BASE_DIR + "/" + file).isDirectory()) file += "/--";
    // Both saving and deleting notes require append permission.
    return verifyPermissions(file, CommonConfig.PL_APPEND);
  }

  /**
   * Shows a page to edit notes for a given file or directory.
   *
   */   
  public void editNotesPage() {
    String file="";

    file = getUniqueObject(request.selectedObjects);
    if (file==null) return;

    if (!verifyPerm(file)) return;

    folderTop = true;

    String html = super.getObjects(request.selectedObjects);
    request.setHtmlOuputItem("OBJECTS", html);
    request.setHtmlOuputItem("NOTES", readNotes(file));
    
    // The Delete button appears only if a notes file already exists.
    if (Utils.getFile(getFullPath(file)).isFile())
     request.setHtmlOuputItem("DELETE_BUTTON", 
                getActionButton("DeleteNotes", request.getLabelText("l_delete" )));
    else
      request.setHtmlOuputItem("DELETE_BUTTON", "");
  }

  /**
   * Saves changes to the file with notes.
   *
   */   
  public void saveNotes() throws UnsupportedEncodingException, IOException {
    
    // Only the first selected object is used. verifyPerm with a non-empty path does not check that
    // exactly one object is selected.
    String file = (String) request.selectedObjects.elementAt(0);
   
    if (!verifyPerm(file)) return;

    // Opening the stream truncates any existing notes. The whole form field replaces them, encoded
    // as UTF-8.
    FileOutputStream  fo = new FileOutputStream(Utils.getFile(getFullPath(file)));
    fo.write(request.getFormParameter("Notes").getBytes("UTF-8"));
    fo.close( );
    request.message("NOTES_UPDATED");
  }

  /**
   * Verifies writing permission and, if exists, deletes the file with notes.
   *
   */   
  public void deleteNotes() {
    String file = (String) request.selectedObjects.elementAt(0);
   
    if (!verifyPerm(file)) return;

    // A message is set only when the delete succeeds. Otherwise nothing is reported.
    if (Utils.isWritable(getFullPath(file))) 
       if (Utils.getFile(getFullPath(file)).delete())
           request.message("NOTES_DELETED");
  }
}
