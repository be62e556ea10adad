/*
 * Holds process-wide service flags and a thread counter, each changed under one shared read-write
 * lock. initAllData sets up the main-thread handler, hands it to NetInterface and prepares the
 * network and image task lists. The initData flag makes it do this only once.
 */
package com.ralvitec.common;

import android.os.Looper;

import com.ralvitec.packet.DownloadImgTask;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.NetTask;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * MainService
 * 
 * 核心服务内容
 */
public class MainService {
	
	public static int serviceRunning = 1;
	public static int threads = 0;
	public static int initData=0;
	public static ReadWriteLock serviceLock = new ReentrantReadWriteLock();

	public static void initAllData() {
		if (MainService.initData == 0) {
			// The handler must exist before the next line hands it to NetInterface, so these steps
			// keep this order.
			MyHandler.initMyHandle(Looper.getMainLooper());
			NetInterface.messageHandler = MyHandler.myHandler; // 主线程消息处理器
			NetTask.initNetTask(); 							   // 初始化任务列表
			DownloadImgTask.initDownloadImgTask(); 			   // 初始化图片类的任务列表
			MainService.initData = 1;
		}
	}
	
    // 设置状态
	public static void atomicSetServiceRunning(int serviceRunning) {
		serviceLock.writeLock().lock();
		MainService.serviceRunning = serviceRunning;
		serviceLock.writeLock().unlock();
	}
    // 获取当前线程的个数
	public static int atomicReadThreads() {
		serviceLock.readLock().lock();
		int retThreads = MainService.threads;
		serviceLock.readLock().unlock();
		return retThreads;
	}
    
	/**
	 * Increments take the write lock, so no count is lost between threads; atomicReadThreads takes
	 * the read lock.
	 */
	public static void atomicIncThreads() {
		serviceLock.writeLock().lock();
		MainService.threads++;
		serviceLock.writeLock().unlock();
	}

	public static void atomicDecThreads() {
		serviceLock.writeLock().lock();
		MainService.threads--;
		serviceLock.writeLock().unlock();
	}
}
