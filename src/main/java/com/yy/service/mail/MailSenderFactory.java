/*
 * Builds one MailSender from the mailServer settings in WebConfig on the first getSender call and
 * returns that same cached sender afterwards, so later config changes are not picked up. SSL is on
 * only when mailServer-ssl is exactly "1".
 */
package com.yy.service.mail;

import com.yy.util.NumberUtil;
import com.yy.web.config.WebConfig;

/**
 * 邮件发送器工厂
 */
public class MailSenderFactory
{
	/**
	 * 邮件服务
	 */
	private static MailSender service = null;
	
	/**
	 * 获取邮件发送器
	 * @return
	 */
	public static MailSender getSender()
	{
		if( service == null )
			service = new MailSender(
					WebConfig.getConfig("mailServer-smtp"),
					NumberUtil.parseInt(WebConfig.getConfig("mailServer-port")),
					WebConfig.getConfig("mailServer-ssl").equals("1"),
					WebConfig.getConfig("mailServer-username"),
					WebConfig.dePassword(WebConfig.getConfig("mailServer-password"))
				);
		return service;
	}
}
