/*
 * Opens a channel on a connection that is already open, limits it to one unacknowledged message at
 * a time and attaches listeners that log returned messages and channel shutdown. Failures are
 * printed to standard output and turned into a null result rather than an exception.
 */
package com.syneria.javaMessageQueueHelper.business.impl;

import com.syneria.javaMessageQueueHelper.business.IChannelFactory;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ReturnListener;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ChannelFactoryImpl implements IChannelFactory {

	public Channel createChanel(Connection conn){
		Channel channel = null;
		if(conn != null && conn.isOpen()){
			try {
				channel = conn.createChannel();
				// A prefetch of 1 means the broker sends this channel's consumers only one
				// unacknowledged message until an ack arrives.
				channel.basicQos(1);
				if(!channel.isOpen()){
					System.out.println("信道不能被打开");
					return null;
				}
				channel.addReturnListener(new ReturnListener() {
					@Override
					public void handleReturn(int replyCode, String replyText, String exchange, String routingKey, AMQP.BasicProperties properties,
							byte[] body) throws IOException {
						System.out.println("请确保路由是否正确");
					}
				});
				channel.addShutdownListener(new ShutdownListener() {
					
					@Override
					public void shutdownCompleted(ShutdownSignalException cause) {
						System.out.println("信道被关闭");
					}
				});
				return channel;
			} catch (IOException e) {
				System.out.println("无法创建信道");
				// channel is still null here when createChannel itself failed; closeChannel
				// accepts null.
				closeChannel(channel);
				return null;
			}
		}else{
			System.out.println("服务器连接未被打开");
			return null;
		}
	}

	public void closeChannel(Channel channel) {
		if(channel != null && channel.isOpen()){
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}
	}

}
