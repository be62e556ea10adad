/*
 * Prompts for a required upgrade, downloads the new APK on a worker thread into external storage
 * while a progress dialog updates, then opens the system installer. It installs only if the file's
 * package name and signatures match the running app. The flow is checkUpdate → showNoticeDialog →
 * button tap → showDownloadDialog → worker thread → mhandler codes → installApk. The worker writes
 * progress and posts codes, and mhandler updates the views on the looper of the thread that built
 * this object. noticeDialog is static, so all instances share one prompt.
 */
package com.ralvitec.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.thinkpad.jlhsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager
{
	private Context mContext;
	private ProgressBar mProgressBar;
	/**
	 * Static so that a prompt already showing from any instance stops a second one from opening.
	 */
	private static Dialog noticeDialog = null;
	private final String updateMsg = "对不起，您的版本过低，请升级!";
	private Dialog downloadDialog = null;
	/**
	 * The download loop stops after the chunk it is writing once this is true.
	 */
	private Boolean interceptFlag = false;
	private Thread downloadApkThread = null;
	
	private final String apkUrl = "http://update.example/app.apk";
	private final String savePath = "/mnt/sdcard/ralvitec/";
	private final String saveFileName = savePath + "学校.apk";
	
	/**
	 * Percentage written by the download thread and read by mhandler on DOWNLOAD_ING.
	 */
	private int progress = 0;
	/**
	 * These codes are local to mhandler and are separate from the MyMessage codes.
	 */
	private final int DOWNLOAD_ING = 1;
	private final int DOWNLOAD_OVER = 2;
	private final int DOWNLOAD_FAIL = 3;
	
	public UpdateManager(Context context)
	{
		this.mContext = context;
	}
	
	private final String TAG = "版本升级";
	
	public void checkUpdate()
	{		
		showNoticeDialog();
	}
	
	private void showNoticeDialog()
	{
		// Builds a new dialog only when none exists or the last one is closed, so repeated upgrade
		// messages don't stack prompts.
		if(noticeDialog == null || noticeDialog.isShowing() == false)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("版本升级");
			builder.setMessage(updateMsg);
			builder.setPositiveButton("升级", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					noticeDialog.dismiss();
					showDownloadDialog();
				}
			});
			noticeDialog = builder.create();
			noticeDialog.show();
		}
	}
	
	private void showDownloadDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("软件升级");
		
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		// The progress layout must contain updateProgress, because mhandler uses mProgressBar as
		// soon as the download posts its first code.
		View v = inflater.inflate(R.layout.progress, null);
		mProgressBar = (ProgressBar) v.findViewById(R.id.updateProgress);
		
		builder.setView(v);
		
		downloadDialog = builder.create();
		downloadDialog.show();
		
		// Starts only after the dialog and progress bar exist, because the worker's messages refer
		// to both of them.
		downloadLatestVersionApk();
	}
	
	private void downloadLatestVersionApk()
	{
		downloadApkThread = new Thread(downloadApkRunnable);
		downloadApkThread.start();
	}
	
	private Runnable downloadApkRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.connect();
				// Returns -1 when the server sends no length.
				int length = conn.getContentLength();
				
				InputStream is = conn.getInputStream();
				
				File file = new File(savePath);
				if(!file.exists())
				{
					// mkdir creates only the last directory level.
					file.mkdir();
				}
				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[16 * 1024];
				while(true)
				{
					int numread = is.read(buf);
					count += numread;
					// Float division keeps the fraction; for example, 49152 of 196608 bytes gives
					// 0.25 × 100 = 25, where integer division would give 0.
					progress = (int)(((float)count / length) * 100);
					
					//更新进度
					mhandler.sendEmptyMessage(DOWNLOAD_ING);
					// A read of zero or fewer bytes ends the loop and posts DOWNLOAD_OVER, which
					// triggers installation.
					if(numread <= 0)
					{
						//下载完成通知安装
						mhandler.sendEmptyMessage(DOWNLOAD_OVER);
						break;
					}
					
					fos.write(buf, 0, numread);
					
					if(interceptFlag)
					{
						break;
					}
				}
				
				is.close();
				fos.close();
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				// Each failure path dismisses the progress dialog through DOWNLOAD_FAIL and shows
				// a toast.
				mhandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				mhandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				mhandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	};
	
	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case DOWNLOAD_ING:
				// Runs on mhandler's thread, the only place the progress bar is changed.
				mProgressBar.setProgress(progress);
				break;
			case DOWNLOAD_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_FAIL:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "对不起，升级包下载失败，请稍候再试！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Returns true only if the archive parses, has signatures, names this app's package and has
	 * the same signature array as the installed app. Any missing piece or lookup failure gives
	 * false.
	 */
	private boolean isSignedLikeThisApp(File apkFile)
	{
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0)
		{
			return false;
		}
		if(!mContext.getPackageName().equals(archiveInfo.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo ownInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the length and then each Signature in order.
			return ownInfo.signatures != null && Arrays.equals(ownInfo.signatures, archiveInfo.signatures);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	
	private void installApk()
	{
		File apkfile = new File(saveFileName);
		// The installer opens only for an existing file that passes the signature check; otherwise
		// nothing happens and no message is shown.
		if(apkfile.exists() && isSignedLikeThisApp(apkfile))
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		}
	}
}
