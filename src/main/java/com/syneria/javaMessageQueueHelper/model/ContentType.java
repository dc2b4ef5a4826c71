/*
 * Lists the message content types, each carrying the MIME string sent as the message's
 * content-type property.
 */
package com.syneria.javaMessageQueueHelper.model;

/**
 * 消息内容类型
 *
 */
public enum ContentType {
	
	MESSAGE_CONTENTTYPE_JSON("application/json");
	
	private final String value;
	
	private ContentType(String value){
		this.value = value;
	}
	
	/**
	 * 获取内容类型的值
	 * @return 内容类型
	 */
	public String getValue(){
		return value;
	}
	
}
