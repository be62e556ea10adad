package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeNewsTest {
    @BeforeClass
    public static void newDevice() throws Exception {
        AppHost.newDevice(null, null);
    }

    @Test
    public void homeNewsAndNoticesWithTheirImages() throws Exception {
        final HomePageActivity home = AppHost.launch();
        final LinearLayout rows = (LinearLayout) home.findViewById(R.id.newsLayout);
        AppHost.waitUntil("the images on the home page", () -> rows.getChildCount() == 6
                && ((TextView) rows.getChildAt(4)).getCompoundDrawables()[1] != null, 30000);

        assertEquals("运动会圆满闭幕", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("家长会通知", ((TextView) rows.getChildAt(5)).getText().toString());
        DbInterface.DbHomenews news = Transaction.homenewsList.get(0);
        assertEquals(1, news.state);
        assertTrue(new File(news.saveImgFile).isFile());
        // the default image is never fetched
        assertEquals(0, Transaction.homenoticeList.get(2).state);
        assertEquals(null, ((TextView) rows.getChildAt(5)).getCompoundDrawables()[1]);

        rows.getChildAt(1).performClick();
        InformActivity inform = AppHost.started(InformActivity.class);
        assertEquals("http://www.portal.example/news.jsp?id=2",
                shadowOf((android.webkit.WebView) inform.findViewById(R.id.informWeb)).getLastLoadedUrl());

        // the next start reads both lists back with their cached images
        Transaction.clearSystemResource();
        DbInterface.readHomenews();
        DbInterface.readHomenotice();
        assertEquals(3, Transaction.homenewsList.size());
        assertEquals(3, Transaction.homenoticeList.size());
        assertNotNull(Transaction.homenewsList.get(0).bmp);
        assertEquals("http://www.portal.example/news.jsp?id=1&clientType=2", Transaction.homenewsList.get(0).url);
    }
}
