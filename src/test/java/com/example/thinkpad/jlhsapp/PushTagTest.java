/*
 * Checks that a login with a saved account sets the push alias to the account name and registers
 * the tags the server sends. The test waits for the alias first, because the tags are compared
 * only after it appears.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;

import cn.jpush.android.api.JPushInterface;

import com.ralvitec.packet.Transaction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PushTagTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    @Test
    public void loginRegistersAliasAndTags() throws Exception {
        AppHost.launch();
        AppHost.waitUntil("the push tags", () -> "zhangsan".equals(JPushInterface.alias), 20000);
        // The list keeps the order received, while the tag set compared next ignores order.
        assertEquals(Arrays.asList("grade2016", "teacher"), Transaction.pushtagList);
        assertEquals(new HashSet<String>(Arrays.asList("teacher", "grade2016")), JPushInterface.tags);
    }
}
