/*
 * Builds a RabbitMQ connection from a config map by writing its credentials, virtual host and
 * optional timeout into the shared ConnectionFactory, then connecting to the listed broker
 * addresses. When a created connection shuts down, its listener closes the connection held by
 * BaseConstant and then sleeps 30 seconds on the thread that delivers the shutdown notice.
 */
package com.syneria.javaMessageQueueHelper.business.impl;

import com.syneria.javaMessageQueueHelper.business.IConnectionFactory;
import com.syneria.javaMessageQueueHelper.business.factory.MessageConnectionFactory;
import com.syneria.javaMessageQueueHelper.constant.BaseConstant;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class ConnectionFactoryImpl implements IConnectionFactory {

	public Connection createConnection(Map<String, String> config) {
		Connection conn = null;
		ConnectionFactory connectionFactory = MessageConnectionFactory.getInstance().getConnectionFactory();
		// The "host" key must be present and hold host:port entries separated by semicolons, e.g.
		// "a:5672;b:5673" gives two Address objects; an entry without a port throws
		// ArrayIndexOutOfBoundsException on address[1].
		String[] host = config.get("host").split(";");
		Address[] addr = new Address[host.length];
		if(host.length > 0){
			for(int i = 0; i < host.length; i++){
				String[] address = host[i].split(":");
				addr[i] = new Address(address[0], Integer.valueOf(address[1]));
			}
		}
		// These setters act on the singleton factory, so they also change the settings that any
		// other caller of getConnectionFactory sees.
		connectionFactory.setUsername(config.get("username"));
		connectionFactory.setPassword(config.get("password"));
		connectionFactory.setVirtualHost(config.get("vhost"));
		if(config.get("timeout") != null){
			connectionFactory.setConnectionTimeout(Integer.valueOf(config.get("timeout")));
		}
		try {
			conn = connectionFactory.newConnection(addr);
			if(conn.isOpen()){
				System.out.println("连接创建完毕");
			}
			conn.addShutdownListener(new ShutdownListener() {
				@Override
				public void shutdownCompleted(ShutdownSignalException cause) {
					System.out.println("服务器故障，连接被拒绝");
					BaseConstant.getInstance().closeConnection();
					try {
						System.out.println("休眠30秒");
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			return conn;
		} catch (IOException e) {
			System.out.println("创建连接失败");
			e.printStackTrace();
			return null;
		} catch (TimeoutException e) {
			System.out.println("创建连接超时");
			e.printStackTrace();
			return null;
		}

	}

	public void closeConnection(Connection conn) {
		if(conn != null){
			try {
				conn.close();
			} catch (IOException e) {
				System.out.println("连接无法正常关闭");
				e.printStackTrace();
			}
		}
	}

}
