/*
 * Starts with no saved account, so the app logs in as a guest, and then enters a wrong password on
 * the login screen. The test waits up to 40 seconds for the wrong-password toast and expects three
 * refusals counted, netState at 1 and the login screen still open.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.ralvitec.packet.NetInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice(null, null);
    }

    @Test
    public void threeRefusalsShowTheToast() throws Exception {
        HomePageActivity home = AppHost.launch();
        // netState 2 marks the finished guest login, which has to happen before the login button
        // is used.
        AppHost.waitUntil("the guest login", () -> NetInterface.netState == 2, 20000);
        home.findViewById(R.id.loginButton).performClick();
        MainActivity login = AppHost.started(MainActivity.class);
        ((EditText) login.findViewById(R.id.userAccount)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.userPwd)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();

        AppHost.waitUntil("the toast", () -> "对不起，用户帐号或者密码不正确！".equals(ShadowToast.getTextOfLatestToast()), 40000);
        assertEquals(3, NetInterface.pwdErrTimes);
        // netState is left at 1 after the refusals, below the 2 reached by the guest login.
        assertEquals(1, NetInterface.netState);
        assertFalse(login.isFinishing());
    }
}
