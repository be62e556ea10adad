package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;
import com.ralvitec.packet.NetInterface;

import mainserver.MainServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void server() throws Exception {
        System.out.println("beforeClass app=" + JlhsApp.getApplication());
        MainServer.start();
    }

    @Test
    public void startsFromManifest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("app " + app + " threads " + MainService.atomicReadThreads() + " t=" + System.currentTimeMillis());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomePageActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch " + launch);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, launch).setup().get();
        for (int i = 0; i < 200 && NetInterface.netState < 2; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("netState " + NetInterface.netState + " user " + NetInterface.userName + " t=" + System.currentTimeMillis());
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println(((android.widget.Button) home.findViewById(R.id.noticeButton)).getText());
        android.widget.LinearLayout news = home.findViewById(R.id.newsLayout);
        for (int i = 0; i < news.getChildCount(); i++) System.out.println(((android.widget.TextView) news.getChildAt(i)).getText());
    }
}
