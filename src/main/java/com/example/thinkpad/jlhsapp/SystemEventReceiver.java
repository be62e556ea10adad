/*
 * Broadcast receiver that takes no action on any delivered intent; onReceive is empty, and TAG
 * only holds the class name.
 */
package com.example.thinkpad.jlhsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//系统事件接收器
public class SystemEventReceiver extends BroadcastReceiver {
        public static final String TAG="SystemEventReceiver";
        public SystemEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

}
