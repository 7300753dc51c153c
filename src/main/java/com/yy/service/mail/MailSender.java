/*
 * Sends plain-text mail over SMTP through one JavaMail session built in the constructor. The login
 * name doubles as the sender address. send reports failure by logging and returning false rather
 * than throwing.
 */
package com.yy.service.mail;

import com.yy.log.Logger;
import com.yy.util.StringUtil;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 邮件发送器：经 SMTP 发送邮件，发件人为登录用户
 */
public class MailSender
{
	private final String username;
	
	private final Session session;
	
	public MailSender(String smtp, int port, boolean ssl, final String username, final String password)
	{
		this.username = username;
		
		Properties props = new Properties();
		props.put("mail.smtp.host", smtp);
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
		// Authentication is requested only when a username is given; the Authenticator below then
		// supplies the stored credentials.
		props.put("mail.smtp.auth", String.valueOf(!StringUtil.isEmpty(username)));
		
		// Session.getInstance returns a new session for each sender, not the shared default
		// session.
		session = Session.getInstance(props, new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(username, password);
			}
		});
	}
	
	/**
	 * 发送一封邮件
	 * @param to 收件人
	 * @param subject 主题
	 * @param content 内容
	 * @return 是否发送成功
	 */
	public boolean send(String to, String subject, String content)
	{
		try
		{
			MimeMessage message = new MimeMessage(session);
			// The username must therefore be a valid address. InternetAddress.parse also accepts a
			// comma-separated list of recipients.
			message.setFrom(new InternetAddress(username));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject, "UTF-8");
			message.setText(content, "UTF-8");
			Transport.send(message);
			return true;
		}catch(Exception e)
		{
			Logger.printStackTrace("邮件发送失败，to[" + to + "]", e);
			return false;
		}
	}
}
