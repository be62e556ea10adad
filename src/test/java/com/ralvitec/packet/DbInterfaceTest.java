package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;

/** The list helpers that the menus, the notices and the home news rest on. */
public class DbInterfaceTest {
    @Test
    public void buildsTheMenuTreeInSequence() {
        ArrayList<DbInterface.DbPermMenu> menus = new ArrayList<DbInterface.DbPermMenu>();
        DbInterface.addDbPerm(menus, 30002, 30000, 2, "排名查询", "", "");
        DbInterface.addDbPerm(menus, 38000, 0, 2, "家校通", "", "");
        DbInterface.addDbPerm(menus, 30000, 0, 1, "成绩管理", "", "");
        DbInterface.addDbPerm(menus, 30001, 30000, 1, "成绩查询", "", "");
        DbInterface.addDbPerm(menus, 77001, 77000, 1, "无主菜单", "", "");
        ArrayList<DbInterface.DbPermMenu> tree = new ArrayList<DbInterface.DbPermMenu>();
        DbInterface.caculateDbPermMenu(menus, tree);

        assertEquals(2, tree.size());
        assertEquals(30000, tree.get(0).permMenuCode);
        assertEquals(38000, tree.get(1).permMenuCode);
        assertEquals(30001, tree.get(0).childList.get(0).permMenuCode);
        assertEquals(30002, tree.get(0).childList.get(1).permMenuCode);
        assertEquals(tree.get(0), tree.get(0).childList.get(0).parent);
        assertNull(tree.get(1).childList);

        DbInterface.delDbPerm(menus, 38000);
        assertEquals(4, menus.size());
    }

    @Test
    public void keepsNoticesAndNewsNewestFirst() {
        DbInterface di = new DbInterface();
        ArrayList<DbInterface.DbNotice> notices = new ArrayList<DbInterface.DbNotice>();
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
        assertEquals(2, news.get(0).newsID);
        assertEquals(1, news.get(2).newsID);
    }
}
