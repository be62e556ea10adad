/*
 * Checks the status-bar notification for new notices. With another app's task on top, the app
 * counts as in the background; NotificationExtend then posts the newest notice under id 1000 with
 * a content intent for NoticeActivity, and cancelNotification removes it. When the notice is
 * posted again and the app is brought to the front, the NetTask cycle has to clear the bar by
 * itself within five seconds. The background state must be reached before showNotificationNotice
 * is called.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.Transaction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StatusBarNoticeTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    @Test
    public void showsTheNewestNoticeAndClearsItInFront() throws Exception {
        HomePageActivity home = AppHost.launch();
        AppHost.waitUntil("the notices", () -> Transaction.noticeList.size() == 3, 30000);
        Context app = RuntimeEnvironment.getApplication();
        final ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // another app in front
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        // The shadow ActivityManager reports only this task, so the top activity belongs to
        // another package.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        AppHost.waitUntil("the app in the background", () -> !JlhsApp.atomicGetForeground(), 5000);

        NotificationExtend status = new NotificationExtend(home);
        status.showNotificationNotice();
        // getNotification returns null for an id that was not posted, so a wrong id fails at the
        // next line.
        Notification notification = bar.getNotification(1000);
        assertEquals("教研会议", notification.extras.getString(Notification.EXTRA_TITLE));
        // The ticker carries a fixed name rather than the notice title checked above.
        assertEquals("示例书院", notification.tickerText.toString());
        assertEquals(NoticeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        status.cancelNotification(1000);
        assertEquals(0, bar.size());

        // NetTask's cycle clears it while the app is in front
        status.showNotificationNotice();
        // A single posted notification is expected here before the app is brought to the front.
        assertEquals(1, bar.size());
        AppHost.inFront();
        AppHost.waitUntil("the cycle to clear it", () -> bar.size() == 0, 5000);
    }
}
