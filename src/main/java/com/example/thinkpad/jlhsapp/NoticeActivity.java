/*
 * Shows the shared notice list as a swipeable list. Each notice in Transaction.noticeList is
 * copied under noticeLock into itemList maps, which MyNoticeAdapter renders, and a final "view
 * more" row with noticeID 0 is added after them. Tapping a notice marks it read, both locally and
 * through a state transaction, then opens InformActivity; tapping the last row requests the next
 * ten records. Swiping a row reveals a delete button that removes the notice from the shared list,
 * reports state 99 and rebuilds the rows. onCreate wires the list once, and onStart reloads
 * itemList and refreshes the adapter each time the screen becomes visible.
 */
package com.example.thinkpad.jlhsapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;
import com.swipemenulistview.SwipeMenu;
import com.swipemenulistview.SwipeMenuCreator;
import com.swipemenulistview.SwipeMenuItem;
import com.swipemenulistview.SwipeMenuLayout;
import com.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeActivity extends AppCompatActivity  implements View.OnClickListener{

    /**
     * Row data for the adapter: one map per notice, plus the trailing "view more" row. Keys are
     * image, noticeID (Long), noticeType (Integer), title, content, sendtime and state. Only
     * getData rebuilds it; the adapter and both click handlers read it by position.
     */
    ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        JlhsApp.addActivity(this);

        // 标题栏按钮
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //去掉ActionBar自带的title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The custom toolbar TextView shows the app name in place of the hidden ActionBar title.
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        TextView returnView = (TextView) findViewById(R.id.toolbar_back);
        returnView.setText("<返回");
        // A final copy of this, so the anonymous back listener can finish the activity.
        final NoticeActivity activity = this;
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // 更新列表
        initNoticeItem(0);
    }

    /**
     * Runs after onCreate on first launch and again whenever the screen comes back from
     * InformActivity, so rows reflect read and deleted states changed elsewhere; on first launch
     * getData therefore runs twice.
     */
    protected void onStart(){
        super.onStart();
        initNoticeItem(1);
    }

    /**
     * Created only in the flags == 0 branch, and the other branch calls notifyDataSetChanged on
     * it. The first call must therefore pass 0, which onCreate does before onStart runs.
     */
    MyNoticeAdapter myAdapter;
    /**
     * flags 0 fills itemList, attaches the adapter and registers the click and swipe handlers; any
     * other value only rebuilds itemList and refreshes the existing adapter.
     */
    public void initNoticeItem(int flags)
    {
        SwipeMenuListView listView = (SwipeMenuListView) findViewById(R.id.listItems);
        if (flags==0) {
            getData();
            myAdapter = new MyNoticeAdapter(this);
            listView.setAdapter(myAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row is wrapped in a SwipeMenuLayout. Its content view carries the
                    // NoticeItem tag set in getView, whose hashNotice is the map of the row shown.
                    NoticeItem item = (NoticeItem) ((SwipeMenuLayout) view).getContentView().getTag();
                    long noticeID = (long) item.hashNotice.get("noticeID");
                    // noticeID 0 marks the trailing "view more" row built by getData.
                    if (noticeID != 0) {
                        int noticeType = (int) item.hashNotice.get("noticeType");
                        int needSetState = 0;
                        // Finds the matching shared notice. A state below 2 shows as unread, so it
                        // is set to 2 and this row's unread marker is hidden at once, without
                        // waiting for a rebuild.
                        Transaction.noticeLock.readLock().lock();
                        for (int i = 0; i < Transaction.noticeList.size(); i++) {
                            DbInterface.DbNotice temp = Transaction.noticeList.get(i);
                            if (temp.noticeID == noticeID) {
                                if (temp.state < 2) {
                                    temp.state = 2;
                                    needSetState = 1;
                                    item.state.setText("");
                                    item.item_right.setVisibility(View.GONE);
                                }
                                break;
                            }
                        }
                        Transaction.noticeLock.readLock().unlock();

                        // The state change goes out after the lock is released, and only when the
                        // state actually changed, so reopening a read notice sends nothing.
                        if (needSetState > 0)
                            Transaction.buildSetMyNoticeStateTransaction(noticeID, 2);
                        // 查看详细消息内容
                        if (noticeType == 17) {
                            String content = (String) item.hashNotice.get("content");
                            Intent intent = new Intent(NoticeActivity.this.getApplicationContext(), InformActivity.class);
                            intent.putExtra("webUrl", content + "&clientType=2");
                            NoticeActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(NoticeActivity.this.getApplicationContext(), InformActivity.class);
                            intent.putExtra("noticeID", noticeID);
                            NoticeActivity.this.startActivity(intent);
                        }
                    } else {
                        // Requests the ten records after those already held: with 25 notices
                        // loaded, records 26 to 35. records counts noticeList, not itemList, so
                        // the "view more" row is not counted.
                        int records = Transaction.noticeList.size();
                        Transaction.buildGetMyNoticeRecordTransaction(records + 1, records + 10);
                    }
                }
            });

            // create a MenuCreator
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                public void create(SwipeMenu menu) {
                    // Every row gets one red delete button 90 dp wide, which is menu index 0 in
                    // the click listener below.
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    deleteItem.setWidth(dp2px(90));
                    deleteItem.setTitle("删除");
                    deleteItem.setTitleSize(18);
                    deleteItem.setTitleColor(Color.WHITE);
                    menu.addMenuItem(deleteItem);
                }
            };
            listView.setMenuCreator(creator);
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    switch (index) {
                        case 0:
                            boolean needSetState = false;
                            // Reads the ID from itemList by position; the "view more" row has 0
                            // and skips deletion.
                            long noticeID = (long) itemList.get(position).get("noticeID");
                            if (noticeID > 0) {
                                // Takes the write lock because the notice is removed from the
                                // shared list. The break stops at the first match, and
                                // needSetState records whether one was found.
                                Transaction.noticeLock.writeLock().lock();
                                for (int i = 0; i < Transaction.noticeList.size(); i++) {
                                    DbInterface.DbNotice notice = Transaction.noticeList.get(i);
                                    if (notice.noticeID == noticeID) {
                                        Transaction.noticeList.remove(i);
                                        needSetState = true;
                                        break;
                                    }
                                }
                                Transaction.noticeLock.writeLock().unlock();
                                if (needSetState) {
                                    // Reports the removal with state 99 only when the notice was
                                    // still in the shared list.
                                    Transaction.buildSetMyNoticeStateTransaction(noticeID,99);
                                }
                                // Rebuilding itemList and notifying the adapter drops the deleted
                                // row from view.
                                getData();
                                myAdapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    return false;
                }
            });
        } else {
            getData();
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the activity for a view whose id is 0 and ignores every other id; the back label
     * uses its own listener.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case 0:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds itemList from the shared list under its read lock, in list order. Each noticeType
     * maps to an icon, and types outside 1 to 20 get the default one. The "view more" row is then
     * appended, so itemList always has at least one entry and that row is last.
     */
    public void getData() {
        itemList.clear();

        Transaction.noticeLock.readLock().lock();
        for (int i=0;i<Transaction.noticeList.size();i++) {
            DbInterface.DbNotice notice = Transaction.noticeList.get(i);
            HashMap<String, Object> map = new HashMap<String, Object>();
            if (notice.noticeType==1)
                map.put("image",R.mipmap.notice_notice);
            else if (notice.noticeType==2)
                map.put("image",R.mipmap.notice_meet);
            else if (notice.noticeType==3)
                map.put("image",R.mipmap.notice_exammonitor);
            else if (notice.noticeType==4)
                map.put("image",R.mipmap.notice_goclass);
            else if (notice.noticeType==5)
                map.put("image",R.mipmap.notice_routeplan);
            else if (notice.noticeType==6)
                map.put("image",R.mipmap.notice_fsc);
            else if (notice.noticeType==7)
                map.put("image",R.mipmap.notice_examscore);
            else if (notice.noticeType==8)
                map.put("image",R.mipmap.notice_register);
            else if (notice.noticeType==9)
                map.put("image",R.mipmap.notice_register);
            else if (notice.noticeType==10)
                map.put("image",R.mipmap.notice_audit);
            else if (notice.noticeType==11)
                map.put("image",R.mipmap.notice_audited);
            else if (notice.noticeType==12)
                map.put("image",R.mipmap.notice_register);
            else if (notice.noticeType==13)
                map.put("image",R.mipmap.notice_audit);
            else if (notice.noticeType==14)
                map.put("image",R.mipmap.notice_audited);
            else if (notice.noticeType==15)
                map.put("image",R.mipmap.notice_register);
            else if (notice.noticeType==16)
                map.put("image",R.mipmap.notice_audit);
            else if (notice.noticeType==17)
                map.put("image", R.mipmap.notice_news);
            else if (notice.noticeType==18)
                map.put("image", R.mipmap.notice_audit);
            else if (notice.noticeType==19)
                map.put("image", R.mipmap.notice_audit);
            else if (notice.noticeType==20)
                map.put("image", R.mipmap.notice_audit);
            else
                map.put("image",R.mipmap.notice_default);
            // Stored boxed as Long and Integer; the handlers and getView unbox them with (long)
            // and (int) casts, so these types must not change.
            map.put("noticeID",notice.noticeID);
            map.put("noticeType",notice.noticeType);
            map.put("title", notice.title);
            map.put("content", notice.content);
            // Keeps characters 5 through 9 of sendTime, since the end index is exclusive; a
            // sendTime shorter than 10 characters throws.
            map.put("sendtime", notice.sendTime.substring(5,10));
            map.put("state", notice.state);
            itemList.add(map);
        }
        Transaction.noticeLock.readLock().unlock();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("image",R.mipmap.notice_default);
        // 0L, not 0, so the value is a Long like real IDs and the (long) casts on it do not throw
        // ClassCastException.
        map.put("noticeID",0L);
        map.put("noticeType",0);
        map.put("title", "查看更多");
        map.put("content", "查看更多");
        map.put("sendtime", "");
        map.put("state", 2);

        itemList.add(map);
    }

    /**
     * Adapter over itemList; getItemId returns the position itself, so IDs are not stable across
     * rebuilds.
     */
    class MyNoticeAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyNoticeAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return itemList.size();
        }

        public Object getItem(int position) {
            return itemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView and its NoticeItem tag when one is given, or inflates and tags a new
         * view. hashNotice is refreshed in both cases, so the click handler reads the map of the
         * row now shown.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            NoticeItem items = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.notice_item, null);
                items = new NoticeItem();
                items.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
                items.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
                items.image = (ImageView) convertView.findViewById(R.id.NoticeItemImg);
                items.title = (TextView) convertView.findViewById(R.id.NoticeItemText);
                items.content = (TextView) convertView.findViewById(R.id.NoticeItemContent);
                items.state = (TextView) convertView.findViewById(R.id.NoticeItemState);
                items.time = (TextView) convertView.findViewById(R.id.NoticeItemTime);

                items.hashNotice = itemList.get(position);
                convertView.setTag(items);
            } else {
                items = (NoticeItem) convertView.getTag();
                items.hashNotice = itemList.get(position);
            }

            long noticeID = (long) itemList.get(position).get("noticeID");
            // 设置图片
            items.image.setBackgroundResource((Integer) itemList.get(position).get("image"));

            // 设置标题和内容
            items.title.setText((String) itemList.get(position).get("title"));
            items.content.setText((String) itemList.get(position).get("content"));

            // A recycled view may have shown either kind of row, so each branch sets text size,
            // gravity and visibility explicitly. The "view more" row hides everything except its
            // centered 20sp title.
            if (noticeID == 0) {
                items.image.setVisibility(View.GONE);
                items.content.setVisibility(View.GONE);
                items.time.setVisibility(View.GONE);
                items.item_right.setVisibility(View.GONE);
                items.title.setTextSize(20);
                items.title.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                items.title.setTextSize(16);
                items.title.setGravity(Gravity.LEFT);
                items.image.setVisibility(View.VISIBLE);
                items.content.setVisibility(View.VISIBLE);
                items.time.setVisibility(View.VISIBLE);

                // 设置状态
                if ((int) itemList.get(position).get("state") < 2) {
                    items.state.setText("未读");
                    items.item_right.setVisibility(View.VISIBLE);
                } else {
                    items.state.setText("");
                    items.item_right.setVisibility(View.GONE);
                }

                // 设置时间
                items.time.setText((String) itemList.get(position).get("sendtime"));
            }

            return convertView;
        }

    }

    /**
     * View holder stored as the row's tag. Its fields point into one inflated notice_item layout,
     * and hashNotice points to that row's map.
     */
    public class NoticeItem {
        public RelativeLayout item_left;
        public RelativeLayout item_right;
        public ImageView image;
        public TextView title;
        public TextView content;
        public TextView time;
        public TextView state;
        public HashMap<String, Object> hashNotice = null;
    }

    //根据手机的分辨率从 dp 的单位 转成为 px(像素)
    private int dp2px(int dp) {
        // applyDimension multiplies by the display density, and the cast truncates: dp2px(90)
        // gives 180 px at density 2.0 and 135 px at 1.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
