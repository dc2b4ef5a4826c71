/*
 * Entry point for publishing to and consuming from the broker, using the channel that ChannelCache
 * supplies. Acknowledgements are queued to SendAckThreadPool as SendAckTask jobs. The blocking
 * auto-ack consumer is kept per thread by QueueingConsumerCache and rebuilt after any failure.
 * Published messages carry tracing headers filled by getProperty.
 */
package com.syneria.javaMessageQueueHelper.messageQueueHelper;

import com.syneria.javaMessageQueueHelper.cache.QueueingConsumerCache;
import com.syneria.javaMessageQueueHelper.constant.BaseConstant;
import com.syneria.javaMessageQueueHelper.log.LogOperate;
import com.syneria.javaMessageQueueHelper.model.BasicConsumer;
import com.syneria.javaMessageQueueHelper.model.ChannelCache;
import com.syneria.javaMessageQueueHelper.model.Message;
import com.syneria.javaMessageQueueHelper.property.PropertiesManager;
import com.syneria.javaMessageQueueHelper.thread.SendAckTask;
import com.syneria.javaMessageQueueHelper.threadPool.SendAckThreadPool;
import com.syneria.javaMessageQueueHelper.util.ConstantUtil;
import com.syneria.javaMessageQueueHelper.util.MessageUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.lang.management.ManagementFactory;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息队列逻辑核心管理入口
 *
 */
public final class MessageQueueHelper {

	private static volatile MessageQueueHelper messageQueueHelper;
	private volatile DateTimeFormatter dateFormatter;
	/**
	 * Read once from the message queue properties and set as the appId of every published message;
	 * null if the key is absent.
	 */
	private String appId = "";

	
	private MessageQueueHelper() {
		dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		appId = PropertiesManager.getMessageQueueProperties().get("appId");
	}

	/**
	 * 构造一个消息队列管理方法
	 * @return 消息队列管理方法
	 */
	public static MessageQueueHelper getInstance() {
		if (messageQueueHelper == null) {
			synchronized (MessageQueueHelper.class) {
				if (messageQueueHelper == null) {
					messageQueueHelper = new MessageQueueHelper();
				}
			}
		}
		return messageQueueHelper;
	}

