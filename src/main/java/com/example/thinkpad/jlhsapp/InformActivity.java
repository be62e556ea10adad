/*
 * Shows one item full-screen, with a back label that finishes the screen. When the intent carries
 * "webUrl", the WebView loads it and the title and content views are hidden. Otherwise the WebView
 * is hidden, and the notice with the "noticeID" extra is looked up in Transaction.hashNotice under
 * Transaction.noticeLock's read lock.
 */
package com.example.thinkpad.jlhsapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

/**
 * Shows the web page given as "webUrl", or else the notice given as "noticeID".
 */
public class InformActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inform);
        JlhsApp.addActivity(this);

        // 标题栏按钮
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        TextView returnView = (TextView) findViewById(R.id.toolbar_back);
        returnView.setText("<返回");
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.informWeb);
        TextView noticeTitle = (TextView) findViewById(R.id.informTitle);
        TextView noticeContent = (TextView) findViewById(R.id.informContent);
        String webUrl = getIntent().getStringExtra("webUrl");
        // A "webUrl" extra wins even when "noticeID" is also set.
        if (webUrl != null) {
            noticeTitle.setVisibility(View.GONE);
            noticeContent.setVisibility(View.GONE);
            webView.loadUrl(webUrl);
        } else {
            webView.setVisibility(View.GONE);
            // An absent extra reads as 0.
            long noticeID = getIntent().getLongExtra("noticeID", 0);
            Transaction.noticeLock.readLock().lock();
            // The lookup runs under the read lock, so a holder of the write lock can't change the
            // notice map during the read.
            DbInterface.DbNotice notice = Transaction.hashNotice.get(noticeID);
            // An unknown ID leaves the title and content as the layout has them.
            if (notice != null) {
                noticeTitle.setText(notice.title);
                noticeContent.setText(notice.content);
            }
            Transaction.noticeLock.readLock().unlock();
        }
    }
}
