/*
 * Runs a background thread that, once a second while the service runs and the app is in the
 * foreground, downloads and decodes images for the first 5 homenewsList entries and the first 20
 * homenoticeList entries. Each entry moves through its state field. cacheNetImg writes the image
 * to a file and sets state 3, then loadPic decodes that file and sets state 1. When a cycle
 * decodes any bitmap, both lists are saved and a MY_MESSAGE_DOWNLOADIMG message is sent. fileLock
 * and openFileTimes are static, so every instance shares them.
 */
package com.ralvitec.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralvitec.common.GetSysTime;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;
import com.ralvitec.common.MyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadImgTask extends Thread 
{
	/**
	 * Held only around each single name check in generateImgFile, and released on every loop turn,
	 * including the one that returns.
	 */
	public static Lock fileLock = new ReentrantLock();
	/**
	 * Counts failures to open an image file for writing; only the first one shows a toast, and
	 * nothing in this class resets it.
	 */
	public static int openFileTimes = 0;

	/**
	 * Returns an unused path under /mnt/sdcard/ralvitec/. The name is the time string after its first
	 * 8 characters, then "_", then a random number from 0 to 999. Returns null if the directory is
	 * missing and cannot be created, or if a SecurityException is thrown.
	 */
	public String generateImgFile()
	{
		String curDate = GetSysTime.getTimeString();

		try
		{
			Random rdm = new Random(System.currentTimeMillis());
			File path = new File("/mnt/sdcard/ralvitec/");
			if (path.exists() || path.mkdir())
			{
				while(true)
				{
					try
					{
						fileLock.lock();
						String filePath = "/mnt/sdcard/ralvitec/"+curDate.substring(8)
								+"_"+(Math.abs(rdm.nextInt()) % 1000) 
								+".jpg"; 
						File file = new File(filePath);
						if(!file.exists())
						{
							return filePath;
						}
					}
					finally
					{
						fileLock.unlock();
					}
				}
			}
		}
		catch (SecurityException e)
		{
		}

		return null;
	}


	//0：成功，保存图片 -1：失败
	public int cacheNetImg(DbInterface.DbHomenews dbNews)
	{
		URL imageUrl; 
		HttpURLConnection httpConn = null;
		FileOutputStream fos = null;
		InputStream is = null;
		int step = 0;
		try
		{
			// A path kept from an earlier failed attempt is reused, so a retry overwrites the same
			// file instead of taking a new name.
			if (dbNews.saveImgFile == null || 0 == dbNews.saveImgFile.length())
			{
				dbNews.saveImgFile = generateImgFile();
				if (dbNews.saveImgFile == null || 0 == dbNews.saveImgFile.length())
				{
					return -1;
				}
			}
			
			imageUrl = new URL(dbNews.imgFile); 
			File file = new File(dbNews.saveImgFile);  
			// The file is opened before connecting, so a storage failure is caught while step is
			// still 0, with no network round trip.
			fos = new FileOutputStream(file); 
			step = 1;
			httpConn = (HttpURLConnection) imageUrl.openConnection();
			httpConn.connect();
			is = httpConn.getInputStream();
			
			byte[] buffer = new byte [1024];
			int len = 0; 
		    while ((len = is.read(buffer)) != -1) {
		    	fos.write(buffer, 0, len);
		    }
		    // Each resource is closed and nulled here, so on success the finally block finds
		    // nothing left to close.
		    is.close();
		    is = null;
		    httpConn.disconnect();
		    httpConn = null;
		    fos.close();
		    fos = null;
		    
		    // 3: image cached on disk
		    dbNews.state = 3;
		    return 0;
		}
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
		catch (IOException  e)
		{
			// Step 0 means the output file couldn't be opened; network and read errors arrive with
			// step 1 and are only printed.
			if(step == 0)
			{
				if(openFileTimes == 0)
				{
					// This thread has no looper: the toast is shown from the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						public void run()
						{
							Toast.makeText(JlhsApp.getApplication(), "对不起，缓存图片文件失败,请检查存储权限！", Toast.LENGTH_SHORT).show();
						}
					});
				}
				openFileTimes = openFileTimes +1;
			}
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(is != null)
					is.close();
				if(httpConn != null)
					httpConn.disconnect();
				if(fos != null)
					fos.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return -1;
	}
	
	//0：成功 -1：失败 
	public static int loadPic(DbInterface.DbHomenews dbNews)
	{
		if(dbNews.saveImgFile == null || 0 == dbNews.saveImgFile.length())
		{
			return -1;
		}

		FileInputStream fileInputStream=null;  
		try{  
			File file = new File(dbNews.saveImgFile);  
			fileInputStream = new FileInputStream(file);  
			BitmapFactory.Options options = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves bitmap
			// memory and drops alpha.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			dbNews.bmp = BitmapFactory.decodeStream(fileInputStream,null,options); 
			
			fileInputStream.close();
			fileInputStream = null;
			if(dbNews.bmp != null)
			{
				// 1: bitmap loaded
				dbNews.state = 1;
			}
			
			// Returns 0 even when decoding gives null; callers check dbNews.bmp, and state is left
			// unchanged.
			return 0;
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		return -1;		
	}

	
	@Override
	public void run()
	{
		boolean bUpdate = false;
		DbInterface.DbHomenews dbNews = null;
		int result = 0;
		boolean needLoop = true;
		boolean needUpdate = false;
		int i = 0;
		// Registers this thread with MainService; the matching atomicDecThreads runs once
		// serviceRunning is no longer 1.
		MainService.atomicIncThreads();
		while(MainService.serviceRunning == 1)
		{
			try 
			{
				((JlhsApp)JlhsApp.getApplication()).isRunningForeground(JlhsApp.getContext());
				if (JlhsApp.atomicGetForeground())
				{
					bUpdate = false;
					while(true)
					{
						//-----------------------加载最新的5条公告-----------------------
						needLoop = false;
						needUpdate = false;
						dbNews = null;
						Transaction.homenewsLock.readLock().lock();
						// Each turn handles only the first of up to 5 entries not yet at state 1.
						// An entry at state 0 that downloads but doesn't decode stays at state 3
						// with needUpdate true. The next turn finds it again, and loadPic fails
						// again, which ends the pass.
						for(i=0; i < Transaction.homenewsList.size() && i < 5; i++)
						{
							dbNews = Transaction.homenewsList.get(i);
							if (dbNews.state != 1)
							{
								needLoop = true;
								break;
							}
						}
						Transaction.homenewsLock.readLock().unlock();

						if (!needLoop)
							break;

						result = 0;
						// Any state other than 1 or 3 means no cached file yet, so the image is
						// downloaded and then decoded right away.
						if (dbNews.state != 3 && dbNews.state != 1)
						{
							result = cacheNetImg(dbNews);
							if (result == 0)
							{
								result = loadPic(dbNews);
								if (result == 0 && dbNews.bmp != null)
								{
									bUpdate = true;
								}
								needUpdate = true;
							}
						}
						else if (dbNews.state == 3)
						{
							result = loadPic(dbNews);
							if (result == 0 && dbNews.bmp != null)
							{
								bUpdate = true;
								needUpdate = true;
							}
						}

						// A failed download, or a cached image that doesn't decode, leaves
						// needUpdate false and ends this pass. The entry is retried on the next
						// one-second cycle.
						if (!needUpdate)
							break;
					}
					
					//--------------------------------加载20条公告------------------------------------
					do 
					{
						needLoop = false;
						needUpdate = false;
						dbNews = null;
						Transaction.homenewsLock.readLock().lock();
						// The notice list is scanned under the same homenewsLock read lock.
						// Entries whose imgFile is the fixed default image address are skipped and
						// never downloaded.
						for(i = 0; i < Transaction.homenoticeList.size() && i < 20;i++)
						{
							dbNews = Transaction.homenoticeList.get(i);
							if ((dbNews.state != 1)
									&& !dbNews.imgFile.equals("http://www.portal.example/images/default.jpg"))
							{
								needLoop = true;
								break;
							}
						}
						Transaction.homenewsLock.readLock().unlock();

						if (!needLoop) 
							break;

						result = 0;
						// Same state handling as the news pass; the do-while repeats only while a
						// turn made progress.
						if (dbNews.state != 3 && dbNews.state != 1)
						{
							result = cacheNetImg(dbNews);
							if (result == 0)
							{
								result = loadPic(dbNews);
								if (result == 0 && dbNews.bmp != null)
								{
									bUpdate = true;
								}
								needUpdate = true;
							}
						}
						else if (dbNews.state == 3)
						{
							result = loadPic(dbNews);
							if (result == 0 && dbNews.bmp != null)
							{
								bUpdate = true;
								needUpdate = true;
							}
						}
					}while(needUpdate);
					
					// bUpdate is set only when a bitmap was decoded, so a cycle with downloads but
					// no decoded image saves nothing and sends no message.
					if(bUpdate) 
					{
						DbInterface.saveDbhomenews();
						DbInterface.saveDbhomenotice();
						MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_DOWNLOADIMG, null);
					}
				}
				
				// Any exception in a cycle is swallowed, and the loop waits the same second before
				// trying again.
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
		}
		MainService.atomicDecThreads();
	}

	/**
	 * Each call starts one more thread, and no reference to it is kept.
	 */
	public static void initDownloadImgTask()
	{
		DownloadImgTask downloadImgTask = new  DownloadImgTask();
		downloadImgTask.start();
	}
}
