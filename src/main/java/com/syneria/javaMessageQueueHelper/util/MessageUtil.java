package com.syneria.javaMessageQueueHelper.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 消息工具
 *
 */
public final class MessageUtil {
	
	/** Keeps ids made in the same millisecond apart. */
	private static final AtomicLong SEQUENCE = new AtomicLong();
	
	private MessageUtil(){
	}
	
	/**
	 * 生成消息ID
	 * @param date 生成时间
	 * @return 消息ID
	 */
	public static String getMessageId(Date date){
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date) + SEQUENCE.incrementAndGet();
	}
	
}
