/*
 * Application subclass holding process-wide state: the context, a stack of open activities, the
 * shared NetInterface and a lock-guarded foreground flag. onCreate loads saved credentials, runs
 * MainService.initAllData and substitutes the guest account when either credential is empty. It
 * then calls loginServer before starting the push library. loginServer starts the network thread
 * when none is running; otherwise it swaps in new credentials and flags a relogin.
 */
package com.ralvitec.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * JlhsApp
 * 管理全局的业务信息
 */

public class JlhsApp extends Application {

	private static Context context;
	private static Application app;
	
	/**
	 * Newest first: addActivity inserts at index 0, which is where getLastActivity reads.
	 */
	private static ArrayList<Activity> activityList = new ArrayList<Activity>();
	public static NetInterface netInterface = new NetInterface();
	
	
    public static ReadWriteLock foregroundLock = new ReentrantReadWriteLock();
	public static boolean isForeground = true;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Kept static so getContext and setJpushTagAlias work without an Activity.
		context = getApplicationContext();
		app = this;
		// 创建/mnt/sdcard/ralvitec/目录
		File f = new File("/mnt/sdcard/ralvitec/");
		if (!f.exists())
		{
		   f.mkdir();
		}
		
		// Loading must come before the empty check below, which inspects the fields this call
		// fills.
		ConfigFile.readDefaultConfig();
		MainService.initAllData();
        // 清理系统资源
		Transaction.clearSystemResource();
		// 账户或密码为空
		if (ConfigFile.userAccount == null || ConfigFile.userAccount.length() == 0 || ConfigFile.userPwd == null || ConfigFile.userPwd.length() == 0)
		{
			// 使用guest账户登录
			ConfigFile.userAccount = "guest";
			ConfigFile.userPwd     = "GUEST_PASSWORD";
		}
		JlhsApp.loginServer(ConfigFile.userAccount, ConfigFile.userPwd);
		
		// 调试模式
		JPushInterface.setDebugMode(true);
		// 初始化极光推送
		JPushInterface.init(this);
	}

	// 新用户登录服务器
	public static void loginServer(String userAccount, String userPwd) {
		// With no network thread running, credentials are stored in NetInterface and ConfigFile
		// and the thread is started. Local news and notices are reloaded from the database first.
		if (NetInterface.isThreadRunning == 0) // 没有运行任何网络线程
		{
			// 清理综合资源
			Transaction.clearSystemResource();
			// 读取本地数据库
			DbInterface.readHomenews();
			DbInterface.readHomenotice();
			DbInterface.readMyDbnotice();
			
			NetInterface.userAccount = userAccount;
			NetInterface.userPwd = userPwd;
			NetInterface.pwdErrTimes = 0; // 密码错误次数=0
			
			// 保存账户信息
			ConfigFile.userAccount = userAccount;
			ConfigFile.userPwd  = userPwd;
			
			// 首次登录
			netInterface.start();			
		}
		else
		{
    		// While the thread runs, credentials change only if both are non-empty and either
    		// differ from the current ones or the client is offline; otherwise nothing happens.
    		if (userAccount != null && userAccount.length() > 0 && userPwd != null && userPwd.length() > 0) 
    		{
                if ((NetInterface.userAccount == null)
                		|| (NetInterface.userAccount.equals(userAccount) == false)
                		|| (NetInterface.userPwd == null)
                		|| (NetInterface.userPwd.equals(userPwd) == false)
                		|| (NetInterface.offlineState == 1))
                {
                	// 重新赋值
                	// 清理综合资源
					Transaction.clearSystemResource();
					// 读取本地数据库
					DbInterface.readHomenews();
					DbInterface.readHomenotice();
					DbInterface.readMyDbnotice();
					
					NetInterface.userAccount = userAccount;
					NetInterface.userPwd = userPwd;               	
                	
                	// 保存账户信息
                	ConfigFile.userAccount = userAccount;
                	ConfigFile.userPwd = userPwd;
                	NetInterface.pwdErrTimes = 0; // 密码错误次数=0
                	// The thread is not restarted here; only these shared fields change.
                	NetInterface.reloginState = 1; // 设置重连登录状态
                	NetInterface.offlineState = 0; // 下线状态
                }            			
    		}
		}			
	}

	// Key:用户账户
	// AliasArrayList：标签
	public static void setJpushTagAlias(String key, ArrayList<String> AliasArrayList)
	{
		// The HashSet drops duplicate tags; an empty list sets only the alias, with null tags.
		Set<String> tagSet = new HashSet<String>(); 
		for(int i = 0; i < AliasArrayList.size(); i++ )
		{
		     tagSet.add(AliasArrayList.get(i));
		}
		// 有标签时同时设置别名和标签，否则只设置别名
		if( AliasArrayList.size() >0 )
		{
		     JPushInterface.setAliasAndTags(context, key, tagSet); 
		}else {
		     JPushInterface.setAlias(context, key, null);
		}			
	}
		
	public static Context getContext() {
		return context;
	}

	public static Application getApplication() {
		return app;
	}

	// Activity控制
	public static void addActivity(Activity a) {
		activityList.add(0, a);
	}

	/**
	 * Removes finishing activities, and any whose check throws, from the top of the list. It
	 * returns the first live one, which stays in the list, or null once the list is empty.
	 */
	public static Activity getLastActivity(int nRemove) {
		Activity a = null;
		for (; activityList.size() > 0;) {
			try {
				a = activityList.get(0);
				if (a.isFinishing()) {
					activityList.remove(0);
					a = null;
				} else
					break;
			} catch (Exception e) {
				activityList.remove(0);
				a = null;
			}
		}
		return a;
	}

	/**
	 * Each finish() makes the top activity report isFinishing, so the next getLastActivity call
	 * removes it and the loop moves on to the next one.
	 */
	public static void finishAllActivity() {
		try {
			Activity a = getLastActivity(1);
			while (a != null) {
				a.finish();
				a = getLastActivity(1);
			}
		} catch (Exception e) {

		}
	}

	// Activity状态
	public static void atomicSetForeground(boolean foreground) {
		foregroundLock.writeLock().lock();
		if (isForeground != foreground)
			isForeground = foreground;
		foregroundLock.writeLock().unlock();
	}

	public static boolean atomicGetForeground() {
		foregroundLock.readLock().lock();
		boolean foreground = isForeground;
		foregroundLock.readLock().unlock();
		return foreground;
	}

	/**
	 * 判断程序处于后台还是前台：栈顶activity的包名与本程序包名相同则设置为前台，否则设置为后台
	 * 
	 * @param context
	 */
	public void isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Takes the top activity of the most recent task; a package other than this app's marks
		// the app as background.
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;

		String currentPackageName = cn.getPackageName();
		if (currentPackageName != null
				&& currentPackageName.equals(getPackageName())) {
			atomicSetForeground(true); // activity at foreground自己包的
		} else {
			atomicSetForeground(false); // activity at background
		}
	}
}
