package com.syneria.javaMessageQueueHelper.threadPool;

import com.syneria.javaMessageQueueHelper.thread.SendAckTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the ack tasks on daemon threads, so they never keep the JVM running.
 */
public final class SendAckThreadPool {
	
	private static volatile SendAckThreadPool sendAckThreadPool;
	
	private ExecutorService executor;
	
	private SendAckThreadPool(){
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "send-ack");
				thread.setDaemon(true);
				return thread;
			}
		});
	}
	
	/**
	 * 获取确认应答线程池
	 * @return 线程池
	 */
	public static SendAckThreadPool getSendAckThreadPool(){
		if(sendAckThreadPool == null){
			synchronized (SendAckThreadPool.class) {
				if(sendAckThreadPool == null){
					sendAckThreadPool = new SendAckThreadPool();
				}
			}
		}
		return sendAckThreadPool;
	}
	
	/**
	 * 加载确认应答任务
	 * @param task 确认应答任务
	 */
	public void loadTasks(SendAckTask task){
		executor.execute(task);
	}
	
}
