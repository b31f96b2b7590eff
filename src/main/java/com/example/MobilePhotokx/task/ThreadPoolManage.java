/*
 * Process-wide singleton wrapping one fixed pool of five threads, which callers reach through
 * getPool(). The nested holder class delays building the pool until getInstance first runs, and
 * JVM class initialization makes sure it is built only once.
 */
package com.example.MobilePhotokx.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolManage {

	private final static int POOL_SIZE = 5;
	private ThreadPoolExecutor pool;
	
	private static class ThreadPoolInstance{
		private static ThreadPoolManage instance = new ThreadPoolManage();
	}
	public static ThreadPoolManage getInstance(){
		return ThreadPoolInstance.instance;
	}
	private  ThreadPoolManage(){
		pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(POOL_SIZE);
		pool.prestartCoreThread();
	}
	public ThreadPoolExecutor getPool() {
		return pool;
	}
	
 }
