/*
 * Works as a single shared Handler that turns integer codes from MyMessage, and Transaction
 * objects, into UI actions on one looper thread. Callers run initMyHandle once, then post through
 * the static sendMessage or sendMessageTrans. handleMessage checks the code: a successful login
 * writes the default config, error codes show toasts, and going offline resets
 * NetInterface.netState and reopens MainActivity. Transactions are routed by their command string
 * and removed with Transaction.delTransaction. Screen refreshes go to JlhsApp.getLastActivity(0),
 * picked out by the class name parsed from its toString.
 */
package com.ralvitec.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.example.thinkpad.jlhsapp.HomePageActivity;
import com.example.thinkpad.jlhsapp.MainActivity;
import com.example.thinkpad.jlhsapp.NoticeActivity;
import com.ralvitec.packet.MyMessage;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import java.util.List;

public class MyHandler extends Handler
{
	/**
	 * Read by the static senders; it stays null until initMyHandle runs, so any message posted
	 * before that is dropped.
	 */
	public static MyHandler myHandler = null;
	
	public MyHandler(Looper looper)
	{
		super(looper);
	}
	/**
	 * Creates the instance only on the first call, so later calls with another Looper are ignored
	 * and the first Looper's thread handles every message.
	 */
	public static void initMyHandle(Looper looper)
	{
		if(null == myHandler)
		{
			myHandler = new MyHandler(looper);
		}
	}
	/**
	 * Posts a message that carries only a code. Returns false while no handler exists, otherwise
	 * whatever Handler.sendMessage returns.
	 */
	public static boolean sendMessage(int message)
	{
		if(null == myHandler)
		{
			return false;
		}
		else
		{
			// Message.obtain takes a Message from the framework pool instead of allocating a new
			// one.
			Message msg = Message.obtain();
			msg.what = message;
			return myHandler.sendMessage(msg);
		}
	}
	/**
	 * Like sendMessage, but puts data in msg.obj. For MY_MESSAGE_TRANSACTION this must be a
	 * Transaction, because handleMessage casts obj without checking it.
	 */
	public static boolean sendMessageTrans(int message, Object data)
	{
		if(null == myHandler)
		{
			return false;
		}
		else
		{
			Message msg = Message.obtain();
			msg.what = message;
			msg.obj = data;
			return myHandler.sendMessage(msg);
		}
	}
	
