/*
 * Stand-in for the commercial RMail library's MailMsg, which no package registry serves.
 * It holds only the members that NotifyAction calls and hands the message on to JavaMail,
 * which sends it to smtpServer (JavaMail's own mail.smtp.port system property sets the port).
 */
package com.java4less.rmail;

import java.util.Properties;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailMsg {
	public String from = "";
	public String subject = "";
	public String smtpServer = "";
	public String smtpUser = "";
	public boolean debug = false;

	Vector recipients = new Vector();
	Vector parts = new Vector();

	public void addRecipient(String address) {
		recipients.add(address);
	}

	public void addPart(MailMsgPart part) {
		parts.add(part);
	}

	/**
	 * Sends the message; 0 when it was sent, 1 when it was not.
	 */
	public int mail() {
		try {
			Properties props = new Properties();
			props.putAll(System.getProperties());
			props.put("mail.smtp.host", smtpServer);
			Session session = Session.getInstance(props);
			session.setDebug(debug);
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(from));
			for (int i = 0; i < recipients.size(); i++)
				msg.addRecipients(Message.RecipientType.TO, InternetAddress.parse((String) recipients.elementAt(i)));
			msg.setSubject(subject, "UTF-8");
			String text = "";
			for (int i = 0; i < parts.size(); i++)
				text += ((MailMsgPart) parts.elementAt(i)).data;
			msg.setText(text, "UTF-8");
			Transport.send(msg);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
}
