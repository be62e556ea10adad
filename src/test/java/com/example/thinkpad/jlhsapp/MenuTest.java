/*
 * With an account saved on the card, the app logs in at start. The test checks the three main-menu
 * buttons and their order, the unread count and the first news row. It also checks that a sub-menu
 * picked from a menu's dialog opens its page.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.packet.Transaction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    @Test
    public void homePageShowsTheMenusOfTheAccount() throws Exception {
        HomePageActivity home = AppHost.launch();
        final LinearLayout menus = (LinearLayout) home.findViewById(R.id.menuLayout);
        final Button notices = (Button) home.findViewById(R.id.noticeButton);
        AppHost.waitUntil("menus and notices", () -> menus.getChildCount() == 3
                && notices.getText().toString().equals("我的消息(3)"), 20000);
        // system 2's menus only, main menus by their sequence
        assertEquals(9, Transaction.menuList.size());
        assertEquals("成绩管理", ((Button) menus.getChildAt(0)).getText().toString());
        assertEquals("家校通", ((Button) menus.getChildAt(1)).getText().toString());
        assertEquals("用户设置", ((Button) menus.getChildAt(2)).getText().toString());
        // Main menu 38000 keeps its image file name, though the buttons show only names.
        assertEquals("fsc_main.png", Transaction.getMainMenu(38000).imgFile);
        assertEquals("运动会圆满闭幕", ((TextView) ((LinearLayout) home.findViewById(R.id.newsLayout)).getChildAt(0)).getText().toString());

        // The first button's listener calls showSubMenu, which builds the dialog fetched next.
        menus.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // 30009 has no page in SystemPerm
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Index 1 is counted after the child without a page was dropped, so names and urls still
        // line up.
        assertEquals("排名查询", dialog.getListView().getAdapter().getItem(1));
        // Clicking item 1 takes urls.get(1) and starts InformActivity with it as "webUrl".
        shadowOf(dialog).clickOnItem(1);
        InformActivity inform = AppHost.started(InformActivity.class);
        assertEquals("http://server.example:8080/searchExamScoreRank.jsp",
                shadowOf((android.webkit.WebView) inform.findViewById(R.id.informWeb)).getLastLoadedUrl());
    }
}
