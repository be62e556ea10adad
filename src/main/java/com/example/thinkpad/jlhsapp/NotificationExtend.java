/*
 * Posts a system notification with lights, vibration and sound, showing the title and content of
 * the first notice in Transaction.noticeList, read under its read lock. Tapping it opens
 * NoticeActivity and dismisses the notification. Every post uses ID 1000, so a new one replaces
 * the previous one. cancelNotification and cancelAllNotification remove one or all of this app's
 * notifications. All system calls use JlhsApp.getContext(), not the Activity passed in.
 */
package com.example.thinkpad.jlhsapp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

public class NotificationExtend{
    private Activity context;
    public NotificationExtend(Activity context){
        this.context = context;
    }

    public void showNotificationNotice() {
        Transaction.noticeLock.readLock().lock();
        // Expects at least one notice; get(0) on an empty list throws.
        DbInterface.DbNotice notice = Transaction.noticeList.get(0);
        Transaction.noticeLock.readLock().unlock();

        NotificationManager notificationManager = (NotificationManager) JlhsApp.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(JlhsApp.getContext(), NoticeActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent across posts and updates
        // it to this intent.
        PendingIntent contentIntent = PendingIntent.getActivity(JlhsApp.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap bitmapLogo = BitmapFactory.decodeResource(JlhsApp.getContext().getResources(), R.mipmap.ic_launcher);

        Notification notification = new Notification.Builder(JlhsApp.getContext())
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setTicker("示例书院")
                .setContentTitle(notice.title)
                .setContentText(notice.content)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bitmapLogo)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                .setContentIntent(contentIntent)
                .build();

        notificationManager.notify(1000,notification);

    }

    /**
     * Passing 1000 removes the notification posted by showNotificationNotice.
     */
    public void cancelNotification(int notificationID) {
        NotificationManager notificationManager = (NotificationManager) JlhsApp.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationID);
    }

    public static void cancelAllNotification() {
        NotificationManager notificationManager = (NotificationManager) JlhsApp.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
