/*
 * A background thread that, while the service runs, wakes every second; only in the foreground
 * does it clear notices and, at most every 30 seconds for a non-guest account with netState at
 * least 2, build a get-my-notice transaction. It counts itself in MainService while alive.
 */
package com.ralvitec.packet;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;

public class NetTask extends Thread {

	public void run() {
		
		long getMyNoticeTimeOut = System.currentTimeMillis();
		
		// ++threads
		MainService.atomicIncThreads();
		while(MainService.serviceRunning == 1) {
			try {
				/* clear/get notice */
				if (JlhsApp.atomicGetForeground()) {		/* in foreground */
					Transaction.cycleClearMyNotice();
					if (((System.currentTimeMillis() - getMyNoticeTimeOut) >= 30000L) &&
							(NetInterface.netState >= 2) &&
							(! NetInterface.userAccount.equals("guest"))) {
						Transaction.buildGetMyNoticeTransaction();
						getMyNoticeTimeOut = System.currentTimeMillis();
					}
				}
				// Exceptions are swallowed so the loop keeps running.
				Thread.sleep(1000);
			}
			catch(Exception ex)
			{}
		}
        // --threads
		MainService.atomicDecThreads();
	}
	
	public static void initNetTask() {
		// get the system permission
		SystemPerm.initSystemPerm();
		NetTask task = new NetTask();
		// start the net task
		task.start();
	}
}
