/*
 * Checks that starting with a saved account logs in without any input and fills NetInterface's
 * static user fields from the login reply. It also checks that the config file on the card
 * contains neither the account nor the password in plain text, while ConfigFile.readDefaultConfig
 * still recovers the password from that file.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvitec.common.ConfigFile;
import com.ralvitec.packet.NetInterface;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SavedAccountTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        // what message 100 saved after an earlier login
        AppHost.newDevice("zhangsan", "zs123456");
    }

    @Test
    public void startLogsInWithTheSavedAccount() throws Exception {
        AppHost.launch();
        AppHost.waitUntil("the login", () -> NetInterface.netState == 2, 20000);
        assertEquals("zhangsan", NetInterface.userAccount);
        assertEquals(2, NetInterface.userID);
        assertEquals("张三", NetInterface.userName);
        assertEquals("13800000002", NetInterface.userPhone);

        // The file is read as UTF-8 bytes from the card directory used by AppHost.
        String saved = new String(Files.readAllBytes(new File(AppHost.CARD, "JlhsApp.cfg").toPath()), "UTF-8");
        // The file contents serve as the failure message, so a failing run shows what was written.
        assertFalse(saved, saved.contains("zhangsan") || saved.contains("zs123456"));
        ConfigFile.readDefaultConfig();
        assertEquals("zs123456", ConfigFile.userPwd);
    }
}
