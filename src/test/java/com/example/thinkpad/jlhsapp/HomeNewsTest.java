/*
 * Runs the home rows against the server's data on a fresh device. Three news items and three
 * notices get their images fetched and cached to files, and a row click opens its page. Both lists
 * are then read back from storage. An image is fetched again after its cached file stops decoding,
 * and a warning appears when an image file can't be written.
 */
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
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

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
        // Six rows are three news items then three notices; the top drawable of row 4, the second
        // notice, marks that its image has arrived.
        AppHost.waitUntil("the images on the home page", () -> rows.getChildCount() == 6
                && ((TextView) rows.getChildAt(4)).getCompoundDrawables()[1] != null, 30000);

        assertEquals("运动会圆满闭幕", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("家长会通知", ((TextView) rows.getChildAt(5)).getText().toString());
        // A fetched and cached image shows as state 1 with an existing saveImgFile.
        DbInterface.DbHomenews news = Transaction.homenewsList.get(0);
        assertEquals(1, news.state);
        assertTrue(new File(news.saveImgFile).isFile());
        // the default image is never fetched
        assertEquals(0, Transaction.homenoticeList.get(2).state);
        assertEquals(null, ((TextView) rows.getChildAt(5)).getCompoundDrawables()[1]);

        // Row 1 is the second news item; its click passes news.url to InformActivity as "webUrl".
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
        // News 0 gets its bitmap back from the cached file, without a new fetch being awaited.
        assertNotNull(Transaction.homenewsList.get(0).bmp);
        assertEquals("http://www.portal.example/news.jsp?id=1&clientType=2", Transaction.homenewsList.get(0).url);

        // a cached image that no longer decodes holds up no other image, in either list
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        final DbInterface.DbHomenews news1 = Transaction.homenewsList.get(0);
        final DbInterface.DbHomenews notice1 = Transaction.homenoticeList.get(0);
        DbInterface.DbHomenews notice2 = Transaction.homenoticeList.get(1);
        // With invalid image data disallowed, BitmapFactory gives no bitmap for these bytes, so
        // news1's cached file no longer decodes.
        Files.write(new File(news1.saveImgFile).toPath(), "no image".getBytes());
        news1.state = 3;
        // Setting state 0 with no file name and then waiting for state 1 shows notice1 is fetched
        // again while news1 is still broken.
        notice1.state = 0;
        notice1.saveImgFile = "";
        AppHost.waitUntil("the notice's image once more", () -> notice1.state == 1, 10000);
        Files.write(new File(notice2.saveImgFile).toPath(), "no image".getBytes());
        notice2.state = 3;
        // Gives the app's threads time to meet the broken notice before news1 is reset, so the
        // next wait shows the news fetch is not held up by it.
        Thread.sleep(1500);
        news1.state = 0;
        news1.saveImgFile = "";
        AppHost.waitUntil("the news image once more", () -> news1.state == 1, 10000);

        // a file that can't be written warns once
        DbInterface.DbHomenews news2 = Transaction.homenewsList.get(1);
        news2.state = 0;
        // The card directory's own path can't be opened as a file for writing, so caching news2's
        // image fails.
        news2.saveImgFile = AppHost.CARD.getPath();
        AppHost.waitUntil("the warning", () -> "对不起，缓存图片文件失败,请检查存储权限！".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }
}
