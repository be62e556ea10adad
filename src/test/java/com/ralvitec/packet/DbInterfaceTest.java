/*
 * Tests DbInterface's list helpers: building the permission menu tree from a flat list, inserting
 * notices and home news newest first, saving notices to the card and reading them back, and
 * reading damaged saved files. The last two tests work on the static Transaction lists, so each
 * clears them with clearSystemResource before use. The damaged-file test checks that no write lock
 * is still held after the reads.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The list helpers that the menus, the notices and the home news rest on. */
public class DbInterfaceTest {
    @Test
    public void buildsTheMenuTreeInSequence() {
        // The entries arrive out of order, and the fourth argument orders siblings: 30001 (1)
        // comes before 30002 (2), and 30000 (1) before 38000 (2) at the top.
        ArrayList<DbInterface.DbPermMenu> menus = new ArrayList<DbInterface.DbPermMenu>();
        DbInterface.addDbPerm(menus, 30002, 30000, 2, "排名查询", "", "");
        DbInterface.addDbPerm(menus, 38000, 0, 2, "家校通", "", "");
        DbInterface.addDbPerm(menus, 30000, 0, 1, "成绩管理", "", "");
        DbInterface.addDbPerm(menus, 30001, 30000, 1, "成绩查询", "", "");
        // The parent 77000 of this entry is never added, so it appears nowhere in the tree and
        // only two roots remain.
        DbInterface.addDbPerm(menus, 77001, 77000, 1, "无主菜单", "", "");
        ArrayList<DbInterface.DbPermMenu> tree = new ArrayList<DbInterface.DbPermMenu>();
        DbInterface.caculateDbPermMenu(menus, tree);

        assertEquals(2, tree.size());
        assertEquals(30000, tree.get(0).permMenuCode);
        assertEquals(38000, tree.get(1).permMenuCode);
        assertEquals(30001, tree.get(0).childList.get(0).permMenuCode);
        assertEquals(30002, tree.get(0).childList.get(1).permMenuCode);
        assertEquals(tree.get(0), tree.get(0).childList.get(0).parent);
        // A menu without children has a null childList, not an empty one.
        assertNull(tree.get(1).childList);

        DbInterface.delDbPerm(menus, 38000);
        // delDbPerm removes only 38000 from the flat list, leaving four of the five entries.
        assertEquals(4, menus.size());
    }

    @Test
    public void keepsNoticesAndNewsNewestFirst() {
        DbInterface di = new DbInterface();
        ArrayList<DbInterface.DbNotice> notices = new ArrayList<DbInterface.DbNotice>();
        // Sorted newest first: ids 2 and 4 share Nov 1 and keep their arrival order, then 3 (Oct
        // 15), then 1 (Oct 1).
        String[] times = {"2016-10-01 08:00:00", "2016-11-01 08:00:00", "2016-10-15 08:00:00", "2016-11-01 08:00:00"};
        for (int i = 0; i < times.length; i++) {
            DbInterface.DbNotice notice = di.new DbNotice();
            notice.noticeID = i + 1;
            notice.sendTime = times[i];
            DbInterface.addDbNotice(notices, notice);
        }
        // equal times keep their order of arrival
        assertEquals(2, notices.get(0).noticeID);
        assertEquals(4, notices.get(1).noticeID);
        assertEquals(3, notices.get(2).noticeID);
        assertEquals(1, notices.get(3).noticeID);

        ArrayList<DbInterface.DbHomenews> news = new ArrayList<DbInterface.DbHomenews>();
        for (int i = 0; i < 3; i++) {
            DbInterface.DbHomenews item = di.new DbHomenews();
            item.newsID = i + 1;
            item.createTime = times[i];
            DbInterface.addHomeNews(news, item);
        }
        // News sorts on createTime with the first three times, giving 2, 3, 1.
        assertEquals(2, news.get(0).newsID);
        assertEquals(1, news.get(2).newsID);
    }

    @Test
    public void savedNoticesKeepMarkupInTheirText() {
        new File("/mnt/sdcard/ralvitec/").mkdirs();
        Transaction.clearSystemResource();
        DbInterface di = new DbInterface();
        for (int i = 1; i <= 2; i++) {
            DbInterface.DbNotice notice = di.new DbNotice();
            notice.noticeID = i;
            // The title and content hold angle brackets, an ampersand and an entity, which must
            // survive the tag-based saved file unchanged.
            notice.title = "<重要> 明天放假";
            notice.content = "A&lt;B & <b>C</b>";
            notice.sendTime = "2016-11-0" + i + " 08:00:00";
            DbInterface.addDbNotice(Transaction.noticeList, notice);
        }
        // saveMyDbNotice writes Transaction.noticeList to the card, and readMyDbnotice refills it
        // after the list is cleared.
        DbInterface.saveMyDbNotice();
        Transaction.clearSystemResource();
        DbInterface.readMyDbnotice();
        assertEquals(2, Transaction.noticeList.size());
        // Index 1 is notice 1, because the Nov 2 notice sorts first.
        assertEquals("<重要> 明天放假", Transaction.noticeList.get(1).title);
        assertEquals("A&lt;B & <b>C</b>", Transaction.noticeList.get(1).content);
        assertEquals("2016-11-01 08:00:00", Transaction.noticeList.get(1).sendTime);
    }

    @Test
    public void damagedSavedListsLeaveTheListsFree() throws Exception {
        String[][] files = {{"JlhsMyNotice.cfg", "MyNotice"}, {"JlhsHomenews.cfg", "Homenews"}, {"JlhsHomenotice.cfg", "Homenotice"}};
        for (String[] file : files) {
            FileWriter writer = new FileWriter("/mnt/sdcard/ralvitec/" + file[0]);
            // Each file's root name matches its reader, but its one line holds a single empty
            // column, which the readers must get through.
            writer.write("<" + file[1] + "><line><column></column></line></" + file[1] + ">");
            writer.close();
        }
        Transaction.clearSystemResource();
        DbInterface.readMyDbnotice();
        DbInterface.readHomenews();
        DbInterface.readHomenotice();
        // A failed read still has to release the write lock, or later list access would block.
        assertFalse(((ReentrantReadWriteLock) Transaction.noticeLock).isWriteLocked());
        assertFalse(((ReentrantReadWriteLock) Transaction.homenewsLock).isWriteLocked());
        for (String[] file : files) {
            new File("/mnt/sdcard/ralvitec/" + file[0]).delete();
        }
    }
}
