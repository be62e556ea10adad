/*
 * Drives the notice list end to end: once the home page reports three unread notices, it opens the
 * notice screen and checks the first row's fields and the trailing row. It then clicks rows to
 * open a notice, to open a news notice as a web address and to load the next page, and finally
 * leaves the screen. The two helpers unwrap each list child from its SwipeMenuLayout before
 * looking up views, so every row lookup depends on the list wrapping its items that way.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvitec.common.GetSysTime;
import com.ralvitec.packet.Transaction;
import com.swipemenulistview.SwipeMenuLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    /**
     * The index is a child index among the laid-out rows, not an adapter position, and
     * getContentView returns the item view inside the swipe wrapper.
     */
    static View row(ListView list, int position) {
        return ((SwipeMenuLayout) list.getChildAt(position)).getContentView();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void noticesOpenAreMarkedReadAndPageOn() throws Exception {
        HomePageActivity home = AppHost.launch();
        AppHost.waitUntil("the notices", () -> Transaction.getNoticeUnreads() == 3, 30000);
        home.findViewById(R.id.noticeButton).performClick();
        NoticeActivity notices = AppHost.started(NoticeActivity.class);
        final ListView list = (ListView) notices.findViewById(R.id.listItems);

        // Four rows means the three notices plus one trailing row that loads more.
        assertEquals(4, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("教研会议", text(first, R.id.NoticeItemText));
        assertEquals("周五下午三点在三楼会议室开教研会", text(first, R.id.NoticeItemContent));
        // substring(5, 10) of a "yyyy-MM-dd HH:mm:ss" time keeps MM-dd, so "2016-11-01 08:00:00"
        // gives "11-01" and the notice must carry today's date.
        assertEquals(GetSysTime.getTime().substring(5, 10), text(first, R.id.NoticeItemTime));
        assertEquals("未读", text(first, R.id.NoticeItemState));
        assertEquals(R.mipmap.notice_meet, shadowOf(first.findViewById(R.id.NoticeItemImg).getBackground()).getCreatedFromResId());
        assertEquals("查看更多", text(row(list, 3), R.id.NoticeItemText));
        // The trailing row hides its item_right view, which the notice rows keep.
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.item_right).getVisibility());

        // a notice opens by its id and is marked read
        list.performItemClick(list.getChildAt(0), 0, 0);
        // first still refers to the same row view taken before the click, so the state text must
        // have been cleared on that view.
        assertEquals("", text(first, R.id.NoticeItemState));
        InformActivity inform = AppHost.started(InformActivity.class);
        assertEquals("教研会议", ((TextView) inform.findViewById(R.id.informTitle)).getText().toString());
        inform.findViewById(R.id.toolbar_back).performClick();
        assertTrue(inform.isFinishing());
        // The read state has to reach the server's record for notice 101 within 20 seconds of the
        // notice being opened.
        AppHost.waitUntil("state 2 on the server", () -> AppHost.serverState(101) == 2, 20000);

        // a news notice opens its content as a web address
        list.performItemClick(list.getChildAt(2), 2, 2);
        inform = AppHost.started(InformActivity.class);
        // The third row's notice id, 103, appears in the query together with clientType=2.
        assertEquals("http://www.portal.example/news.jsp?id=103&clientType=2",
                shadowOf((WebView) inform.findViewById(R.id.informWeb)).getLastLoadedUrl());
        inform.finish();

        // the trailing row brings the next ten
        list.performItemClick(list.getChildAt(3), 3, 3);
        // Ten more rows on top of the four shown make 14.
        AppHost.waitUntil("the next ten", () -> list.getAdapter().getCount() == 14, 20000);
        // Thirteen stored notices are the first three plus ten, because the trailing row is not
        // kept in noticeList.
        assertEquals(13, Transaction.noticeList.size());

        notices.findViewById(R.id.toolbar_back).performClick();
        assertTrue(notices.isFinishing());
    }
}
