/*
 * Logs in with a typed account on a fresh device. After the guest login, the home login button
 * opens MainActivity, whose button submits the fields. The test checks that the screen finishes,
 * the account and user ID change, and the account is written to the config file.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.ralvitec.common.ConfigFile;
import com.ralvitec.packet.NetInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice(null, null);
    }

    @Test
    public void typedAccountLogsInAndTheScreenCloses() throws Exception {
        HomePageActivity home = AppHost.launch();
        AppHost.waitUntil("the guest login", () -> NetInterface.netState == 2, 20000);
        home.findViewById(R.id.loginButton).performClick();
        final MainActivity login = AppHost.started(MainActivity.class);
        ((EditText) login.findViewById(R.id.userAccount)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.userPwd)).setText("zs123456");
        login.findViewById(R.id.loginButton).performClick();

        // isFinishing turns true once finish() has been called on the login screen.
        AppHost.waitUntil("the login screen to close", login::isFinishing, 40000);
        assertEquals("zhangsan", NetInterface.userAccount);
        // User ID 2 is the user whose rows AppHost.serverState reads.
        assertEquals(2, NetInterface.userID);
        // message 100 saved the account for the next start
        ConfigFile.userAccount = "";
        // The field was blanked just before, so "zhangsan" can only come back from the file.
        ConfigFile.readDefaultConfig();
        assertEquals("zhangsan", ConfigFile.userAccount);
    }
}
