/*
 * Lazily creates one shared fixed pool of four threads. shutdownNow also drops the singleton so
 * the next getInstance builds a fresh pool, while shutdown keeps it, and later execute calls are
 * rejected.
 */
package com.teldaza.basehellowords.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	
	private static ThreadPoolUtil threadPoolUtil = null;
	
	private ExecutorService pool;
	
	private static final int POOL_SIZE = 4;
	
	private ThreadPoolUtil() {
		pool = Executors.newFixedThreadPool(POOL_SIZE);
	}
	
	public static ThreadPoolUtil getInstance() {
		if (threadPoolUtil == null) {
			threadPoolUtil = new ThreadPoolUtil();
		}
		return threadPoolUtil;
	}
	
	public void execute(Runnable run) {
		pool.execute(run);
	}
	
	public void shutdown() {
		pool.shutdown();
	}
	
	public void shutdownNow() {
		pool.shutdownNow();
		pool = null;
		threadPoolUtil = null;
	}
}
