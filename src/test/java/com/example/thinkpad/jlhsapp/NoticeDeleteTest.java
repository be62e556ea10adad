/*
 * Drives the notice list with real touch events. A left swipe opens a row's delete button, and a
 * swipe back closes it. A tap on the button removes the notice locally and sets its server state
 * to 99. The trailing row can't be deleted, and a plain tap still opens the notice.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvitec.packet.Transaction;
import com.swipemenulistview.SwipeMenuLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NoticeDeleteTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice("zhangsan", "zs123456");
    }

    static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Sent to the list, not the row, so the list's own touch handling decides whether the
        // gesture is a swipe or a tap.
        list.dispatchTouchEvent(event);
        event.recycle();
        // a frame passes between two events
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void swipe(ListView list, int position, float fromX, float toX) {
        // Vertical centre of the row in the list's coordinates, since getTop is relative to the
        // list.
        float y = list.getChildAt(position).getTop() + list.getChildAt(position).getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, fromX, y);
        // Five equal steps: from 470 to 10, the moves land at 378, 286, 194, 102 and 10.
        for (int i = 1; i <= 5; i++) {
            touch(list, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
        }
        touch(list, MotionEvent.ACTION_UP, toX, y);
    }

    static TextView deleteButton(ListView list, int position) {
        // Child 1 of the row is its menu view, and the menu's child 0 is the delete button.
        return (TextView) ((ViewGroup) ((ViewGroup) list.getChildAt(position)).getChildAt(1)).getChildAt(0);
    }

    static void tap(ListView list, View view) {
        int[] at = new int[2];
        int[] listAt = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // The list's window position is subtracted from the view's, giving the view's centre in
        // the list's coordinates, which touch expects.
        float x = at[0] - listAt[0] + view.getWidth() / 2f;
        float y = at[1] - listAt[1] + view.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // the list clicks once the pressed state has shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void swipeLeftAndDelete() throws Exception {
        HomePageActivity home = AppHost.launch();
        AppHost.waitUntil("the notices", () -> Transaction.getNoticeUnreads() == 3, 30000);
        home.findViewById(R.id.noticeButton).performClick();
        NoticeActivity notices = AppHost.started(NoticeActivity.class);
        final ListView list = (ListView) notices.findViewById(R.id.listItems);
        int width = list.getWidth();

        // A right-to-left swipe across row 1 opens its menu.
        swipe(list, 1, width - 10, 10);
        assertTrue(((SwipeMenuLayout) list.getChildAt(1)).isOpen());
        TextView delete = deleteButton(list, 1);
        assertEquals("删除", delete.getText().toString());
        assertEquals(Color.WHITE, delete.getCurrentTextColor());
        assertEquals(Color.rgb(0xF9, 0x3F, 0x25), ((ColorDrawable) delete.getBackground()).getColor());
        // 90 dp in pixels: at density 1.5 that is 135.
        assertEquals(Math.round(90 * notices.getResources().getDisplayMetrics().density), delete.getWidth());
        // a swipe back hides it
        swipe(list, 1, 10, width - 10);
        assertFalse(((SwipeMenuLayout) list.getChildAt(1)).isOpen());

        swipe(list, 1, width - 10, 10);
        tap(list, deleteButton(list, 1));
        // Three rows remain: the two notices left in noticeList plus the trailing row.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(2, Transaction.noticeList.size());
        // The notice below has moved up into row 1.
        assertEquals("校园新闻", ((TextView) ((SwipeMenuLayout) list.getChildAt(1)).getContentView()
                .findViewById(R.id.NoticeItemText)).getText().toString());
        // Notice 102 was the one deleted; the server records 99 for it later, hence the wait.
        AppHost.waitUntil("state 99 on the server", () -> AppHost.serverState(102) == 99, 20000);

        // the trailing row is no notice
        swipe(list, 2, width - 10, 10);
        tap(list, deleteButton(list, 2));
        // Still three rows, so the trailing row's button removed nothing.
        assertEquals(3, list.getAdapter().getCount());

        // a tap on a row still opens it
        tap(list, list.getChildAt(0));
        InformActivity inform = AppHost.started(InformActivity.class);
        assertEquals("教研会议", ((TextView) inform.findViewById(R.id.informTitle)).getText().toString());
    }
}
