/*
 * Sends a stored file to the browser as a download. download() takes the single selected object
 * and file() takes request.file; both pass the path to file(String). That method checks the path
 * before setting the response headers and copying the file's bytes in chunks.
 */
package com.selranix.actions;

import com.selranix.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Browse actions; public no-argument methods are invoked by Action.execute() when the
 * corresponding action is requested.
 *
 */

public class BrowseAction extends Action {

        public void download() throws IOException {
                // getUniqueObject returns null after it has already posted a message and
                // refreshed, when no object or more than one object is selected.
                String file=getUniqueObject(request.selectedObjects);
                if(file==null) return;
                file(file);
        }
        public void file() throws IOException { // Download
                file(request.file);
        }
        public void file(String file) throws IOException { // Download
                // verifyIsFile calls finish() on failure, so returning here leaves the response
                // untouched.
                if(!super.verifyIsFile(file)) return;
                String filePath=request.getAbsolutePath(file,"");
                request.httpResponse.setContentType("application/octet-stream");
                request.httpResponse.setContentLength((int)(Utils.getFile(filePath).length()));
                request.httpResponse.setHeader("Content-Disposition","attachment; filename=\""+Utils.basename(file)+"\"");
                FileInputStream is=new FileInputStream(Utils.getFile(filePath));
                try {
                        long rest=is.available();
                        OutputStream os=request.httpResponse.getOutputStream();
                        int chunk=100000; // Write by 100kb
                        // The loop ends when rest reaches zero or when read returns -1 at end of
                        // stream.
                        while(rest>0) {
                                byte b[]=null;
                                // Each buffer holds at most 100000 bytes, or whatever remains. For
                                // 250000 bytes, with full reads, the buffers are 100000, 100000
                                // and 50000.
                                if(rest>chunk) {
                                        b=new byte[chunk];
                                } else {
                                        b=new byte[(int)rest];
                                }
                                int read=is.read(b);
                                if(read<0) break;
                                rest-=read;
                                os.write(b,0,read);
                        }
                        os.close();
                } finally {
                        is.close();
                }
         }
      
}
