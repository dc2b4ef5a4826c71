package com.syneria.javaMessageQueueHelper.cache;

import com.syneria.javaMessageQueueHelper.model.BasicConsumer;
import com.syneria.javaMessageQueueHelper.model.ChannelCache;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.QueueingConsumer;

import java.io.IOException;

/**
 * Keeps one channel and one subscribed consumer for each thread.
 */
public class QueueingConsumerCache {
	
	private static String queueName;
	private static boolean isAutoAck;
	
	private static ThreadLocal<Channel> channles = new ThreadLocal<Channel>() {
		@Override
		protected Channel initialValue() {
			Channel channel = ChannelCache.getChannel();
			return channel;
		}
	};
	
	/**
	 * Created on the first get in a thread. It subscribes with the queue name and ack mode last
	 * written to the static fields.
	 */
	private static ThreadLocal<QueueingConsumer> consumers = new ThreadLocal<QueueingConsumer>() {
		protected QueueingConsumer initialValue() {
			Channel channel = channles.get();
			QueueingConsumer consumer = new QueueingConsumer(channel);
			try {
				channel.basicConsume(queueName, isAutoAck, consumer);
				return consumer;
			} catch (IOException e) {
				// A failed subscription surfaces as an unchecked exception from consumers.get().
				throw new IllegalStateException("消费者与channel绑定异常");
			}
		};
	};
	
	/**
	 * 获取BasicConsumer实例
	 * @param queue 队列名称
	 * @param isAuto 是否自动确认
	 * @return
	 */
	public static BasicConsumer getBasicConsumer(String queue, boolean isAuto){
		// These statics are shared by all threads and are read only when a thread's consumer is
		// created. Later calls with another queue reuse the existing consumer.
		QueueingConsumerCache.queueName = queue;
		QueueingConsumerCache.isAutoAck = isAuto;
		if(consumers.get() != null){
			BasicConsumer basicConsumer = new BasicConsumer(consumers.get());
			return basicConsumer;
		}
		return null;
	}
	
	/**
	 * 获取QueueingConsumer实例
	 * @param queue
	 * @param isAuto
	 * @return
	 */
	public static QueueingConsumer getQueueingConsumer(String queue, boolean isAuto){
		QueueingConsumerCache.queueName = queue;
		QueueingConsumerCache.isAutoAck = isAuto;
		if(consumers.get() != null){
			return consumers.get();
		}
		return null;
	}
	
	/**
	 * 重置当前线程的信道与消费者
	 */
	public static void removeConsumers(){
		// Drops this thread's cached channel, then subscribes a new consumer with the last stored
		// queue name and ack mode.
		try {
			channles.remove();
			Channel channel = ChannelCache.getChannel();
			QueueingConsumer consumer = new QueueingConsumer(channel);
			consumers.set(consumer);
			channel.basicConsume(queueName, isAutoAck, consumer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
