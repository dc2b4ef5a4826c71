/*
 * Runs MessageQueueHelper end to end against a local RabbitMQ broker: each test declares a purged
 * queue bound to a direct exchange, publishes through the helper and reads back with get,
 * basicConsume or the returned QueueingConsumer. The tests cover message properties and headers,
 * reconnecting after closeConnection, one connection for racing threads, manual and auto acks,
 * switching and interrupting auto-ack consumers, and errors on deleted or missing queues.
 * awaitConsumers polls the broker over a channel, while awaitNoMessages runs rabbitmqctl, which
 * must be on the path.
 */
package com.syneria.javaMessageQueueHelper.messageQueueHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syneria.javaMessageQueueHelper.constant.BaseConstant;
import com.syneria.javaMessageQueueHelper.model.BasicConsumer;
import com.syneria.javaMessageQueueHelper.model.ChannelCache;
import com.syneria.javaMessageQueueHelper.model.ContentType;
import com.syneria.javaMessageQueueHelper.model.Message;
import com.syneria.javaMessageQueueHelper.property.PropertiesManager;
import com.syneria.javaMessageQueueHelper.util.ConstantUtil;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.QueueingConsumer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * Publishing, consuming and acks through MessageQueueHelper against the local broker.
 */
public class MessageQueueHelperTest {
	
	private static final String EXCHANGE = "helper_test";
	
	private MessageQueueHelper mqh = MessageQueueHelper.getInstance();
	
	@Test
	public void publishSetsPropertiesAndHeaders() throws Exception {
		String queue = declare("helper_test_publish");
		publish(queue, "first");
		publish(queue, "second");
		// Auto-ack gets, so both messages leave the queue and arrive in publish order.
		GetResponse first = mqh.get(queue, true);
		GetResponse second = mqh.get(queue, true);
		assertEquals("first", body(first.getBody()));
		assertEquals("second", body(second.getBody()));
		AMQP.BasicProperties props = first.getProps();
		assertEquals("application/json", props.getContentType());
		assertEquals("utf-8", props.getContentEncoding());
		// Delivery mode 2 marks the message persistent in AMQP.
		assertEquals(Integer.valueOf(2), props.getDeliveryMode());
		assertEquals(PropertiesManager.getMessageQueueProperties().get("appId"), props.getAppId());
		// Two publishes must get different message ids.
		assertNotEquals(props.getMessageId(), second.getProps().getMessageId());
		Map<String, Object> headers = props.getHeaders();
		assertEquals("V05008_1.1", headers.get("sdk_ver").toString());
		// The producer address is expected as this host's IP joined with the broker port 5672.
		assertEquals(ConstantUtil.getIp() + ":5672", headers.get("producer_addr").toString());
		assertFalse(headers.get("producer_pid").toString().isEmpty());
		// sent_time must be a second-resolution timestamp shaped like yyyy-MM-dd HH:mm:ss.
		assertTrue(headers.get("sent_time").toString().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertFalse(headers.get("traker_id").toString().isEmpty());
	}
	
	@Test
	public void publishesAfterCloseConnection() throws Exception {
		String queue = declare("helper_test_reconnect");
		mqh.closeConnection();
		// Confirms the connection really is closed, so the publish below has to reopen it.
		assertFalse(BaseConstant.getInstance().isOpenConnection());
		publish(queue, "again");
		assertEquals("again", body(mqh.get(queue, true).getBody()));
	}
	
	@Test
	public void threadsReconnectOnOneConnection() throws Exception {
		mqh.closeConnection();
		// The closed connection's shutdown listener closes the shared connection too: let it run first.
		Thread.sleep(1000);
		// The latch holds all eight tasks until countDown, so their getConnection calls race each
		// other.
		final CountDownLatch start = new CountDownLatch(1);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<Connection>> results = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			results.add(pool.submit(new Callable<Connection>() {
				@Override
				public Connection call() throws Exception {
					start.await();
					return BaseConstant.getInstance().getConnection();
				}
			}));
		}
		start.countDown();
		Set<Connection> connections = new HashSet<>();
		for (Future<Connection> result : results) {
			connections.add(result.get());
		}
		// One distinct connection across eight concurrent calls means the reconnect does not open
		// extra connections.
		assertEquals(1, connections.size());
	}
	
	@Test
	public void manualAckTakesOneMessageAtATime() throws Exception {
		String queue = declare("helper_test_manual");
		publish(queue, "first");
		publish(queue, "second");
		// The false argument asks for manual acks, so nothing leaves the queue until ack is
		// called.
		QueueingConsumer consumer = mqh.basicConsume(queue, false).getConsumer();
		QueueingConsumer.Delivery first = consumer.nextDelivery(5000);
		assertEquals("first", body(first.getBody()));
		// Prefetch is one: the second message comes only once the first ack has landed.
		assertNull(consumer.nextDelivery(300));
		// Acks by Delivery here and by raw delivery tag below, covering both ack forms.
		mqh.ack(first);
		QueueingConsumer.Delivery second = consumer.nextDelivery(5000);
		assertEquals("second", body(second.getBody()));
		mqh.ack(second.getEnvelope().getDeliveryTag());
		// Confirms both acks reached the broker.
		awaitNoMessages(queue);
	}
	
