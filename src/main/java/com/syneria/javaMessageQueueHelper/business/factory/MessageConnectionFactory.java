/*
 * Holds one process-wide RabbitMQ ConnectionFactory behind a lazily created singleton; callers
 * reach it through getInstance().getConnectionFactory() and configure it themselves.
 */
package com.syneria.javaMessageQueueHelper.business.factory;

import com.rabbitmq.client.ConnectionFactory;

/**
 * rabbitMQ 连接工厂提供
 *
 */
public final class MessageConnectionFactory {
	
	private static MessageConnectionFactory connectionFactory;
	/**
	 * Static, so every caller shares and changes the same factory settings; getConnectionFactory
	 * recreates it if it is ever null.
	 */
	private static ConnectionFactory cf;
	
	/**
	 * 构造一个工厂对象
	 */
	private MessageConnectionFactory(){
		cf = new ConnectionFactory();
	}
	
	/**
	 * 获取工厂实例
	 * @return 实例
	 */
	public static MessageConnectionFactory getInstance(){
		if(connectionFactory == null){
			synchronized (MessageConnectionFactory.class) {
				if(connectionFactory == null){
					connectionFactory = new MessageConnectionFactory();
				}
			}
		}
		return connectionFactory;
	}
	
	/**
	 * 获取connectionFactory
	 * @return connectionFactory
	 */
	public ConnectionFactory getConnectionFactory(){
		if(cf == null){
			cf = new ConnectionFactory();
		}
		return cf;
	}
	
	
}
