/*
 * Keeps one process-wide broker connection built from the message queue properties. The
 * constructor connects at once, and getConnection reopens the connection whenever it is null or
 * closed. closeConnection, which the connection's own shutdown listener also calls, closes it
 * without clearing the field, so the next getConnection builds a new one.
 */
package com.syneria.javaMessageQueueHelper.constant;

import com.syneria.javaMessageQueueHelper.business.IConnectionFactory;
import com.syneria.javaMessageQueueHelper.business.impl.ConnectionFactoryImpl;
import com.syneria.javaMessageQueueHelper.property.PropertiesManager;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.Map;

public final class BaseConstant {
	
	private static volatile BaseConstant baseConstant;
	
	private static IConnectionFactory connectionFactory;
	
	/** 配置  */
	private Map<String, String> config;
	
	private Connection connection;
	
	/**
	 * 构造 基础对象方法
	 */
	private BaseConstant(){
		config = PropertiesManager.getMessageQueueProperties();
		connectionFactory = new ConnectionFactoryImpl();
		// createConnection returns null on IO or timeout failure, leaving connection null until
		// getConnection retries.
		connection = connectionFactory.createConnection(config);
	}
	
	/**
	 * 获取基础对象
	 * @return 基础对象
	 */
	public static BaseConstant getInstance(){
		if(baseConstant == null){
			synchronized (BaseConstant.class) {
				if(baseConstant == null){
					baseConstant = new BaseConstant();
				}
			}
		}
		return baseConstant;
	}
	
	
	/**
	 * 获取连接
	 * @return Connection
	 */
	public synchronized Connection getConnection(){
		// Synchronized so reconnection happens one caller at a time, and a caller that waited sees
		// the connection the previous caller just opened.
		if(connection == null || !connection.isOpen()){
			connection = connectionFactory.createConnection(config);
		}
		return connection;
	}
	
	/**
	 * 判断Connection是否可用
	 * @return 
	 */
	public boolean isOpenConnection(){
		if(connection == null || !connection.isOpen()){
			return false;
		}
		return true;
	}
	

	/**
	 * 关闭当前连接
	 */
	public void closeConnection(){
		try {
			if(connection != null && connection.isOpen()){
				connection.close();
			}
		} catch (IOException e) {
			System.out.println("连接未被正常关闭");
			e.printStackTrace();
		}
	}
	
}
