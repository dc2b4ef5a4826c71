package com.syneria.javaMessageQueueHelper.business;

import com.rabbitmq.client.Connection;

import java.util.Map;

/**
 * 队列连接创建接口
 *
 */
public interface IConnectionFactory {
	
	
	/**
	 * 通过配置文件创建一个连接，如果服务器使用集群，则配置文件需要配置多个地址之间使用;隔开
	 * @param config 配置文件
	 * @return connection
	 */
	public Connection createConnection(Map<String, String> config);
	
	/**
	 * 关闭指定的连接
	 * @param conn 需要关闭的连接
	 */
	public void closeConnection(Connection conn);
	
}
