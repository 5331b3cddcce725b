package com.selranix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceFile {	
	
	String content = "";
	
	/**
	 * The lower-cased resource name is tried second and wins when both exist; the stream opened
	 * first is then closed unread.
	 */
	public ResourceFile(String resource) throws Exception {
		BufferedReader is = null;
		InputStream ins = getClass().getClassLoader().getResourceAsStream(resource);
		if (ins != null) {
			is = new BufferedReader(new InputStreamReader(ins));
		}
		ins = getClass().getClassLoader().getResourceAsStream(resource.toLowerCase());
		if (ins != null) {
			if (is != null)
				is.close();
			is = new BufferedReader(new InputStreamReader(ins));
		}
		if (is == null) {
			throw new IOException("Definition file not found "+resource);
		}
		String line = is.readLine();		
		while (line != null) {			
			// Every line, the last included, ends in "\n" whatever line endings the resource used.
			content += line + "\n";
			line = is.readLine();
		}		
		is.close();
	}
	
	public String getContent() {
		return content;
	}
	
}
