/*
 * Collects sender, recipients, subject and body parts. mail builds a Jakarta Mail session from the
 * public fields and assembles a multipart MIME message, with every recipient as TO and one body
 * part per MailMsgPart. It then sends the message and turns the outcome into a status code.
 * Settings are read only when mail is called, so fields may change between sends.
 */
package com.peltanor.rmail;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.Properties;
import java.util.Vector;

/**
 * A mail message sent over SMTP.
 */
public class MailMsg {

	public static final int ERROR_CONNECTION = 1;
	public static final int ERROR_AUTHENTICATION = 2;
	public static final int ERROR_REJECTED = 3;

	public boolean debug = false;
	// 0 = PLAIN, 1 = LOGIN, 2 = no authentication
	public int authMethod = 2;
	public String authUser = "";
	public String authPwd = "";
	public int smtpPort = 25;
	public String smtpServer = "localhost";
	public String smtpMyAddress = "localhost";
	public String from = "";
	public String subject = "";

	private Vector recipients = new Vector();
	private Vector parts = new Vector();

	public void addRecipient(String address) {
		recipients.addElement(address);
	}

	public void addPart(MailMsgPart part) {
		parts.addElement(part);
	}

	/**
	 * Sends the message; 0 when the server accepted it, otherwise ERROR_CONNECTION (the server
	 * could not be reached or failed), ERROR_AUTHENTICATION or ERROR_REJECTED (an address or the
	 * message was not accepted).
	 */
	public int mail() {
		Properties props = new Properties();
		props.put("mail.smtp.host", smtpServer);
		props.put("mail.smtp.port", "" + smtpPort);
		props.put("mail.smtp.localhost", smtpMyAddress);
		// Authentication is switched on for methods 0 and 1, and the mechanism list then names
		// PLAIN or LOGIN; with method 2 it is off.
		props.put("mail.smtp.auth", "" + (authMethod != 2));
		props.put("mail.smtp.auth.mechanisms", authMethod == 1 ? "LOGIN" : "PLAIN");
		// Both timeouts are 30 seconds, so an unreachable server ends as ERROR_CONNECTION rather
		// than hanging.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		// getInstance builds a new session on each call, so settings from one send do not carry
		// over.
		Session session = Session.getInstance(props);
		session.setDebug(debug);
		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(from));
			for (int i = 0; i < recipients.size(); i++)
				message.addRecipient(Message.RecipientType.TO, new InternetAddress((String) recipients.elementAt(i)));
			message.setSubject(subject);
			MimeMultipart multipart = new MimeMultipart();
			for (int i = 0; i < parts.size(); i++)
				multipart.addBodyPart(((MailMsgPart) parts.elementAt(i)).toBodyPart());
			message.setContent(multipart);
			if (authMethod == 2)
				Transport.send(message);
			else
				Transport.send(message, authUser, authPwd);
			return 0;
		} catch (AuthenticationFailedException e) {
			e.printStackTrace();
			return ERROR_AUTHENTICATION;
		} catch (SendFailedException | AddressException e) {
			e.printStackTrace();
			return ERROR_REJECTED;
		} catch (MessagingException e) {
			e.printStackTrace();
			return ERROR_CONNECTION;
		}
	}
}
