/*
 * Builds the home screen and keeps it current. onCreate wires the toolbar and two fixed buttons
 * once. onStart rebuilds the unread count, one button per main menu in Transaction.mainMenuList,
 * and the home news and notice rows each time the screen becomes visible. A menu button opens a
 * dialog of its sub-menus. A chosen sub-menu or a tapped news row goes to InformActivity through
 * openWebUrl with a "webUrl" extra. The news lists are read under Transaction.homenewsLock's read
 * lock.
 */
package com.example.thinkpad.jlhsapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;

/**
 * The launcher: the notice button with the unread count, a button per main menu of the user, and
 * the home news and home notices.
 */
public class HomePageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        JlhsApp.addActivity(this);

        // 标题栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The app name goes into the layout's toolbar_title view instead, so the action bar's own
        // title is turned off to keep it from showing twice.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);

        Button noticeButton = (Button) findViewById(R.id.noticeButton);
        noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomePageActivity.this, NoticeActivity.class));
            }
        });
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomePageActivity.this, MainActivity.class));
            }
        });
    }

    /**
     * Runs on every return to the screen, so counts and menus that changed while the login or
     * notice screens were open show up without recreating the activity.
     */
    protected void onStart() {
        super.onStart();
        switchButtonFunc();
        switchHomenewsFunc();
    }

    // 未读消息数和主菜单按钮
    public void switchButtonFunc() {
        Button noticeButton = (Button) findViewById(R.id.noticeButton);
        noticeButton.setText("我的消息(" + Transaction.getNoticeUnreads() + ")");

        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        // Cleared first because this runs on every onStart; without it, each return would append
        // another copy of every menu button.
        menuLayout.removeAllViews();
        for (int i = 0; i < Transaction.mainMenuList.size(); i++) {
            // Declared final so each listener keeps its own menu; the click passes only the code,
            // and showSubMenu looks the menu up again at that time.
            final DbInterface.DbPermMenu menu = Transaction.mainMenuList.get(i);
            Button button = new Button(this);
            button.setText(menu.menuName);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSubMenu(menu.permMenuCode);
                }
            });
            menuLayout.addView(button);
        }
    }

    // 列出子菜单，选中后打开对应的网页
    private void showSubMenu(long permMenuCode) {
        DbInterface.DbPermMenu mainMenu = Transaction.getMainMenu(permMenuCode);
        // An unknown code, or a menu with no child list, shows nothing rather than an empty
        // dialog.
        if (mainMenu == null || mainMenu.childList == null) {
            return;
        }
        ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < mainMenu.childList.size(); i++) {
            DbInterface.DbPermMenu child = mainMenu.childList.get(i);
            // SystemPerm.hashPerm is keyed by the code as a decimal string. Children without an
            // entry get no row, and names and urls grow together, so the dialog index maps
            // straight to a url: children A, B and C with no entry for B give names [A, C], and
            // which = 1 opens C's url.
            SystemPerm perm = SystemPerm.hashPerm.get("" + child.permMenuCode);
            if (perm != null) {
                names.add(child.menuName);
                urls.add(perm.url);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(mainMenu.menuName)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openWebUrl(urls.get(which));
                    }
                })
                .show();
    }

    // 首页新闻(前5条)和公告(前20条)
    public void switchHomenewsFunc() {
        LinearLayout newsLayout = (LinearLayout) findViewById(R.id.newsLayout);
        newsLayout.removeAllViews();
        // Both lists are walked while holding the read lock, so a holder of the write lock can't
        // change them mid-loop.
        Transaction.homenewsLock.readLock().lock();
        // News rows come first, then notice rows in the same layout: three of each give six rows,
        // with indexes 0–2 for news and 3–5 for notices.
        addNewsRows(newsLayout, Transaction.homenewsList, 5);
        addNewsRows(newsLayout, Transaction.homenoticeList, 20);
        Transaction.homenewsLock.readLock().unlock();
    }

    private void addNewsRows(LinearLayout newsLayout, ArrayList<DbInterface.DbHomenews> newsList, int max) {
        // Stops at the smaller of the list size and max: 8 notices with max 20 give 8 rows, and 30
        // give 20.
        for (int i = 0; i < newsList.size() && i < max; i++) {
            final DbInterface.DbHomenews news = newsList.get(i);
            TextView row = new TextView(this);
            row.setText(news.title);
            row.setPadding(16, 8, 16, 8);
            // The image is drawn above the title, and only once its bitmap is loaded; a row built
            // without it stays bare until the rows are rebuilt.
            if (news.bmp != null) {
                row.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), news.bmp), null, null);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebUrl(news.url);
                }
            });
            newsLayout.addView(row);
        }
    }

    /**
     * InformActivity checks "webUrl" before "noticeID", so this extra alone makes it show the
     * page.
     */
    private void openWebUrl(String url) {
        Intent intent = new Intent(this, InformActivity.class);
        intent.putExtra("webUrl", url);
        startActivity(intent);
    }
}
