/*
 * Hands each thread its own channel on the connection from BaseConstant, creating it through
 * ChannelFactoryImpl on first use and again whenever the cached one has been closed.
 */
package com.syneria.javaMessageQueueHelper.model;

import com.syneria.javaMessageQueueHelper.business.IChannelFactory;
import com.syneria.javaMessageQueueHelper.business.impl.ChannelFactoryImpl;
import com.syneria.javaMessageQueueHelper.constant.BaseConstant;
import com.rabbitmq.client.Channel;

/**
 * Keeps one channel on the shared connection for each thread.
 */
public final class ChannelCache {
	
	private static IChannelFactory channelFactory = new ChannelFactoryImpl();
	
	private static ThreadLocal<Channel> channels = new ThreadLocal<Channel>();
	
	private ChannelCache(){
	}
	
	/**
	 * 获取当前线程的信道，信道不存在或已关闭时重新创建
	 * @return channel
	 */
	public static Channel getChannel(){
		Channel channel = channels.get();
		// A channel closed by the broker or by a dropped connection is replaced and stored, not
		// handed back.
		if(channel == null || !channel.isOpen()){
			channel = channelFactory.createChanel(BaseConstant.getInstance().getConnection());
			channels.set(channel);
		}
		return channel;
	}
	
}
