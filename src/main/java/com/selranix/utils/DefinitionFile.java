/*
 * Reads a classpath text file of DEFINE('name', 'value'); statements into a Properties map,
 * keeping the last value seen for each name; loadFile finds the statements line by line and
 * addProperty parses each one.
 */
package com.selranix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class DefinitionFile {
	
	protected Properties properties = new Properties();
	
	public DefinitionFile() {
	}

	public DefinitionFile(String resource) throws IOException {
		loadFile(resource);
	}
	
	public void loadFile(String resource) throws IOException {
		boolean inDefine = false;
		String defineStr = "";
		InputStream ins = Utils.getResource(resource);
		if (ins == null) {
			throw new IOException("Definition file not found "+resource);
		}
		BufferedReader is = new BufferedReader(new InputStreamReader(ins));
		String line = is.readLine();
		while (line != null) {
			if (!inDefine) {
				if (line.toUpperCase().trim().startsWith("DEFINE(")) {					
					defineStr = "";
					inDefine = true;
				}
			}
			// A statement may span lines, which are joined without separators until a line ends in
			// ");"; one still open at end of file is dropped.
			if (inDefine) {								
				defineStr += line;
				if (line.toUpperCase().trim().endsWith(");")) {					
					inDefine = false;
					addProperty(defineStr);
				}
			}
			line = is.readLine();
		}
		is.close();
	}

	protected void addProperty(String s) {
		s = s.trim();
		s = s.substring("DEFINE(".length());
		s = s.substring(0, s.length() - ");".length());		
		s = s.trim();
		// Split at the first comma; later commas stay in the value.
		int p = s.indexOf(",");
		String name = s.substring(0, p);
		String value = s.substring(p + 1);
		name = name.trim();
		value = value.trim();
		// The name's first and last characters are removed as quotes whatever they are, while the
		// value loses its outer characters only when it begins with a quote.
		name = name.substring(1, name.length() - 1);
		if ((value.charAt(0) == '\'') || (value.charAt(0) == '"')) {
			value = value.substring(1, value.length() - 1);
		}
		if (properties.containsKey(name)) {
			properties.remove(name);
		}
		// Escapes \", \' and \n become their plain characters, so DEFINE('T', 'It\'s'); stores T
		// as It's.
		value = Utils.replaceAll(value, "\\\"","\"");
		value = Utils.replaceAll(value, "\\\'","'");
		value = Utils.replaceAll(value, "\\n","\n");
		properties.put(name, value);
	}
	
	public Properties getProperties() {
		return properties;
	}
	
}
