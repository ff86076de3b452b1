/*
 * Shows the signed-in user's groups as a list that is fetched from the server when the view is
 * created. onCreateView builds an empty list and its adapter, reads the user id from preferences,
 * and queues a GET request. The response callback replaces groupArrayList and notifies the
 * adapter. The adapter is an inner class that reads that field on every call, so the new list
 * shows without passing it in. A failed or rejected load shows a retry panel that sends the same
 * request again. Tapping a row opens the group's feed and clears its unseen badge; tapping the
 * picture opens a shared profile dialog; the menu's create_group item opens contact selection.
 */
package com.zentavan.sangharsha.zentavan.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentavan.sangharsha.zentavan.GroupFeedActivity;
import com.zentavan.sangharsha.zentavan.LoginActivity;
import com.zentavan.sangharsha.zentavan.R;
import com.zentavan.sangharsha.zentavan.SelectContactActivity;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.constants.UserConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.Group;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in onCreateView. adapter, profileDialogFragment and fragmentManager are used
 * later by the row click listeners.
 */
public class GroupFragment extends Fragment {
    GroupAdapter adapter;
    ArrayList<Group> groupArrayList;
    ListView listViewGroups;
    RelativeLayout loadingPanel;
    RelativeLayout reloadingPanel;
    long userId;
    ProfileDialogFragment profileDialogFragment;
    FragmentManager fragmentManager;
    public GroupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment gets no onCreateOptionsMenu callback, so the create_group
        // item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView=inflater.inflate(R.layout.activity_group_list, container, false);
        // The list must exist before the adapter is set. getCount reads it as soon as the ListView
        // attaches.
        groupArrayList=new ArrayList<>();
        adapter=new GroupAdapter(getActivity());
        bindElements(rootView);
        listViewGroups.setAdapter(adapter);
        // The id read here is kept in a field so the retry click can resend the same request.
        userId= MyApplication.getInstance().getPrefManager().getLong(UserConstants.CUR_USER_ID);
        loadGroupsFromServer(userId);
        // Hiding the list after queuing is safe: Volley delivers its callbacks on the main thread,
        // so no response can run before this method returns.
        listViewGroups.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        reloadingPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGroupsFromServer(userId);
            }
        });
        // One dialog instance is reused for every row; each picture tap replaces its arguments
        // before showing it.
        profileDialogFragment=new ProfileDialogFragment();
        fragmentManager=getActivity().getSupportFragmentManager();
        return rootView;
    }

    private void bindElements(View view){
        listViewGroups=(ListView)view.findViewById(R.id.list_groups);
        loadingPanel=(RelativeLayout)view.findViewById(R.id.loadingPanel);
        reloadingPanel=(RelativeLayout) view.findViewById(R.id.reloadingPanel);
    }

    private void loadGroupsFromServer(long userId){
        // Builds BASE_API_URL + "/groups/all?user_id=<id>&token=<fcm token>". For user id 42 the
        // query becomes "user_id=42&token=" followed by the stored token.
        String requestUrl=ServerConstants.BASE_API_URL+ServerConstants.URI_GROUP+"/all?user_id="+userId+"&token="+MyApplication.getInstance().getPrefManager().getFcmToken();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, requestUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if(getActivity() == null) return; // the screen was left before the answer came
                        Log.d("Jsonres-",response.toString());
                        // The spinner is hidden before the status is checked, so it goes away on
                        // every branch, including a parse failure.
                        loadingPanel.setVisibility(View.GONE);
                        try {
                            // The status is read from the JSON body, not from the HTTP status. 200
                            // rebuilds the list, 403 sends the user to login, 203 shows the retry
                            // panel with a message, and any other code shows the panel silently.
                            if(response.getInt("statusCode")==200){
                                // A new list is assigned to the field rather than cleared in
                                // place. The adapter reads the field on every call, so the notify
                                // below picks the new list up.
                                groupArrayList=new ArrayList<Group>();
                                JSONObject data=response.getJSONObject("data");
                                JSONArray groups=data.getJSONArray("groups");
                                for(int i=0;i<groups.length();i++){
                                    JSONObject cur_group=groups.getJSONObject(i);
                                    // Each entry must carry id, subject, profile_pic, cnt_unseen,
                                    // last_activity_time and last_activity_text. A missing key
                                    // throws JSONException, which stops the loop before the notify
                                    // and leaves the list hidden.
                                    Group group=new Group(cur_group.getLong("id"),cur_group.getString("subject"),cur_group.getString("profile_pic"));
                                    group.setCntUnseen(cur_group.getLong("cnt_unseen"));
                                    group.setLastActivityTimestamp(cur_group.getLong("last_activity_time"));
                                    group.setLastMsg(cur_group.getString("last_activity_text"));
                                    groupArrayList.add(group);
                                }
                                // Called once after the whole array is parsed, so the ListView
                                // redraws a single time.
                                adapter.notifyDataSetChanged();
                                reloadingPanel.setVisibility(View.GONE);
                                listViewGroups.setVisibility(View.VISIBLE);
                            } else if(response.getInt("statusCode")==403){
                                // On 403 the list stays hidden and the login screen is started on
                                // top of this one.
                                Intent loginIntent=new Intent(getActivity(),LoginActivity.class);
                                Toast.makeText(getActivity(),"Please login to continue",Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);
                            }else if(response.getInt("statusCode")==203){
                                reloadingPanel.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(),"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                            }else{
                                reloadingPanel.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            Log.d("Volley","Notifs lo here");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same guard as the success path; the Toast below needs the host activity
                        // as its context.
                        if(getActivity() == null) return;
                        loadingPanel.setVisibility(View.GONE);
                        reloadingPanel.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();

                    }
                });
        // The request is handed to the app's shared queue helper; nothing is sent until it is
        // added here.
        NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu comes from menu_landing; onOptionsItemSelected handles only its create_group
        // item.
        inflater.inflate(R.menu.menu_landing, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.create_group:
                Intent selectContactsIntent = new Intent(getActivity(), SelectContactActivity.class);
                startActivity(selectContactsIntent);
                break;
        }
        // Every item, create_group included, returns the superclass's result after any handling
        // above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-static so that it can read the fragment's groupArrayList, profileDialogFragment and
     * fragmentManager directly.
     */
    public class GroupAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int type;
        private Activity activity;

        public GroupAdapter(Activity activity) {
            this.inflater = activity.getWindow().getLayoutInflater();
            this.activity=activity;
        }

        @Override
        public int getCount() {
            return groupArrayList.size();
        }

        @Override
        public Group getItem(int index) {
            return groupArrayList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position, so ids are not stable when the list is rebuilt in
            // a different order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GroupFragment.ViewHolder holder;
            // A new row is inflated only when no recycled view is offered. Its child views are
            // stored in a ViewHolder tag, so later binds skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.li_groups, parent, false);
                holder = new GroupFragment.ViewHolder();
                holder.imgDp=(ImageView)convertView.findViewById(R.id.img_group_dp);
                holder.txtSubject=(TextView)convertView.findViewById(R.id.txt_group_subject);
                holder.txtLastMsg=(TextView)convertView.findViewById(R.id.txt_last_msg);
                holder.txtLastActivityTime=(TextView)convertView.findViewById(R.id.txt_last_activity_time);
                holder.llParentInner=(LinearLayout)convertView.findViewById(R.id.ll_parent_inner);
                holder.txtCntUnseen=(TextView)convertView.findViewById(R.id.txt_cnt_unseen);
                holder.cardUnseen=(CardView)convertView.findViewById(R.id.card_cnt_unseen);
                holder.cardProfile=(CardView)convertView.findViewById(R.id.card_profile);
                convertView.setTag(holder);
            } else {
                holder = (GroupFragment.ViewHolder) convertView.getTag();
            }
            final Group group=groupArrayList.get(position);
            holder.txtSubject.setText(group.getSubject());
            holder.txtLastMsg.setText(group.getLastMsg());
            holder.txtLastActivityTime.setText(group.getLastActivityTime());
            Picasso.with(getActivity())
                    .load(group.getProfilePicUrl())
                    .placeholder(R.drawable.group_default)
                    .error(R.drawable.group_default)
                    .into(holder.imgDp);
            // Both branches set visibility because rows are recycled: a row that once showed a
            // badge would otherwise keep it. A count of 3 shows "3"; zero hides the badge.
            if(group.getCntUnseen()>0){
                holder.cardUnseen.setVisibility(View.VISIBLE);
                holder.txtCntUnseen.setText(""+group.getCntUnseen());
            }else{
                holder.cardUnseen.setVisibility(View.GONE);
            }
            holder.txtLastMsg.setText(group.getLastMsg());
            // Overwrites the text set above with a relative span. DateUtils treats the value as
            // milliseconds since the epoch, so a timestamp from five minutes ago shows as "5
            // minutes ago".
            holder.txtLastActivityTime.setText(DateUtils.getRelativeTimeSpanString(group.getLastActivityTimestamp()));
            // Listeners are re-set on every bind and capture the final group of this position, so
            // a recycled row never opens the group it showed before.
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(getActivity(),GroupFeedActivity.class);
                    intent.putExtra("group_json",group.getJsonString());
                    // The unseen count is cleared only in the local object before the feed opens;
                    // the notify hides the badge at once, and no server call is made here.
                    group.setCntUnseen(0);
                    adapter.notifyDataSetChanged();
                    startActivity(intent);
                }
            });
            holder.cardProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // is_user false tells the dialog that the name and picture belong to a group;
                    // the same bundle keys carry the group's subject and picture URL.
                    Bundle args=new Bundle();
                    args.putString("name",group.getSubject());
                    args.putString("profile_pic_url",group.getProfilePicUrl());
                    args.putBoolean("is_user",false);
                    profileDialogFragment.setArguments(args);
                    profileDialogFragment.show(fragmentManager,"Profile");
                }
            });
            return convertView;
        }

    }

    /**
     * Static holder for one row's views, stored as the row's tag so recycled rows can be rebound
     * without looking up their children again.
     */
    public static class ViewHolder {
        ImageView imgDp;
        TextView txtSubject,txtLastMsg,txtLastActivityTime,txtCntUnseen;
        LinearLayout llParentInner;
        CardView cardUnseen,cardProfile;
    }
}