	// True when the app's process is neither foreground nor visible, or the screen is locked
	private boolean isBackgroundRunning() 
	{
		String processName = JlhsApp.getContext().getPackageName();
        ActivityManager activityManager = (ActivityManager) JlhsApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) JlhsApp.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        if (activityManager == null)
            return false;
        // Only the first process whose name starts with the package name decides the result, so a
        // name such as the package plus ":suffix" also matches.
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processList) 
        {
            if (process.processName.startsWith(processName)) 
            {
                boolean isBackground = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                // A locked screen counts as background even when the process itself is in the
                // foreground.
                boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();
                if (isBackground || isLockedState) 
                {
                    return true;
                } 
                else 
                {
                    return false;
                }
            }
        }
        // Reached when no listed process matches, which the caller treats as foreground.
        return false;
    }
	
	@Override
	public void handleMessage(Message msg)
	{
		// The branches are tested in order; a code that matches none of them is ignored.
		if(msg.what == MyMessage.MY_MESSAGE_LOGINOK)
		{
			 ConfigFile.writeDefaultConfig();
		}
		else if(msg.what == MyMessage.MY_MESSAGE_PWDERROR)
		{
			Toast.makeText(JlhsApp.getApplication(), "对不起，用户帐号或者密码不正确！", Toast.LENGTH_SHORT).show();
		}
		else if(msg.what == MyMessage.MY_MESSAGE_SOFTUPGRADE)
		{
			// The update dialogs need an Activity context, so nothing happens when no activity is
			// recorded.
			Activity activity = JlhsApp.getLastActivity(0);
			if(activity != null)
			{
				UpdateManager updateManager = new UpdateManager(activity);
				updateManager.checkUpdate();
			}
		}
		else if(msg.what == MyMessage.MY_MESSAGE_SERVERUPGRADE)
		{
			Toast.makeText(JlhsApp.getApplication(), "对不起，服务器正在升级维护中，请稍候！", Toast.LENGTH_SHORT).show();
		}
		else if(msg.what == MyMessage.MY_MESSAGE_OFFLINE)
		{
			Toast.makeText(JlhsApp.getApplication(), "对不起，您的帐号已经被其它终端登录，用户下线！", Toast.LENGTH_SHORT).show();
			NetInterface.netState = 0;
			
			Intent intent = new Intent(JlhsApp.getContext(), MainActivity.class);
			// NEW_TASK is needed because the activity is started from the application context, not
			// from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			JlhsApp.getContext().startActivity(intent);
			 
		}
		else if(msg.what == MyMessage.MY_MESSAGE_GUESTLOGINOK)
		{
			// Guest login asks for push tags, then refreshes the home page or closes the login
			// screen, depending on which activity is on top.
			Transaction.buildGetPushTagTransaction();
			
			Activity activity = JlhsApp.getLastActivity(0);
			if(activity != null)
			{
				try
				{
					String activname = activity.toString();
					// Takes the text between the last '.' and the '@'. For example,
					// "com.example.thinkpad.jlhsapp.HomePageActivity@1a2b" gives
					// "HomePageActivity". If there is no '@', indexOf returns -1, substring
					// throws, and the catch below swallows it.
					String activnamex = activname.substring(activname.lastIndexOf(".")+1, activname.indexOf("@"));
					if(activnamex.equals("HomePageActivity"))
					{
						HomePageActivity homePageActivity = (HomePageActivity)activity;
						homePageActivity.switchButtonFunc();
					}
					else if(activnamex.equals("MainActivity"))
					{
						MainActivity mainActivity = (MainActivity)activity;
						mainActivity.finish();
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		else if(msg.what == MyMessage.MY_MESSAGE_TRANSACTION)
		{
			// The cast assumes the sender passed a Transaction through sendMessageTrans.
			Transaction trans = (Transaction)msg.obj;
			
			// The transaction is deleted before two follow-up requests are queued, then the screen
			// is updated the same way as after a guest login.
			if(trans.command.equals("FIRSTLOGIN"))
			{
				Transaction.delTransaction(trans.transactionID);
				Transaction.buildGetPushTagTransaction();
				Transaction.buildGetMyNoticeTransaction();
				
				Activity activity = JlhsApp.getLastActivity(0);
				if(activity != null)
				{
					try
					{
						String activname = activity.toString();
						String activnamex = activname.substring(activname.lastIndexOf(".")+1, activname.indexOf("@"));
						if(activnamex.equals("HomePageActivity"))
						{
							HomePageActivity homePageActivity = (HomePageActivity)activity;
							homePageActivity.switchButtonFunc();
						}
						else if(activnamex.equals("MainActivity"))
						{
							MainActivity mainActivity = (MainActivity)activity;
							mainActivity.finish();
						}
					}
					catch(Exception e)
					{
					}
				}
			}
			else if(trans.command.equals("GETMYNOTICE"))
			{
				// The sound and toast play only when the app is in the foreground and unlocked;
				// the transaction is deleted in either case.
				if(!isBackgroundRunning())
				{
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(JlhsApp.getContext(), notification);
					// getRingtone returns null when the URI cannot be played, so the null check
					// skips the sound.
					if (r != null) r.play();
					
					Toast.makeText(JlhsApp.getApplication(), "收到新消息，请查看！", Toast.LENGTH_SHORT).show();
					
					Activity activity = JlhsApp.getLastActivity(0);
					if(activity != null)
					{
						try
						{
							String activname = activity.toString();
							String activnamex = activname.substring(activname.lastIndexOf(".")+1, activname.indexOf("@"));
							if(activnamex.equals("NoticeActivity"))
							{
								NoticeActivity noticeActivity = (NoticeActivity)activity;
								noticeActivity.initNoticeItem(1);
							}
							else if(activnamex.equals("HomePageActivity"))
							{
								HomePageActivity homePageActivity = (HomePageActivity)activity;
								homePageActivity.switchButtonFunc();
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
				
				Transaction.delTransaction(trans.transactionID);
			}
			else if(trans.command.equals("GETMYNOTICERECORD"))
			{
				// Does the same screen refresh as GETMYNOTICE, but with no sound or toast.
				if(!isBackgroundRunning())
				{
					Activity activity = JlhsApp.getLastActivity(0);
					if(activity != null)
					{
						try
						{
							String activname = activity.toString();
							String activnamex = activname.substring(activname.lastIndexOf(".")+1, activname.indexOf("@"));
							if(activnamex.equals("NoticeActivity"))
							{
								NoticeActivity noticeActivity = (NoticeActivity)activity;
								noticeActivity.initNoticeItem(1);
							}
							else if(activnamex.equals("HomePageActivity"))
							{
								HomePageActivity homePageActivity = (HomePageActivity)activity;
								homePageActivity.switchButtonFunc();
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
				
				Transaction.delTransaction(trans.transactionID);
			}
			else if(trans.command.equals("GETHOMENOTICE"))
			{
				// These two commands need no UI work here and are only removed from the
				// transaction list.
				Transaction.delTransaction(trans.transactionID);
			}
			else if(trans.command.equals("GETHOMENEWS"))
			{
				Transaction.delTransaction(trans.transactionID);
			}
		}
		else if(msg.what == MyMessage.MY_MESSAGE_NOTICEUPDATE)
		{
			Activity activity = JlhsApp.getLastActivity(0);
			if(activity != null)
			{
				try
				{
					String activname = activity.toString();
					String activnamex = activname.substring(activname.lastIndexOf(".")+1, activname.indexOf("@"));
					if(activnamex.equals("NoticeActivity"))
					{
						NoticeActivity noticeActivity = (NoticeActivity)activity;
						noticeActivity.initNoticeItem(1);
					}
					else if(activnamex.equals("HomePageActivity"))
					{
						HomePageActivity homePageActivity = (HomePageActivity)activity;
						homePageActivity.switchButtonFunc();
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
		else if(msg.what == MyMessage.MY_MESSAGE_DOWNLOADIMG)
		{
			// Only HomePageActivity reacts, by refreshing its news section.
			Activity activity = JlhsApp.getLastActivity(0);
			if(activity != null)
			{
				try
				{
					String activname = activity.toString();
					String activnamex = activname.substring(activname.lastIndexOf(".")+1, activname.indexOf("@"));
					if(activnamex.equals("HomePageActivity"))
					{
						HomePageActivity homePageActivity = (HomePageActivity)activity;
						homePageActivity.switchHomenewsFunc();
					}
				}
				catch(Exception e)
				{
					
				}
			}
		}
	}

}
