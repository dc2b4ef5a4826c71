/*
 * Pairs a payload's raw bytes with its content type for publishing; neither field is checked or
 * defaulted here.
 */
package com.syneria.javaMessageQueueHelper.model;

/**
 * 消息包装体
 *
 */
public class Message {
	
	/** 内容类型 */
	private ContentType contentType;
	
	/** 消息体 */
	private byte[] body;

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
	
}
