/*
 * Collects per-request values under lower-cased field names and writes them as one
 * semicolon-separated line, in the order of CommonConfig.LOG_FIELDS.
 */
package com.selranix;

import com.selranix.config.CommonConfig;

import java.util.Hashtable;

public class Logger{

	Hashtable values=new Hashtable();

	public Logger()
	{
		
	}

	public void logValue(String field,String value)
	{
		// A null value is stored as "", and a second value for a field replaces the first.
		if(value == null)
			value = "";
	
		field = field.toLowerCase();
			
		if(!values.containsKey(field))
		{
			values.put(field,value);
		}
		else
		{
			values.remove(field);
			values.put(field , value);
		}
	}
	
	private String truncate(String v){
		if(v.length() > CommonConfig.LOG_TRUNCATE+3)
			v= "..."+v.substring(0, CommonConfig.LOG_TRUNCATE);
		return v;
	}

	public void write(){
		String text = "";
		for(int i=0; i< CommonConfig.LOG_FIELDS.length; i++){
			// A field with no value leaves an empty slot, so columns stay aligned: fields session
			// and logname with only logname set give ;"bob";.
			if(!values.containsKey(CommonConfig.LOG_FIELDS[i])){
				text+=";";
			}
			else{
				if(values.get(CommonConfig.LOG_FIELDS[i]) == null){
					text+=";";
				}
				else{
					text+="\""+values.get(CommonConfig.LOG_FIELDS[i])+"\";";
				}
			}
		}
		CommonConfig.log(text);
		
	}
}
