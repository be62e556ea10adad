package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.ralvitec.common.ConfigFile;

import mainserver.MainServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * What the tests share: the MainServer stand-in in-process, the card's folder as a new device has
 * it, the app in front, and waiting for the app's threads while the main looper runs.
 */
public class AppHost {
    public static final File CARD = new File("/mnt/sdcard/ralvitec/");

    /** For @BeforeClass: runs before Robolectric creates JlhsApp. */
    public static void newDevice(String savedAccount, String savedPwd) throws Exception {
        File[] files = CARD.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        if (savedAccount != null) {
            CARD.mkdirs();
            ConfigFile.userAccount = savedAccount;
            ConfigFile.userPwd = savedPwd;
            ConfigFile.writeDefaultConfig();
        }
        MainServer.start();
    }

    /** Puts the app's screen on top of the task list, as a device shows it in front. */
    public static void inFront() {
        Context app = RuntimeEnvironment.getApplication();
        // the device's notification sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomePageActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    public static HomePageActivity launch() throws Exception {
        inFront();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        return (HomePageActivity) Robolectric.buildActivity(launcher.asSubclass(HomePageActivity.class), intent).setup().get();
    }

    public static void waitUntil(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The state of a notice of the account in the stand-in's data. */
    public static int serverState(long noticeID) throws Exception {
        try (Connection db = DriverManager.getConnection(MainServer.DB_URL);
             PreparedStatement st = db.prepareStatement("select state from dbuser.t_notice_user where notice_id = ? and user_id = 2")) {
            st.setLong(1, noticeID);
            ResultSet rs = st.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    public static <T extends android.app.Activity> T started(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
