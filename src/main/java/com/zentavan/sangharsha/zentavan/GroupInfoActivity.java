/*
 * Shows the group passed in as "group_json", loads its member list from the server and draws it
 * with the shared MemberAdapter. Adding members is a round trip: AddMemberActivity returns
 * "selected_contacts", addMembersOnServer posts them, and on success loadMembersFromServer runs
 * again. Every server answer goes through handleStatus, and every network failure through the
 * single errorListener. Each request carries userId and the stored FCM token.
 */
package com.zentavan.sangharsha.zentavan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.Contact;
import com.zentavan.sangharsha.zentavan.models.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group's subject, picture and members; adds the people chosen in AddMemberActivity.
 */
public class GroupInfoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for AddMemberActivity, checked in onActivityResult.
     */
    public static int REQUEST_CODE_ADD_MEMBER_TO_GROUP = 104;

    ImageView imgGroupDp;
    TextView txtGroupSubject;
    ListView listViewMembers;
    Button btnAddMember;
    Group curGroup;
    /**
     * Backs the adapter; it is cleared and refilled in place, so the adapter sees each reload.
     */
    ArrayList<Contact> memberList;
    CreateGroupActivity.MemberAdapter adapter;
    long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        bindElements();
        setBasicListeners();
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");

        curGroup = new Group(getIntent().getStringExtra("group_json"));
        txtGroupSubject.setText(curGroup.getSubject());
        // Picasso shows group_default while the picture loads and if it fails.
        Picasso.with(this).load(curGroup.getProfilePicUrl()).placeholder(R.drawable.group_default).error(R.drawable.group_default).into(imgGroupDp);
        memberList = new ArrayList<>();
        adapter = new CreateGroupActivity.MemberAdapter(this, memberList);
        listViewMembers.setAdapter(adapter);
        // Runs after the adapter is set, because the response fills memberList and then notifies
        // the adapter.
        loadMembersFromServer();
        getSupportActionBar().setTitle("Group info");
    }

    private void bindElements() {
        imgGroupDp = (ImageView) findViewById(R.id.img_group_dp);
        txtGroupSubject = (TextView) findViewById(R.id.txt_group_subject);
        listViewMembers = (ListView) findViewById(R.id.list_members);
        btnAddMember = (Button) findViewById(R.id.btn_add_member);
    }

    private void setBasicListeners() {
        btnAddMember.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_member:
                Intent addMemberIntent = new Intent(this, AddMemberActivity.class);
                addMemberIntent.putExtra("group_id", curGroup.getGroupId());
                startActivityForResult(addMemberIntent, REQUEST_CODE_ADD_MEMBER_TO_GROUP);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts on any result code, as long as the returned intent carries "selected_contacts".
        if (requestCode == REQUEST_CODE_ADD_MEMBER_TO_GROUP && data != null && data.hasExtra("selected_contacts")) {
            addMembersOnServer(data.getStringArrayListExtra("selected_contacts"));
        }
    }

    private void loadMembersFromServer() {
        // A GET request, so group_id, user_id and token travel in the query string instead of a
        // body.
        String url = ServerConstants.BASE_API_URL + ServerConstants.URI_GROUP + "/members?group_id=" + curGroup.getGroupId()
                + "&user_id=" + userId + "&token=" + MyApplication.getInstance().getPrefManager().getFcmToken();
        NetworkRequestQueue.getInstance(this).addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (handleStatus(response)) {
                    try {
                        JSONArray members = response.getJSONObject("data").getJSONArray("members");
                        // Cleared only after data.members has been read, so an answer without that
                        // array leaves the old list on screen.
                        memberList.clear();
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject member = members.getJSONObject(i);
                            // Each member needs id, name, profile_pic and phone. A missing key
                            // jumps to the catch, which also skips notifyDataSetChanged.
                            memberList.add(new Contact(member.getLong("id"), member.getString("name"), member.getString("profile_pic"), member.getString("phone")));
                        }
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, errorListener));
    }

    private void addMembersOnServer(ArrayList<String> contactJsonList) {
        String url = ServerConstants.BASE_API_URL + ServerConstants.URI_GROUP + "/addMembers";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("group_id", curGroup.getGroupId());
            jsonObject.put("contacts", CreateGroupActivity.toJsonArray(contactJsonList));
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());
            NetworkRequestQueue.getInstance(this).addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (handleStatus(response)) {
                        // Reloads from the server instead of adding the chosen contacts locally,
                        // so the list shows the members the server stored.
                        loadMembersFromServer();
                    }
                }
            }, errorListener));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // true on 200; otherwise says what went wrong
    private boolean handleStatus(JSONObject response) {
        Log.d("Jsonres-", response.toString());
        // optInt gives 0 when statusCode is missing or not a number, which counts as a failure and
        // shows no message.
        int statusCode = response.optInt("statusCode");
        if (statusCode == 403) {
            Toast.makeText(this, "Please login to continue", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, LoginActivity.class));
        } else if (statusCode == 203) {
            Toast.makeText(this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();
        }
        return statusCode == 200;
    }

    /**
     * One listener shared by both requests; it only shows a toast and leaves the member list as it
     * was.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
        }
    };
}
