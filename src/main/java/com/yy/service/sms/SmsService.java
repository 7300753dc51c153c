package com.yy.service.sms;

/**
 * 短信服务
 */
public class SmsService
{
	/**
	 * 发送短信
	 */
	public void send()
	{
		
	}
}
