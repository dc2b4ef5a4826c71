/*
 * Acknowledges one delivery on a given channel as a Runnable; multiple is false so only this tag
 * is acked, and an IOException is printed rather than thrown.
 */
package com.syneria.javaMessageQueueHelper.thread;

import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * 确认应答任务
 *
 */
public class SendAckTask implements Runnable {
	
	private Channel channel;
	
	private long deliveryTag;
	
	public SendAckTask(Channel channel, long deliveryTag) {
		this.channel = channel;
		this.deliveryTag = deliveryTag;
	}

	@Override
	public void run() {
		try {
			channel.basicAck(deliveryTag, false);
		} catch (IOException e) {
			System.out.println("消息确认失败");
			e.printStackTrace();
		}
	}
	
}
