/*
 * Stand-in for the commercial RMail library's MailMsgPart: one text part of a MailMsg.
 */
package com.java4less.rmail;

public class MailMsgPart {
	String data = "";

	public void setData(String data, int encoding) {
		this.data = data;
	}
}
