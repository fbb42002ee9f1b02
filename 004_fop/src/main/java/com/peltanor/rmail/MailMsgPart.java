/*
 * Holds one body part's data and MIME settings; MailMsg calls toBodyPart when it assembles the
 * message.
 */
package com.peltanor.rmail;

import jakarta.activation.DataHandler;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;

/**
 * One part of a mail message: text, or binary data sent as an attachment named FileName.
 * Encoding is the transfer encoding: 0 = 8bit, 1 = base64, 2 = quoted-printable.
 */
public class MailMsgPart {

	/**
	 * Indexed by Encoding, so a value outside 0 to 2 makes toBodyPart throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ENCODINGS = { "8bit", "base64", "quoted-printable" };

	public String ContentType = "text";
	public String ContentSubType = "plain";
	public int Encoding = 0;
	public String FileName = null;

	private byte[] data = new byte[0];

	public void setData(String text, int encoding) {
		data = text.getBytes(StandardCharsets.UTF_8);
		Encoding = encoding;
	}

	public void setBinaryData(byte[] data) {
		this.data = data;
	}

	MimeBodyPart toBodyPart() throws MessagingException {
		String type = (ContentType + "/" + ContentSubType).toLowerCase();
		// setData stores text as UTF-8, so text types are labelled with that charset; the type is
		// lowercased first, so the prefix test ignores case.
		if (type.startsWith("text/"))
			type += "; charset=UTF-8";
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
		part.setHeader("Content-Transfer-Encoding", ENCODINGS[Encoding]);
		if (FileName != null)
			part.setFileName(FileName);
		return part;
	}
}
