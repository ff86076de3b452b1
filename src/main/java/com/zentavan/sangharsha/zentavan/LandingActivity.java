/*
 * Keeps three fragments in one container and switches tabs by hiding and showing them, so each
 * fragment keeps its state. curFragment tracks the visible fragment, and showTab keeps it in step
 * with each hide and show. Opening the notifications tab hides the badge, marks every notification
 * as seen and reloads. notifyNewNotif shows the badge only while another tab is in front.
 */
package com.zentavan.sangharsha.zentavan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.fragments.FeedFragment;
import com.zentavan.sangharsha.zentavan.fragments.GroupFragment;
import com.zentavan.sangharsha.zentavan.fragments.NotificationFragment;

/**
 * Home screen: the feed, the groups and the notifications, one tab each.
 */
public class LandingActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout llHeader, llTabFeed, llTabGroups, llTabNotif;
    TextView txtNotifBadge;

    FeedFragment feedFragment;
    GroupFragment groupFragment;
    NotificationFragment notificationFragment;
    /**
     * Must be the fragment that is currently unhidden, because showTab hides it before showing the
     * next one.
     */
    Fragment curFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        bindElements();
        setBasicListeners();

        feedFragment = new FeedFragment();
        groupFragment = new GroupFragment();
        notificationFragment = new NotificationFragment();
        // all three load at once, so unread notifications mark their tab before it is opened
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_landing_container, feedFragment)
                .add(R.id.fl_landing_container, groupFragment)
                .add(R.id.fl_landing_container, notificationFragment)
                .hide(groupFragment)
                .hide(notificationFragment)
                .commit();
        // Matches the one fragment left unhidden by the transaction above.
        curFragment = feedFragment;
    }

    private void bindElements() {
        llHeader = (LinearLayout) findViewById(R.id.ll_header);
        llTabFeed = (LinearLayout) findViewById(R.id.ll_tab_feed);
        llTabGroups = (LinearLayout) findViewById(R.id.ll_tab_groups);
        llTabNotif = (LinearLayout) findViewById(R.id.ll_tab_notif);
        txtNotifBadge = (TextView) findViewById(R.id.txt_notif_badge);
    }

    private void setBasicListeners() {
        llTabFeed.setOnClickListener(this);
        llTabGroups.setOnClickListener(this);
        llTabNotif.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_tab_feed:
                // Tapping the tab already in front hides and shows the same fragment, so it stays
                // visible.
                showTab(feedFragment);
                break;
            case R.id.ll_tab_groups:
                showTab(groupFragment);
                break;
            case R.id.ll_tab_notif:
                showTab(notificationFragment);
                // The badge is hidden here, and notifyNewNotif keeps it hidden while this tab is
                // current.
                txtNotifBadge.setVisibility(View.GONE);
                notificationFragment.markAllNotifSeen();
                notificationFragment.reload();
                break;
        }
    }

    private void showTab(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().hide(curFragment).show(fragment).commit();
        curFragment = fragment;
    }

    public void notifyNewNotif() {
        if (curFragment != notificationFragment) {
            txtNotifBadge.setVisibility(View.VISIBLE);
        }
    }

    // The header drawn into a bitmap, for a story shared as an image
    public Bitmap getHeaderSnap() {
        // Math.max keeps each side at least 1, since createBitmap rejects a zero size. Before the
        // header is laid out, the result is an empty 1 x 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(llHeader.getWidth(), 1), Math.max(llHeader.getHeight(), 1), Bitmap.Config.ARGB_8888);
        llHeader.draw(new Canvas(bitmap));
        return bitmap;
    }
}
