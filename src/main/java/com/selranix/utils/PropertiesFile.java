/*
 * Reads a classpath file of $name = value; statements into a Properties map, expanding array(...)
 * values into one entry per key; loadFile finds statements that may span lines and addProperty
 * parses each.
 */
package com.selranix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertiesFile {
	
	protected Properties properties = new Properties();
	
	public void loadFile(String resource) {
		boolean inDefine = false;
		String defineStr = "";
		BufferedReader is = null;
		try {
			InputStream ins = Utils.getResource(resource);
			if (ins == null) {
				throw new IOException("Properties file not found "+resource);
			}
			is = new BufferedReader(new InputStreamReader(ins));
			String line = is.readLine();
			while (line != null) {
				if (!inDefine) {
					if (line.toUpperCase().trim().startsWith("$")) {					
						defineStr = "";
						inDefine = true;
					}
				}
				if (inDefine) {								
					// Lines are joined without separators until one ends in ";".
					defineStr += line;
					if (line.toUpperCase().trim().endsWith(";")) {					
						inDefine = false;
						addProperty(defineStr);
					}
				}
				line = is.readLine();
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	protected void addProperty(String s) {
		s = s.trim();
		s = s.substring("$".length());
		s = s.substring(0, s.length() - ";".length());		
		s = s.trim();
		int p = s.indexOf("=");
		String name = s.substring(0, p);
		String value = s.substring(p + 1);
		name = name.trim();
		value = value.trim();
		// Only single quotes are stripped; a double-quoted value keeps its quotes.
		if ((value.charAt(0) == '\'')) {
			value = value.substring(1, value.length() - 1);
		}		
		// Array entries are split on commas and "=>"; $db = array(host => 'localhost', port =>
		// '3306'); stores db_host=localhost and db_port=3306, dropping each value's outer
		// characters. A comma inside a value splits it too.
		if (value.startsWith("array(")) {
			String item;
			String subname;
			String subvalue;
			value = value.substring("array(".length());
			value = value.substring(0, value.length() - ")".length());
			p = value.indexOf(",");
			while (p > 0) {
				item = value.substring(0, p);
				value = value.substring(p + 1, value.length());
				p = item.indexOf("=>");
				subname = item.substring(0, p).trim();
				subvalue = item.substring(p + 2, item.length()).trim();				
				properties.put(name+"_"+subname, subvalue.substring(1, subvalue.length() - 1));				 
				p = value.indexOf(",");
			}
			item = value;
			p = item.indexOf("=>");
			subname = item.substring(0, p).trim();
			subvalue = item.substring(p + 2, item.length()).trim();
			properties.put(name+"_"+subname, subvalue.substring(1, subvalue.length() - 1));
		} else {
			properties.put(name, value);
		}
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	
	
}
