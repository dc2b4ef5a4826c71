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
	
	private static ThreadLocal<String> queueName = new ThreadLocal<String>();
	private static ThreadLocal<Boolean> isAutoAck = new ThreadLocal<Boolean>();
	/** 当前线程已订阅消费者的标签，未订阅时为null */
	private static ThreadLocal<String> consumerTags = new ThreadLocal<String>();
	
	private static ThreadLocal<Channel> channels = new ThreadLocal<Channel>() {
		@Override
		protected Channel initialValue() {
			return ChannelCache.getChannel();
		}
	};
	
	/**
	 * Created on the first get in a thread. It subscribes with this thread's queue name and ack mode.
	 */
	private static ThreadLocal<QueueingConsumer> consumers = new ThreadLocal<QueueingConsumer>() {
		protected QueueingConsumer initialValue() {
			Channel channel = channels.get();
			QueueingConsumer consumer = new QueueingConsumer(channel);
			try {
				consumerTags.set(channel.basicConsume(queueName.get(), isAutoAck.get(), consumer));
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
		setQueue(queue, isAuto);
		if(consumers.get() != null){
			return new BasicConsumer(consumers.get());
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
		setQueue(queue, isAuto);
		if(consumers.get() != null){
			return consumers.get();
		}
		return null;
	}
	
	/**
	 * 记录当前线程的队列名称与确认方式，与已订阅的消费者不同时重新订阅
	 * @param queue
	 * @param isAuto
	 */
	private static void setQueue(String queue, boolean isAuto){
		boolean changed = consumerTags.get() != null && (!queue.equals(queueName.get()) || isAuto != isAutoAck.get());
		queueName.set(queue);
		isAutoAck.set(isAuto);
		if(changed){
			removeConsumers();
		}
	}
	
	/**
	 * 重置当前线程的信道与消费者
	 */
	public static void removeConsumers(){
		// Cancels this thread's consumer, drops its cached channel, then subscribes a new consumer
		// with this thread's queue name and ack mode. The new consumer is kept only once subscribed.
		try {
			String consumerTag = consumerTags.get();
			if(consumerTag != null){
				Channel old = consumers.get().getChannel();
				consumerTags.remove();
				consumers.remove();
				if(old.isOpen()){
					old.basicCancel(consumerTag);
				}
			}
			channels.remove();
			Channel channel = ChannelCache.getChannel();
			QueueingConsumer consumer = new QueueingConsumer(channel);
			consumerTags.set(channel.basicConsume(queueName.get(), isAutoAck.get(), consumer));
			consumers.set(consumer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
