/*
 * Loads a classpath file of name=value lines into a Properties map, one property per line, with
 * later names overwriting earlier ones.
 */
package com.selranix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class FlatPropertiesFile {
	
	protected Properties properties = new Properties();
	
	public FlatPropertiesFile(String resource) throws IOException {
		InputStream ins = Utils.getResource(resource);
		if (ins == null) {
			throw new IOException("Properties file not found "+resource);
		}
		BufferedReader is = new BufferedReader(new InputStreamReader(ins));
		String line = is.readLine();
		while (line != null) {
			addProperty(line);
			line = is.readLine();
		}
		is.close();
	}

	protected void addProperty(String s) {		
		// Splits at the first "=" and trims both sides; a line without one, even an empty line,
		// makes substring throw and fails the constructor.
		int p = s.indexOf("=");
		String name = s.substring(0, p).trim();
		String value = s.substring(p + 1).trim();		
		properties.put(name, value);
	}
	
	public Properties getProperties() {
		return properties;
	}
	
}
