/*
 * Checks a first start with no saved account. The manifest's JlhsApp has made the card folder,
 * started its read threads and set up JPush. The launcher screen logs in as the guest with no
 * menus and no unread notices, and the system event receiver is declared.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MainService;
import com.ralvitec.packet.NetInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice(null, null);
    }

    @Test
    public void startsFromManifestAndLogsInAsGuest() throws Exception {
        // Robolectric creates the application class named in the manifest, so this fails if that
        // class is not JlhsApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof JlhsApp);
        assertTrue(AppHost.CARD.isDirectory());
        // NetTask, DownloadImgTask and NetInterface
        assertEquals(3, MainService.atomicReadThreads());
        assertTrue(JPushInterface.debugMode);
        assertSame(RuntimeEnvironment.getApplication(), JPushInterface.context);

        final HomePageActivity home = AppHost.launch();
        // netState 2 is the value the tests wait for as a finished login.
        AppHost.waitUntil("the guest login", () -> NetInterface.netState == 2, 20000);
        assertEquals("guest", NetInterface.userAccount);
        assertEquals("访客", NetInterface.userName);
        assertEquals("示例书院", ((TextView) home.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("我的消息(0)", ((Button) home.findViewById(R.id.noticeButton)).getText().toString());
        // The guest gets no main menus, so switchButtonFunc adds no buttons.
        assertEquals(0, ((LinearLayout) home.findViewById(R.id.menuLayout)).getChildCount());
    }

    @Test
    public void registersSystemEventReceiver() throws Exception {
        // getReceiverInfo throws NameNotFoundException when the manifest lacks the receiver, which
        // fails the test, so no assertion is needed.
        RuntimeEnvironment.getApplication().getPackageManager().getReceiverInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), SystemEventReceiver.class), 0);
    }
}