	@Test
	public void autoAckConsumesInOrder() throws Exception {
		final String queue = declare("helper_test_auto");
		publish(queue, "first");
		publish(queue, "second");
		// Both auto-ack consumes run one after the other on the same fresh worker thread and must
		// return the messages in publish order.
		String bodies = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
			@Override
			public String call() {
				return body(mqh.basicConsume(queue).getBody()) + "," + body(mqh.basicConsume(queue).getBody());
			}
		}).get();
		assertEquals("first,second", bodies);
		awaitNoMessages(queue);
	}
	
	@Test(timeout = 10000)
	public void autoAckConsumeFollowsTheQueueAsked() throws Exception {
		String first = declare("helper_test_first");
		String second = declare("helper_test_second");
		publish(first, "first");
		publish(second, "second");
		assertEquals("first", body(mqh.basicConsume(first).getBody()));
		assertEquals("second", body(mqh.basicConsume(second).getBody()));
		// After moving to the second queue, the first queue must have no consumer left.
		assertEquals(0, awaitConsumers(first, 0));
	}
	
	@Test(timeout = 10000)
	public void interruptedAutoAckConsumeLeavesOneConsumer() throws Exception {
		final String queue = declare("helper_test_interrupted");
		Thread consumer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks on the empty queue; once interrupted the helper is expected to throw
					// IllegalStateException, which is swallowed here.
					mqh.basicConsume(queue);
				} catch (IllegalStateException expected) {
				}
			}
		});
		consumer.start();
		// Interrupts only after the consumer is registered, so the count below reflects a consumer
		// that existed.
		awaitConsumers(queue, 1);
		consumer.interrupt();
		consumer.join();
		// Exactly one consumer must remain registered after the interrupted call.
		assertEquals(1, ChannelCache.getChannel().queueDeclarePassive(queue).getConsumerCount());
	}
	
	@Test(timeout = 10000)
	public void autoAckConsumeKeepsThrowingAfterFailedReset() throws Exception {
		final String queue = declare("helper_test_deleted");
		// Deletes the queue only after the blocked consume below has registered its consumer.
		Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				awaitConsumers(queue, 1);
				ChannelCache.getChannel().queueDelete(queue);
				return null;
			}
		});
		// The first call fails when its queue is deleted; the next two must also throw, and the
		// test timeout catches any call that blocks instead.
		for (int i = 0; i < 3; i++) {
			try {
				mqh.basicConsume(queue);
				fail();
			} catch (IllegalStateException expected) {
			}
		}
	}
	
	@Test
	public void pullAndAck() throws Exception {
		String queue = declare("helper_test_pull");
		publish(queue, "pulled");
		// Manual-ack get: the message stays unacked until ack(response).
		GetResponse response = mqh.get(queue, false);
		assertEquals("pulled", body(response.getBody()));
		mqh.ack(response);
		// Null means the queue has no ready message left.
		assertNull(mqh.get(queue, false));
		awaitNoMessages(queue);
	}
	
	@Test(expected = RuntimeException.class)
	public void consumingMissingQueueThrows() {
		// This queue is never declared, so consuming it must fail.
		mqh.basicConsume("helper_test_missing", false);
	}
	
	private String declare(String queue) throws Exception {
		// Purging clears messages left by earlier runs; binding with the queue name as routing key
		// lets publish reach the queue through the direct exchange.
		Channel channel = ChannelCache.getChannel();
		channel.exchangeDeclare(EXCHANGE, "direct");
		// Non-durable, non-exclusive, not auto-deleted, with no arguments.
		channel.queueDeclare(queue, false, false, false, null);
		channel.queuePurge(queue);
		channel.queueBind(queue, EXCHANGE, queue);
		return queue;
	}
	
	private void publish(String routingKey, String body) throws Exception {
		Message message = new Message();
		message.setContentType(ContentType.MESSAGE_CONTENTTYPE_JSON);
		message.setBody(body.getBytes(StandardCharsets.UTF_8));
		// The routing key equals the queue name, which declare bound on EXCHANGE.
		mqh.publish(EXCHANGE, message, routingKey);
	}
	
	private static String body(byte[] body) {
		return new String(body, StandardCharsets.UTF_8);
	}
	
	/**
	 * Waits until the queue has the given number of consumers, and returns the last count.
	 */
	private static int awaitConsumers(String queue, int expected) throws Exception {
		// -1 never equals a real count, so the loop polls at least once.
		int consumers = -1;
		// Up to 50 polls 100 ms apart, about five seconds; the last count is returned even if it
		// never reached expected.
		for (int i = 0; i < 50 && consumers != expected; i++) {
			Thread.sleep(100);
			consumers = ChannelCache.getChannel().queueDeclarePassive(queue).getConsumerCount();
		}
		return consumers;
	}
	
	/**
	 * Waits until the broker counts no message, ready or unacknowledged, in the queue.
	 */
	private static void awaitNoMessages(String queue) throws Exception {
		int messages = -1;
		// Up to 20 runs of rabbitmqctl with no pause between them; messages stays -1 and fails the
		// assert if the queue is never listed.
		for (int i = 0; i < 20 && messages != 0; i++) {
			Process process = new ProcessBuilder("rabbitmqctl", "-q", "list_queues", "name", "messages").start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = reader.readLine()) != null;) {
				// With -q, rabbitmqctl prints one tab-separated line of name and message count per
				// queue.
				String[] columns = line.split("\t");
				if (columns[0].equals(queue)) {
					messages = Integer.parseInt(columns[1].trim());
				}
			}
			// Waits for the process to exit before the next poll.
			process.waitFor();
		}
		assertEquals(0, messages);
	}
	
}
