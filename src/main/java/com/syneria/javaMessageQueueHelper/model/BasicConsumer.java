/*
 * Pairs a QueueingConsumer with the channel it was set up on, so callers can read deliveries and
 * later ack them on that channel; after the one-argument constructor, getChannel returns null.
 */
package com.syneria.javaMessageQueueHelper.model;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

/**
 * 消费者封装体
 *
 */
public class BasicConsumer {
	
	private QueueingConsumer consumer;
	
	private Channel channel;
	
	public BasicConsumer(QueueingConsumer consumer) {
		this.consumer = consumer;
	}
	
	public BasicConsumer(QueueingConsumer consumer, Channel channel) {
		this.consumer = consumer;
		this.channel = channel;
	}

	public QueueingConsumer getConsumer() {
		return consumer;
	}

	public Channel getChannel() {
		return channel;
	}
	
}