	/**
	 * 发布消息
	 * @param exchangeName 交换机名称
	 * @param message message包装体
	 * @param routingKey 路由
	 * @throws Exception 发布消息异常
	 */
	public void publish(String exchangeName, Message message, String routingKey) throws Exception {
		try {
			Channel channel = ChannelCache.getChannel();
			Map<String, Object> headers = new HashMap<>();

			// Fills in the tracing headers and returns the generated message id.
			String messageId = getProperty(headers);
			// Positional BasicProperties: content type from the message, encoding utf-8, the
			// tracing headers, delivery mode 2 (persistent), the message id and appId; all other
			// properties are null.
			AMQP.BasicProperties bp = new AMQP.BasicProperties(message.getContentType().getValue(),
					"utf-8", headers, 2, null, null, null, null, messageId, null, null, null, appId, null);
			// mandatory is true, so a message the exchange cannot route is returned to the
			// channel's return listeners instead of being dropped.
			channel.basicPublish(exchangeName, routingKey, true, bp, message.getBody());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 创建消费者
	 * @param queueName 队列名称
	 * @param autoAck 是否自动确认
	 * @return BasicConsumer 封装体
	 */
	public BasicConsumer basicConsume(String queueName, boolean autoAck) {
		try {
			Channel channel = ChannelCache.getChannel();
			System.out.println(channel.isOpen());
			QueueingConsumer consumer = new QueueingConsumer(channel);
			// Each call subscribes a new consumer. With autoAck false, its deliveries must be
			// acked on this same channel, which the returned BasicConsumer carries.
			channel.basicConsume(queueName, autoAck, consumer);
			return new BasicConsumer(consumer, channel);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("请确保您的队列创建是否正确");
			throw new RuntimeException(e);
		}
	}

	/**
	 * 重新构造，客户端无需再手动确认
	 * @param queueName 队列名称
	 * @return Delivery
	 */
	public QueueingConsumer.Delivery basicConsume(String queueName){
		try {
			// Uses this thread's cached auto-ack consumer; QueueingConsumerCache resubscribes it
			// when the queue name differs from this thread's previous call.
			QueueingConsumer basicConsumer = QueueingConsumerCache.getQueueingConsumer(queueName, true);
			if(basicConsumer == null){
				QueueingConsumerCache.removeConsumers();
				throw new IllegalStateException("basicConsumer未获取到");
			}
			// nextDelivery blocks until a message arrives or the channel shuts down, which
			// surfaces as ShutdownSignalException.
			return basicConsumer.nextDelivery();
		} catch (Exception e) {
			// Any failure, including the IllegalStateException thrown above for a null consumer,
			// first resets this thread's consumer so the next call starts from a fresh
			// subscription, then is rewrapped as IllegalStateException.
			QueueingConsumerCache.removeConsumers();
			if(e instanceof SocketException){
				throw new IllegalStateException("连接异常");
			}
			if(e instanceof ShutdownSignalException){
				throw new IllegalStateException("连接中断");
			}
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 拉模式消费消息
	 * @param queueName 队列名称
	 * @param noAck 是否自动确认
	 * @return GetResponse
	 */
	public GetResponse get(String queueName, boolean noAck) {
		try {
			Channel channel = ChannelCache.getChannel();
			// basicGet returns null when the queue is empty; with noAck false, the message stays
			// unacknowledged until an ack method is called.
			return channel.basicGet(queueName, noAck);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 关闭连接
	 */
	public synchronized void closeConnection(){
		BaseConstant.getInstance().closeConnection();
	}

	/**
	 * 确认应答消息
	 * @param delivery
	 */
	public void ack(QueueingConsumer.Delivery delivery) {
		try {
			if (delivery != null) {
				Channel channel = ChannelCache.getChannel();
				// The ack is sent later by a pool task. Delivery tags are only valid on the
				// channel that delivered them, so the channel ChannelCache returns here must be
				// the one that consumed the message.
				SendAckThreadPool.getSendAckThreadPool().loadTasks(new SendAckTask(channel, delivery.getEnvelope().getDeliveryTag()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 确认应答消息
	 * @param deliveryTag
	 */
	public void ack(long deliveryTag) {
		try {
			Channel channel = ChannelCache.getChannel();
			SendAckThreadPool.getSendAckThreadPool().loadTasks(new SendAckTask(channel, deliveryTag));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void ack(GetResponse response) {
		try {
			Channel channel = ChannelCache.getChannel();
			if (response != null) {
				SendAckThreadPool.getSendAckThreadPool().loadTasks(new SendAckTask(channel, response.getEnvelope().getDeliveryTag()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getProperty(Map<String, Object> headers) {
		String messageId = MessageUtil.getMessageId(new Date());
		// For a runtime name of the form pid@hostname, e.g. "4242@node1", this yields "4242".
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		String sendTime = dateFormatter.format(LocalDateTime.now());
		StringBuilder ipPort = new StringBuilder();
		String ip = ConstantUtil.getIp();
		// getConnection may open a new connection if the current one is closed; this is the
		// broker's port, joined with the local ip into producer_addr.
		int port = BaseConstant.getInstance().getConnection().getPort();
		ipPort.append(ip);
		ipPort.append(":");
		ipPort.append(port);
		
		headers.put("sdk_ver", "V05008_1.1");
		headers.put("producer_addr", ipPort.toString());
		headers.put("producer_pid", pid);
		headers.put("sent_time", sendTime);
		headers.put("traker_id", LogOperate.getTrackIdObj().getTrackId());
		return messageId;
	}

}
