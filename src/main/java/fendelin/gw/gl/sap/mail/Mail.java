/*
 * Sends a text alert by mail: findMail reads the recipient list from the environment and hands it
 * to sendMail, which uses the same text as both subject and body.
 */
package fendelin.gw.gl.sap.mail;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class Mail {

	static final Logger logger = Logger.getLogger(Mail.class);

	// Alert to the list in emailFendelinGL
	public static void findMail(String text) {
		sendMail(System.getenv("emailFendelinGL"), text);
	}

	// SMTP server from the system properties mail.smtp.host, mail.smtp.port and mail.from
	public static void sendMail(String emailList, String text) {
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
			message.setFrom();
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(emailList));
			message.setSubject(text, "UTF-8");
			message.setText(text, "UTF-8");
			Transport.send(message);
		} catch (Exception ex) {
			// Any failure is only logged with its message and never reaches the caller.
			logger.error("erro sendMail " + ex.getMessage());
		}
	}
}
