/*
 * The login screen: the toolbar's back label finishes it, and the login button hands the typed
 * account and password, as plain strings, to JlhsApp.loginServer.
 */
package com.example.thinkpad.jlhsapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;

/**
 * The login screen. MyHandler closes it once a login has gone through.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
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
                // Finishes only this screen, returning to the one below it.
                finish();
            }
        });

        // Declared final so the click listener reads the fields' text at click time rather than at
        // creation.
        final EditText userAccount = (EditText) findViewById(R.id.userAccount);
        userAccount.setHint("帐号");
        final EditText userPwd = (EditText) findViewById(R.id.userPwd);
        userPwd.setHint("密码");
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hands the text on. Nothing here checks the fields or finishes the screen,
                // so empty strings are passed as they are.
                JlhsApp.loginServer(userAccount.getText().toString(), userPwd.getText().toString());
            }
        });
    }
}
