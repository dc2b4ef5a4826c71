/*
 * Gives each thread its own track id object, created from a random UUID on the thread's first call
 * to getTrackIdObj and then kept for the rest of that thread's life.
 */
package com.syneria.javaMessageQueueHelper.log;

import java.util.UUID;

/**
 * Keeps the track id of each thread.
 */
public final class LogOperate {
	
	private static ThreadLocal<TrackIdObj> trackIdObjs = new ThreadLocal<TrackIdObj>() {
		@Override
		protected TrackIdObj initialValue() {
			return new TrackIdObj(UUID.randomUUID().toString());
		}
	};
	
	private LogOperate(){
	}
	
	/**
	 * 获取当前线程的跟踪对象
	 * @return 跟踪对象
	 */
	public static TrackIdObj getTrackIdObj(){
		return trackIdObjs.get();
	}
	
	/**
	 * 跟踪对象
	 */
	public static class TrackIdObj {
		
		private final String trackId;
		
		/**
		 * Private, so only LogOperate creates these.
		 */
		private TrackIdObj(String trackId){
			this.trackId = trackId;
		}
		
		public String getTrackId() {
			return trackId;
		}
		
	}
	
}
