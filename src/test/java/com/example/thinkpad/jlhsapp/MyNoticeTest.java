/*
 * With a saved account, checks what a login's new notices do. The unread count reaches 3, a toast
 * shows and the notification sound plays. The notices are saved to JlhsMyNotice.cfg on the card
 * and marked state 1 on the server. A notice then inserted into the server's database reaches the
 * app at a later poll, even though the notification sound can't be loaded.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.widget.Button;

import com.ralvitec.packet.Transaction;

import mainserver.MainServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyNoticeTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    @Test
    public void newNoticesAreKeptAnnouncedAndPolled() throws Exception {
        // Collects every MediaPlayer created from here on, so the most recent player's state can
        // be checked.
        final List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        HomePageActivity home = AppHost.launch();
        final Button notices = (Button) home.findViewById(R.id.noticeButton);
        AppHost.waitUntil("the notices of the login", () -> notices.getText().toString().equals("我的消息(3)"), 30000);
        assertEquals("收到新消息，请查看！", ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(sounds.size() - 1).getState());
        assertTrue(new String(Files.readAllBytes(new File(AppHost.CARD, "JlhsMyNotice.cfg").toPath())).contains("教研会议"));
        // serverState reads user 2's row; it holds 1 for notice 101 once the notice has been
        // delivered in this run.
        assertEquals(1, AppHost.serverState(101));

        // a notice sent now reaches the app at its next poll, on a device whose notification sound can't be read too
        ShadowMediaPlayer.addException(DataSource.toDataSource(home, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new IOException("no sound"));
        try (Connection db = DriverManager.getConnection(MainServer.DB_URL)) {
            PreparedStatement st = db.prepareStatement("insert into dbuser.t_notice values (?, 3, 1, ?, ?)");
            st.setLong(1, 104);
            st.setString(2, "新通知");
            st.setString(3, "刚刚发出的通知");
            st.executeUpdate();
            // The matching row for user 2, the user serverState also reads, makes 104 one of the
            // account's notices.
            st = db.prepareStatement("insert into dbuser.t_notice_user values (?, 2, 2, 0, sysdate, null, null)");
            st.setLong(1, 104);
            st.executeUpdate();
        }
        // The long wait leaves room for the next poll; 4 unread means 104 arrived and the earlier
        // three are still unread.
        AppHost.waitUntil("the poll", () -> notices.getText().toString().equals("我的消息(4)"), 50000);
        assertEquals(4, Transaction.noticeList.size());
        // The newest notice sits first in noticeList.
        assertEquals(104, Transaction.noticeList.get(0).noticeID);
    }
}
