package com.syneria.javaMessageQueueHelper.business;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

/**
 * Creates and closes RabbitMQ channels on a connection the caller already holds.
 */
public interface IChannelFactory {
	
	/**
	 * 使用一个可用连接建立通道
	 * @param conn 可用连接
	 * @return channel
	 */
	public Channel createChanel(Connection conn);
	
	/**
	 * 关闭参数指定的channel
	 * @param channel
	 */
	public void closeChannel(Channel channel);
	
	

}
