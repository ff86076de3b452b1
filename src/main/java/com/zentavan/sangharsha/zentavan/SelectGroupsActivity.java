/*
 * Lets the user pick one or more groups from a list fetched from the server, then posts a story to
 * the chosen groups. On creation it sends a Volley GET for the groups. While that request runs a
 * loading panel shows, and on failure a tappable reload panel appears. A successful response
 * replaces groupArrayList, which the inner adapter reads directly, and tapping a row flips that
 * Group's selected flag and redraws the list. Submitting collects the selected ids and adds the
 * text and anonymity flag from the launching intent and an encoded image kept in preferences. It
 * POSTs these to the feed endpoint and opens LandingActivity on success.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectGroupsActivity extends AppCompatActivity implements View.OnClickListener{

    ListView listViewGroups;
    GroupAdapter adapter;
    /**
     * Shared by the response callback and the adapter. Each successful load assigns a new list
     * here, and the adapter reads this field on every call, so it sees the new list after
     * notifyDataSetChanged.
     */
    ArrayList<Group> groupArrayList;
    ImageButton btnSubmit;
    /**
     * Assigned only after loadGroupsFromServer has queued its request, yet that request's response
     * callback reads it, so it must be set before the callback runs.
     */
    Intent incomingIntent;
    long userId;
    RelativeLayout reloadingPanel;
    RelativeLayout loadingPanel;
    CardView cardSelectGroupsSubmit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_groups);
        // Read from the preference key "cur_user_id", which must already be stored for the group
        // query to name a real user.
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        groupArrayList = new ArrayList<>();
        adapter = new GroupAdapter(this);
        bindElements();
        listViewGroups.setAdapter(adapter);
        // The fetch starts before the listeners are attached and before incomingIntent is
        // assigned.
        loadGroupsFromServer(userId);
        setBasicListeners();
        incomingIntent = getIntent();
        getSupportActionBar().setTitle("Select groups");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        listViewGroups.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);

    }

    private void bindElements(){
        listViewGroups = (ListView)findViewById(R.id.list_groups);
        btnSubmit = (ImageButton) findViewById(R.id.btn_select_groups_submit);
        loadingPanel = (RelativeLayout)findViewById(R.id.loadingPanel);
        reloadingPanel = (RelativeLayout)findViewById(R.id.reloadingPanel);
        cardSelectGroupsSubmit = (CardView)findViewById(R.id.card_select_groups_submit);
    }

    private void setBasicListeners(){
        btnSubmit.setOnClickListener(this);
        reloadingPanel.setOnClickListener(this);
        cardSelectGroupsSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The submit button and the card around it both submit. The reload panel, shown only after
        // a failed load, repeats the fetch for the same user.
        switch(v.getId()){
            case R.id.btn_select_groups_submit:
            case R.id.card_select_groups_submit:
                submitPost();
                break;
            case R.id.reloadingPanel:
                loadGroupsFromServer(userId);
                break;
        }
    }
    /**
     * Can run again from the reload panel. Every call builds a fresh request and resets the three
     * views, so only the loading panel is visible until a callback runs.
     */
    private void loadGroupsFromServer(long userId){
        // The user id and the FCM token from preferences travel as query parameters of a GET.
        String url = ServerConstants.BASE_API_URL + "/groups/all?user_id="+userId+"&token=" + MyApplication.getInstance().getPrefManager().getFcmToken();
        loadingPanel.setVisibility(View.VISIBLE);
        reloadingPanel.setVisibility(View.GONE);
        listViewGroups.setVisibility(View.GONE);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Jsonres-",response.toString());
                        loadingPanel.setVisibility(View.GONE);
                        try {
                            // The server's status comes from a "statusCode" field in the JSON
                            // body, not from the HTTP status. A body without it throws
                            // JSONException and falls to the catch below.
                            if(response.getInt("statusCode") == 200){
                                // A new list rather than clear-and-append, so a reload never
                                // duplicates rows. Any selections made before the reload are lost.
                                groupArrayList = new ArrayList<>();
                                 JSONArray jsonArrayGroups = response.getJSONObject("data").getJSONArray("groups");

                                for(int i=0; i < jsonArrayGroups.length(); i++){
                                    JSONObject curObj = jsonArrayGroups.getJSONObject(i);
                                    //dont add anon to list
                                    if(incomingIntent.getIntExtra("isAnon",0) == 1 && curObj.getLong("id") == 1){

                                    }else{
                                        // Reached unless the intent's "isAnon" extra is 1 and the
                                        // group id is 1. For example, with isAnon=1 and server ids
                                        // 1, 2, 3 the list gets rows 2 and 3; with isAnon=0 it
                                        // gets all three.
                                        groupArrayList.add(new Group(curObj.getLong("id"),curObj.getString("subject"),curObj.getString("profile_pic")));

                                    }
                                }
                                adapter.notifyDataSetChanged();
                                reloadingPanel.setVisibility(View.GONE);
                                listViewGroups.setVisibility(View.VISIBLE);

                            }
                            else if (response.getInt("statusCode") == 403) {
                                // A 403 in the body sends the user to LoginActivity with a
                                // message. The list and panels stay as they are.
                                Intent loginIntent = new Intent(SelectGroupsActivity.this,LoginActivity.class);
                                Toast.makeText(SelectGroupsActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);
                            }
                            else if(response.getInt("statusCode") == 203){
                                // 203 shows the reload panel plus a message. Any other code shows
                                // only the panel.
                                reloadingPanel.setVisibility(View.VISIBLE);
                                Toast.makeText(SelectGroupsActivity.this,"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                            }
                            else{
                                reloadingPanel.setVisibility(View.VISIBLE);
                            }

                        }catch (JSONException e) {
                            // A missing "data" or "groups" key, or a group without "id", "subject"
                            // or "profile_pic", lands here, so the user can retry.
                            Log.d("Volley","Notifs lo here");
                            e.printStackTrace();
                            reloadingPanel.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors, such as no connection or an HTTP error status, hide the
                        // spinner and offer a retry.
                        loadingPanel.setVisibility(View.GONE);
                        reloadingPanel.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();
                    }
                });

// Access the RequestQueue through your singleton class.
        NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Gathers the post from three sources: the text and anonymity flag come from the launching
     * intent, the image from preferences and the group ids from the Group objects' selected flags.
     */
    private void submitPost(){
        String txtContent = incomingIntent.getStringExtra("textContent");
        int isAnon = incomingIntent.getIntExtra("isAnon",0);
        // May be null when no image was stored. Android's JSONObject.put with a null value removes
        // the key, so the request body then has no "img_post" field; the same holds for a null
        // text extra.
        String encodedImage = MyApplication.getInstance().getPrefManager().getString("img_post");
        ArrayList<String> selectedGroupIds = new ArrayList<>();
        for(Group curGroup: groupArrayList){
            if(curGroup.isSelected()){
                selectedGroupIds.add(String.valueOf(curGroup.getGroupId()));
            }
        }
        // With nothing selected only a toast appears and no request is sent.
        if(selectedGroupIds.isEmpty()){
            Toast.makeText(this,"Please select at least one group", Toast.LENGTH_SHORT).show();
        }
        else {
            // Read again from preferences, using the same key as the field set in onCreate.
            long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
            String url = ServerConstants.BASE_API_URL + "/feed/add";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user_id", userId);
                jsonObject.put("post_text_content", txtContent);
                jsonObject.put("is_anon", isAnon);
                // The ids were turned into strings, so a selection of groups 2 and 5 is sent as
                // ["2","5"], not as numbers.
                JSONArray jsonArray = new JSONArray(selectedGroupIds);
                jsonObject.put("groups", jsonArray);
                jsonObject.put("img_post",encodedImage);
                jsonObject.put("token",MyApplication.getInstance().getPrefManager().getFcmToken());

                // The dialog stays up until one of the two callbacks below dismisses it.
                final ProgressDialog dialog = ProgressDialog.show(this,"Posting your story","Please wait...");
                dialog.show();

                JsonObjectRequest jsObjRequest = new JsonObjectRequest
                        (com.android.volley.Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("Jsonres-",response.toString());
                                dialog.dismiss();

                                try {
                                    if(response.getInt("statusCode") == 200){
                                        // Clears the stored image on success, so the next post
                                        // does not carry it again. On failure it stays for a
                                        // retry.
                                        MyApplication.getInstance().getPrefManager().putString("img_post",null);
                                        Intent groupListIntent = new Intent(SelectGroupsActivity.this, LandingActivity.class);
                                        startActivity(groupListIntent);
                                    }
                                    else if (response.getInt("statusCode") == 403) {
                                        Intent loginIntent = new Intent(SelectGroupsActivity.this,LoginActivity.class);
                                        Toast.makeText(SelectGroupsActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                                        startActivity(loginIntent);
                                    }
                                    else if(response.getInt("statusCode") == 203){
                                        // Unlike the load path, a failed post offers no reload
                                        // panel; the user can press submit again.
                                        Toast.makeText(SelectGroupsActivity.this,"Some error occured, please try again later",Toast.LENGTH_LONG).show();

                                    }

                                }catch (JSONException e) {
                                    Log.d("Volley","Notifs lo here");
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();
                            }
                        });
                // Uploads can be slow: long timeout, no retries
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(120000,0,1.0f));
                // The retry policy set above (a 120-second timeout and 0 retries) applies to this
                // request.
                NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
            } catch (JSONException e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Holds no list of its own. Every method indexes the outer groupArrayList, so replacing that
     * field and calling notifyDataSetChanged is all a reload needs.
     */
    public class GroupAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Activity activity;
        private int type;

        public GroupAdapter(Activity activity){
            this.inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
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
            // Row ids are list positions, so they are not stable when the list is reloaded.
            return position;
        }

        @Override
        public View getView(final int pos, View v, ViewGroup parent) {
            ViewHolder holder;
            // inflate the layout
            if (v == null) {
                v = inflater.inflate(R.layout.li_contact, parent, false);
                holder = new ViewHolder();
                holder.imgDp = (NetworkImageView) v.findViewById(R.id.img_contact_dp);

                holder.txtSubject = (TextView) v.findViewById(R.id.txt_contact_name);
                holder.checkSelected = (CheckBox)v.findViewById(R.id.check_selected);
                holder.llParentInner = (LinearLayout)v.findViewById(R.id.ll_parent_inner);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // getting group data for the row
            final Group curGroup = groupArrayList.get(pos);
            holder.imgDp.setImageUrl(curGroup.getProfilePicUrl(), NetworkRequestQueue.getInstance(SelectGroupsActivity.this).getImageLoader());
            holder.txtSubject.setText(curGroup.getSubject());
            // Set on every bind so a recycled row never shows the checked state of the group it
            // showed before.
            holder.checkSelected.setChecked(curGroup.isSelected());
            // Replaced on every bind so the click acts on this row's current position, not the one
            // the view was first created for.
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the model, not the checkbox. Redrawing the list then makes the
                    // checkbox follow the Group's flag.
                    groupArrayList.get(pos).setSelected(!groupArrayList.get(pos).isSelected());
                    adapter.notifyDataSetChanged();
                }
            });
            return v;
        }

    }

    /**
     * Static so SuggestedGroupsActivity's adapter can use the same holder for the same row layout.
     */
    public static class ViewHolder {
        NetworkImageView imgDp;
        TextView txtSubject;
        CheckBox checkSelected;
        LinearLayout llParentInner;
    }

    /**
     * The action bar's home/up button acts as back. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;
        switch (id){
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
