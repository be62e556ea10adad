/*
 * Checks that a second login with the same account takes the running app offline, and that a new
 * login from the login screen brings it back. A separate NetInterface instance connects to the
 * local server port, sends the login packet the app builds and processes the reply, acting as the
 * other terminal. After the offline toast, offlineState is 1 and the login screen is open. A fresh
 * login then finishes that screen, sets netState to 2 and resets offlineState to 0.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.ralvitec.packet.NetInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    @Test
    public void loginElsewhereTakesTheAppOfflineUntilANewLogin() throws Exception {
        AppHost.launch();
        AppHost.waitUntil("the login", () -> NetInterface.netState == 2, 20000);

        // another terminal logs in with the same account, as the app itself does
        NetInterface other = new NetInterface();
        try (Socket sock = new Socket("127.0.0.1", NetInterface.serverPort)) {
            other.outStr = sock.getOutputStream();
            other.outStr.write(other.buildSendLoginPkt().getBytes());
            // A single read is taken as the whole reply, and only its len bytes of recvBytes are
            // handed to processUserLogin.
            int len = sock.getInputStream().read(other.recvBytes);
            NetInterface.loginTimes = 0;
            other.processUserLogin(other.recvBytes, len);
            AppHost.waitUntil("the offline toast",
                    () -> "对不起，您的帐号已经被其它终端登录，用户下线！".equals(ShadowToast.getTextOfLatestToast()), 20000);
        }
        assertEquals(1, NetInterface.offlineState);
        final MainActivity login = AppHost.started(MainActivity.class);

        ((EditText) login.findViewById(R.id.userAccount)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.userPwd)).setText("zs123456");
        login.findViewById(R.id.loginButton).performClick();
        // Both conditions must hold together, because the login screen may finish before the
        // connection reports state 2.
        AppHost.waitUntil("the new login", () -> login.isFinishing() && NetInterface.netState == 2, 20000);
        assertEquals(0, NetInterface.offlineState);
    }
}
