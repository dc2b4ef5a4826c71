/*
 * Loads messageQueue.properties from the classpath and returns its entries as a new map on each
 * call, failing with IllegalStateException when the file is missing or cannot be read.
 */
package com.syneria.javaMessageQueueHelper.property;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the message queue settings file from the classpath.
 */
public final class PropertiesManager {
	
	/** 配置文件名称 */
	private static final String FILE_NAME = "messageQueue.properties";
	
	private PropertiesManager(){
	}
	
	/**
	 * 读取消息队列配置
	 * @return 配置的键与值
	 */
	public static Map<String, String> getMessageQueueProperties(){
		Properties properties = new Properties();
		try (InputStream in = PropertiesManager.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
			if(in == null){
				throw new IllegalStateException("未找到配置文件" + FILE_NAME);
			}
			// The UTF-8 reader is needed because Properties.load on a raw stream decodes as
			// ISO-8859-1 and would garble non-Latin values.
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("配置文件读取失败", e);
		}
		// A fresh mutable copy, so a caller's changes do not reach other callers.
		Map<String, String> config = new HashMap<>();
		for(String key : properties.stringPropertyNames()){
			config.put(key, properties.getProperty(key));
		}
		return config;
	}
	
}
