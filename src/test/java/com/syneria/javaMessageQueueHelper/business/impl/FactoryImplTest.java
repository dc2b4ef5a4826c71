/*
 * Checks ConnectionFactoryImpl and ChannelFactoryImpl against a broker on localhost: failover
 * across a semicolon-separated host list, the connection timeout taken from config, failure on a
 * host without a port, and opening and closing a channel. JUnit builds a new instance for each
 * test and PropertiesManager returns a new map, so each test's put calls stay within that test.
 */
package com.syneria.javaMessageQueueHelper.business.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syneria.javaMessageQueueHelper.business.factory.MessageConnectionFactory;
import com.syneria.javaMessageQueueHelper.property.PropertiesManager;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.Map;

import org.junit.Test;

/**
 * Connection and channel factories against the local broker.
 */
public class FactoryImplTest {
	
	private ConnectionFactoryImpl connectionFactory = new ConnectionFactoryImpl();
	
	private Map<String, String> config = PropertiesManager.getMessageQueueProperties();
	
	@Test
	public void connectsThroughLaterHostWhenFirstIsDead() {
		// Nothing is expected to listen on 5999, so the port assertion passes only if the factory
		// moves on to the second entry on 5672.
		config.put("host", "localhost:5999;localhost:5672");
		config.put("timeout", "3000");
		Connection conn = connectionFactory.createConnection(config);
		assertTrue(conn.isOpen());
		assertEquals(5672, conn.getPort());
		// The timeout from config must reach the shared MessageConnectionFactory's connection
		// factory.
		assertEquals(3000, MessageConnectionFactory.getInstance().getConnectionFactory().getConnectionTimeout());
		connectionFactory.closeConnection(conn);
		assertFalse(conn.isOpen());
	}
	
	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void hostWithoutPortThrows() {
		// With no colon and port in the entry, the test expects this exception instead of a
		// connection.
		config.put("host", "localhost");
		connectionFactory.createConnection(config);
	}
	
	@Test
	public void createsAndClosesChannel() {
		ChannelFactoryImpl channelFactory = new ChannelFactoryImpl();
		// A null connection yields a null channel instead of an exception.
		assertNull(channelFactory.createChanel(null));
		Connection conn = connectionFactory.createConnection(config);
		try {
			Channel channel = channelFactory.createChanel(conn);
			assertTrue(channel.isOpen());
			channelFactory.closeChannel(channel);
			assertFalse(channel.isOpen());
		} finally {
			connectionFactory.closeConnection(conn);
		}
	}
	
}
