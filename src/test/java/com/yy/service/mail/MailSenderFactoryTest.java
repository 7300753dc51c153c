/*
 * Runs a GreenMail SMTP server on localhost:3025 with the user from the example settings, sends a
 * message through the factory's sender, and checks that it arrives with the same subject, sender
 * and text body. finally stops the server so the port is freed even when an assertion fails.
 */
package com.yy.service.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** An SMTP server on the port of the example's mailServer-* settings, with their user. */
public class MailSenderFactoryTest {
	@Test
	public void mailFromTheFactorysSenderArrives() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.setUser("yy@localhost", "yy@localhost", "yymail");
		greenMail.start();
		try {
			// send returning true only means it reported success; waitForIncomingEmail confirms
			// delivery within 5 s.
			assertTrue(MailSenderFactory.getSender().send("to@localhost", "你好", "邮件内容"));
			assertTrue(greenMail.waitForIncomingEmail(5000, 1));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertEquals("你好", message.getSubject());
			assertEquals("yy@localhost", message.getFrom()[0].toString());
			assertEquals("邮件内容", message.getContent());
		} finally {
			greenMail.stop();
		}
	}
}
