/*
 * Lists the current user's notifications fetched from the server and opens the related story or
 * group when a row is tapped. onCreate sets up an empty list and the inner adapter, then
 * loadNotifFromServer requests the data. On a 200 statusCode the callback rebuilds
 * notificationList and notifies the adapter, which reads the outer field for counts and binds. A
 * 403 routes to LoginActivity, and a 203 shows an error toast. Each notification's type picks the
 * target screen, and its stored story_id string supplies the id passed along.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    RecyclerView rvNotif;
    NotifAdapter adapter;
    /**
     * Replaced rather than cleared on each successful load; the adapter reads this field directly.
     */
    ArrayList<Notification> notificationList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // Binding comes first because rvNotif is configured a few lines below.
        bindElements();
        // Must exist before the adapter is attached, since getItemCount reads its size.
        notificationList = new ArrayList<>();
        adapter = new NotifAdapter(NotificationActivity.this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvNotif.setLayoutManager(mLayoutManager);
        rvNotif.setItemAnimator(new DefaultItemAnimator());
        rvNotif.setAdapter(adapter);
        // The list is still empty here, so this only draws an empty screen until the fetch
        // completes.
        adapter.notifyDataSetChanged();
        loadNotifFromServer();
    }

    private void bindElements(){
        rvNotif = (RecyclerView)findViewById(R.id.list_notif);
    }

    /**
     * Requests /notifs/all for the user id stored under cur_user_id.
     */
    private void loadNotifFromServer(){
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        String url = ServerConstants.BASE_API_URL + "/notifs/all?user_id="+userId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Jsonres-",response.toString());
                        try {
                            if(response.getInt("statusCode")==200){
                                notificationList = new ArrayList<>();
                                JSONObject dataObject = response.getJSONObject("data");
                                JSONArray notifArray = dataObject.getJSONArray("notifications");
                                for(int i=0;i<notifArray.length();i++){
                                    JSONObject jo = notifArray.getJSONObject(i);
                                    // is_read is an integer flag: 1 becomes read, and any other
                                    // value becomes unread. Every field is required, so a missing
                                    // one ends the loop and keeps only the notifications parsed so
                                    // far, which the catch block then shows.
                                    Notification notification = new Notification(jo.getLong("id"),jo.getInt("type"),jo.getString("text"),(jo.getInt("is_read") == 1),jo.getString("notif_pic"));
                                    // story_id is kept as a string and parsed only on tap. For
                                    // type 2 the same value is used as a group id.
                                    notification.setLinkOffset(jo.getString("story_id"));
                                    notificationList.add(notification);
                                }
                                adapter.notifyDataSetChanged();
                            }else if(response.getInt("statusCode")==403){
                                Intent loginIntent = new Intent(NotificationActivity.this, LoginActivity.class);
                                Toast.makeText(NotificationActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);
                            }else if (response.getInt("statusCode") == 203) {
                                Toast.makeText(NotificationActivity.this.getApplicationContext(),"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Volley","Notifs lo here");
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(NotificationActivity.this.getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
            }
        });
        // The queue is obtained with the application context.
        NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Adapter over the outer notificationList that binds picture and text into li_notif rows and
     * routes taps by notification type.
     */
    public class NotifAdapter extends RecyclerView.Adapter<NotifAdapter.ViewHolder> {
        private int type;
        private LayoutInflater inflater;
        private Activity activity;

        public NotifAdapter(Activity activity) {
            inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        public NotifAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_notif, parent, false);
            NotifAdapter.ViewHolder vh = new NotifAdapter.ViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(NotifAdapter.ViewHolder holder, int position) {
            // Get the data model based on position
            final Notification notification = notificationList.get(position);
            // The picture loads asynchronously through the shared queue's ImageLoader, so the row
            // shows before the image arrives.
            holder.imgUserDp.setImageUrl(notification.getNotifPic(), NetworkRequestQueue.getInstance(NotificationActivity.this).getImageLoader());
            holder.txtContent.setText(notification.getNotifText());
            // A new listener is set on every bind and captures this position's notification, so a
            // recycled row opens the right target.
            holder.llParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("Notif","clicked");
                    // Types 1, 3 and 4 open the story in FeedFullActivity, type 2 opens
                    // GroupFeedActivity, and any other type ignores the tap.
                    if(notification.getNotifType() == 1 || notification.getNotifType() == 3 || notification.getNotifType() == 4){
                        Intent storyIntent = new Intent(NotificationActivity.this,FeedFullActivity.class);
                        // The link offset is parsed to a long, so "42" becomes 42L as the story_id
                        // extra. A non-numeric value throws NumberFormatException here.
                        storyIntent.putExtra("story_id",Long.parseLong(notification.getLinkOffset()));
                        startActivity(storyIntent);
                    }else if(notification.getNotifType() == 2){
                        //Enter group chats
                        Intent groupIntent = new Intent(NotificationActivity.this,GroupFeedActivity.class);
                        groupIntent.putExtra("group_id",Long.parseLong(notification.getLinkOffset()));
                        startActivity(groupIntent);
                    }
                }
            });
        }

        // View lookup cache
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txtUserName;
            public NetworkImageView imgUserDp;
            TextView txtContent;
            LinearLayout llParentInner;
            LinearLayout llParent;

            /**
             * Looks up the row's views once for reuse across binds.
             */
            public ViewHolder(View v) {
                super(v);
                imgUserDp = (NetworkImageView) v.findViewById(R.id.img_notif_dp);
                txtContent = (TextView) v.findViewById(R.id.txt_notif_text);
                llParentInner = (LinearLayout) v.findViewById(R.id.ll_parent_inner);
                llParent = (LinearLayout) v.findViewById(R.id.ll_parent);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the current outer list, so a replaced list is counted after
            // notifyDataSetChanged.
            return notificationList.size();
        }
    }
}
