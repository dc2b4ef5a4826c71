/*
 * Gives the local host's IP address as text, falling back to the loopback address when the local
 * host name cannot be resolved.
 */
package com.syneria.javaMessageQueueHelper.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 本机信息工具
 *
 */
public final class ConstantUtil {
	
	private ConstantUtil(){
	}
	
	/**
	 * 获取本机IP地址
	 * @return IP地址
	 */
	public static String getIp(){
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			System.out.println("无法获取本机IP");
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
	
}
