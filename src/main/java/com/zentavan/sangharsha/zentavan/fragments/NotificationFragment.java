/*
 * Shows the signed-in user's notifications in a paged list fetched from the server ten at a time,
 * using the current list size as the offset. onCreateView wires up the views and the scroll
 * listener, then requests the first page. Scrolling near the end, or tapping the retry panel,
 * fetches the next page through loadNotifFromServer. reload() swaps in a fresh list and refills it
 * through backLoad, which leaves the loading and retry panels alone. Both loaders and the inner
 * adapter share notificationList and the loadingNotif, stopLoading and firstTimeLoading flags,
 * which gate further fetches and decide which panel is visible.
 */
package com.zentavan.sangharsha.zentavan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zentavan.sangharsha.zentavan.FeedFullActivity;
import com.zentavan.sangharsha.zentavan.GroupFeedActivity;
import com.zentavan.sangharsha.zentavan.LandingActivity;
import com.zentavan.sangharsha.zentavan.LoginActivity;
import com.zentavan.sangharsha.zentavan.R;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment implements View.OnClickListener {

    //RecyclerView
    RecyclerView rvNotif;
    /**
     * The adapter reads the outer notificationList field on every call, so replacing that field,
     * as reload does, takes effect at the next notifyDataSetChanged.
     */
    NotifAdapter adapter;
    ArrayList<Notification> notificationList;
    LinearLayout bottomLayout;
    RelativeLayout loadingPanel, reloadingPanel;
    /**
     * loadingNotif is true while a page request is pending and blocks scroll-triggered fetches.
     * stopLoading is set once the server returns an empty page and stays set until reload().
     * firstTimeLoading stays true until the first successful page, and the retry panel is only
     * shown for failures before then.
     */
    boolean loadingNotif = false, stopLoading = false, firstTimeLoading = true;
    /**
     * Notifications per request. Because the offset is the list size, the request after two full
     * pages asks for offset=20.
     */
    private static int PAGE_SIZE = 10;
    RelativeLayout rlNoContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is replaced again in onCreateView, so each new view starts empty and its first
        // request uses offset 0.
        notificationList = new ArrayList<Notification>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_notification, container, false);
        bindElements(view);
        setBasicListeners();
        // A fresh list means any response still pending for a previous list fails the pageOf
        // reference check and is dropped.
        notificationList = new ArrayList<>();
        adapter = new NotifAdapter(getActivity());
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvNotif.setLayoutManager(mLayoutManager);
        rvNotif.setItemAnimator(new DefaultItemAnimator());
        rvNotif.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The request is only queued here. Volley delivers its result later on the main thread, so
        // the visibility changes below run first, and the loading panel stays up until a response
        // or error hides it.
        loadNotifFromServer();
        rvNotif.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        return view;
    }



    private void bindElements(View view) {
        rvNotif = (RecyclerView) view.findViewById(R.id.list_notif);
        bottomLayout = (LinearLayout)view.findViewById(R.id.bottomlayout);
        loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);
        reloadingPanel = (RelativeLayout)view.findViewById(R.id.reloadingPanel);
        rlNoContent = (RelativeLayout)view.findViewById(R.id.rlNoContent);
    }

    private void setBasicListeners() {
        reloadingPanel.setOnClickListener(this);
        rvNotif.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvNotif.getLayoutManager();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findLastVisibleItemPosition();
                int lastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                // The footer appears only while a fetch is pending and either the last item is
                // fully visible or no item is fully visible (NO_POSITION, as with an empty list).
                if ((totalItemCount == lastItem + 1 || lastItem == RecyclerView.NO_POSITION) && loadingNotif) {
                    bottomLayout.setVisibility(View.VISIBLE);

                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                // With 10 items loaded, last visible position 5 and 5 children attached, 5 + 5 =
                // 10 >= 10 already triggers the next page. The flags prevent a second request
                // while one is pending, and any request after an empty page.
                if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    if (!loadingNotif && !stopLoading) {
                        loadNotifFromServer();
                    }
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retries at the current offset. The loading panel is not shown again, and the retry
            // panel stays visible until a 200 response hides it.
            case R.id.reloadingPanel:
                loadNotifFromServer();
                break;
        }
    }


    public class NotifAdapter extends RecyclerView.Adapter<NotifAdapter.ViewHolder> {
        private LayoutInflater inflater;
        private Activity activity;
        private int type;

        public NotifAdapter(Activity activity) {
            // The activity is dereferenced immediately, so the adapter must be built while the
            // fragment is attached, as onCreateView does.
            inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_notif, parent, false);
            return new ViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Notification notification = notificationList.get(position);
            // Images load through the shared Volley image loader. The default_user drawable stands
            // in while loading and on failure.
            holder.imgUserDp.setImageUrl(notification.getNotifPic(), NetworkRequestQueue.getInstance(getActivity()).getImageLoader());
            holder.imgUserDp.setDefaultImageResId(R.drawable.default_user);
            holder.imgUserDp.setErrorImageResId(R.drawable.default_user);
            holder.txtContent.setText(notification.getNotifText());
            // createdAt is treated as milliseconds since the epoch and shown relative to now, for
            // example "5 minutes ago".
            holder.txtNotifTime.setText(DateUtils.getRelativeTimeSpanString(notification.getCreatedAtTimestamp()));
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Types 1, 3 and 4 link to a story, type 2 links to a group
                    if(notification.getNotifType() == 1 || notification.getNotifType() == 3 || notification.getNotifType() == 4) {
                        Intent intentFeedFull = new Intent(getActivity(), FeedFullActivity.class);
                        // The link offset holds the response's story_id field and must be a
                        // decimal number, because Long.parseLong throws otherwise. It is sent as
                        // the story id for types 1, 3 and 4, and as the group id for type 2. Any
                        // other type does nothing on tap.
                        intentFeedFull.putExtra("story_id", Long.parseLong(notification.getLinkOffset()));
                        startActivity(intentFeedFull);
                    }else if(notification.getNotifType() == 2){
                        Intent intentGroupFeed = new Intent(getActivity(), GroupFeedActivity.class);
                        intentGroupFeed.putExtra("group_id", Long.parseLong(notification.getLinkOffset()));
                        startActivity(intentGroupFeed);
                    }
                }
            });
        }


        @Override
        public int getItemCount() {
            // After reload replaces the shared list, this reports 0 until backLoad adds items.
            return notificationList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txtUserName;
            public NetworkImageView imgUserDp;
            TextView txtContent;
            LinearLayout llParentInner;
            TextView txtNotifTime;

            public ViewHolder(final View v) {
                super(v);
                imgUserDp = (NetworkImageView) v.findViewById(R.id.img_notif_dp);
                txtContent = (TextView) v.findViewById(R.id.txt_notif_text);
                llParentInner = (LinearLayout)v.findViewById(R.id.ll_parent_inner);
                txtNotifTime = (TextView)v.findViewById(R.id.txt_notif_time);
            }
        }
    }


    //Loads next x number of notifications
    private void loadNotifFromServer() {
        // The user id comes from preferences and the offset is the current list size. The token
        // travels in the query string, which is why the log line masks everything after "token="
        // up to the next "&".
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        String url = ServerConstants.BASE_API_URL + "/notifs/all?user_id="+userId+"&page_size="+PAGE_SIZE+"&offset="+notificationList.size()+"&token="+MyApplication.getInstance().getPrefManager().getFcmToken();
        // Set before queueing so the scroll listener cannot start a second request for the same
        // offset while this one is pending.
        loadingNotif = true;
        // Keeps the list reference at send time. reload assigns a new list object, so a reference
        // comparison tells whether this page still belongs to the displayed list.
        final ArrayList<Notification> pageOf = notificationList;
        Log.d("url ", url.replaceAll("token=[^&]*", "token=***"));
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if(getActivity() == null) return; // the screen was left before the answer came
                        // The flag and loading panel are reset before the reference check and the
                        // parsing, so a dropped or unparsable response still lets later fetches
                        // start.
                        loadingNotif = false;
                        loadingPanel.setVisibility(View.GONE);
                        if(pageOf != notificationList) return; // reloaded meanwhile: this page belongs to the old list
                        Log.d("Jsonres-", response.toString());
                        try {
                            // The outcome is read from the statusCode field of the JSON body, not
                            // from the HTTP status.
                            if (response.getInt("statusCode") == 200) {
                                JSONArray jsonArr = response.getJSONObject("data").getJSONArray("notifications");
                                if(jsonArr.length() == 0){
                                    // An empty page marks the end of the data. The scroll listener
                                    // stops fetching until reload clears stopLoading.
                                    stopLoading = true;
                                }
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject object = jsonArr.getJSONObject(i);
                                    // An is_read of 1 means read; any other value means unread. A
                                    // missing key throws JSONException, which ends the page in the
                                    // catch below, and items added before the bad one stay in the
                                    // list.
                                    Notification notification = new Notification(object.getLong("id"), object.getInt("type"), object.getString("text"), (object.getInt("is_read") == 1)?true:false, object.getString("notif_pic"));
                                    notification.setLinkOffset(object.getString("story_id"));
                                    notification.setCreatedAtTimestamp(object.getLong("createdAt"));
                                    notificationList.add(notification);
                                }
                                // Unread items are counted over the whole list, not only this
                                // page.
                                notifyNewNotifs();
                                adapter.notifyDataSetChanged();
                                reloadingPanel.setVisibility(View.GONE);
                                rvNotif.setVisibility(View.VISIBLE);
                                firstTimeLoading = false;
                                // An empty first page hides the list and shows the no-content
                                // panel. This method only ever shows that panel; backLoad is where
                                // it gets hidden again.
                                if(notificationList.isEmpty()){
                                    rvNotif.setVisibility(View.GONE);
                                    rlNoContent.setVisibility(View.VISIBLE);
                                }
                            }else if (response.getInt("statusCode") == 403) {
                                // A 403 is treated as a lost session: a toast is shown and
                                // LoginActivity opens.
                                Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
                                Toast.makeText(getActivity(), "Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(intentLogin);
                            }else if (response.getInt("statusCode") == 203) {
                                    //Some error
                                    if(firstTimeLoading){
                                        reloadingPanel.setVisibility(View.VISIBLE);
                                    }
                                Toast.makeText(getActivity(), "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                            }else{
                                //Some error
                                if(firstTimeLoading){
                                    reloadingPanel.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Once the fragment is detached nothing is touched, and the pending flag
                        // stays as it was.
                        if(getActivity() == null) return;
                        loadingNotif = false;
                        loadingPanel.setVisibility(View.GONE);
                        if(firstTimeLoading){
                            reloadingPanel.setVisibility(View.VISIBLE);
                        }
                        Toast.makeText(getActivity(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                    }
                });

        // The request goes into the shared queue obtained through the activity context.
        NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Posts with no body to mark every notification seen. Only 403 and 203 replies give the user
     * feedback, and network errors are ignored. The local isRead flags are not changed.
     */
    public void markAllNotifSeen(){
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        String url = ServerConstants.BASE_API_URL + "/notifs/seenAll?user_id="+userId+"&token="+MyApplication.getInstance().getPrefManager().getFcmToken();
        JSONObject jsonBody = new JSONObject();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if(getActivity() == null) return;
                        Log.d("Jsonres-", response.toString());
                        try {
                            // Success needs no action here.
                            if (response.getInt("statusCode") ==200) {
                            }else if (response.getInt("statusCode") == 403) {
                                Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
                                Toast.makeText(getActivity(), "Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(intentLogin);
                            }else if (response.getInt("statusCode") ==203) {
                                //Some error
                                Toast.makeText(getActivity(), "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    /**
     * With 3 unread items the host is told once. The host must be LandingActivity, otherwise the
     * cast fails. Only loadNotifFromServer calls this, not backLoad.
     */
    private void notifyNewNotifs(){
        int newCount = 0;
        for(int i=0; i<notificationList.size(); i++){
            if(!notificationList.get(i).isRead()){
                newCount ++;
            }
        }
        if(newCount>0){
            LandingActivity landingActivity = ((LandingActivity) getActivity());
            landingActivity.notifyNewNotif();
        }
    }

    //Reloads notifications from the server
    public void reload(){
        // A new list object, rather than clearing the old one, is what makes pending
        // loadNotifFromServer responses fail their pageOf check and get discarded.
        notificationList = new ArrayList<>();
        // The adapter is null if this runs before onCreateView.
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
        stopLoading = false;
        backLoad();
    }

    /**
     * Sends the same request as loadNotifFromServer at offset = list size, which is 0 right after
     * reload. Unlike it, this has no reference check, leaves the loading and retry panels
     * untouched, skips notifyNewNotifs, and sets the list and no-content visibility in both
     * directions.
     */
    private void backLoad(){
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        String url = ServerConstants.BASE_API_URL + "/notifs/all?user_id="+userId+"&page_size="+PAGE_SIZE+"&offset="+notificationList.size()+"&token="+MyApplication.getInstance().getPrefManager().getFcmToken();
        loadingNotif = true;
        Log.d("url ", url.replaceAll("token=[^&]*", "token=***"));
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if(getActivity() == null) return;
                        loadingNotif = false;
                        Log.d("Jsonres-", response.toString());
                        try {
                            if (response.getInt("statusCode") == 200) {
                                JSONArray jsonArr = response.getJSONObject("data").getJSONArray("notifications");
                                if(jsonArr.length() == 0){
                                    stopLoading = true;
                                }
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject object = jsonArr.getJSONObject(i);
                                    Notification notification = new Notification(object.getLong("id"), object.getInt("type"), object.getString("text"), (object.getInt("is_read") == 1)?true:false, object.getString("notif_pic"));
                                    notification.setLinkOffset(object.getString("story_id"));
                                    notification.setCreatedAtTimestamp(object.getLong("createdAt"));
                                    notificationList.add(notification);
                                }
                                if(adapter!=null) {
                                    adapter.notifyDataSetChanged();
                                }
                                // An empty result hides the list and shows the no-content panel.
                                // Otherwise the reverse happens, undoing an earlier empty state.
                                rvNotif.setVisibility(notificationList.isEmpty() ? View.GONE : View.VISIBLE);
                                rlNoContent.setVisibility(notificationList.isEmpty() ? View.VISIBLE : View.GONE);
                                firstTimeLoading = false;
                            }else if (response.getInt("statusCode") == 403) {
                                Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
                                Toast.makeText(getActivity(), "Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(intentLogin);
                            }else if (response.getInt("statusCode") == 203) {//Some error
                                Toast.makeText(getActivity(), "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getActivity() == null) return;
                        // Clearing the flag lets scrolling try again; no retry panel is offered on
                        // this path.
                        loadingNotif = false;
                        Toast.makeText(getActivity(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                    }
                });

        NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
}
