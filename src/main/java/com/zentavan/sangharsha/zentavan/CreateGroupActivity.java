/*
 * Shows the contacts passed in as JSON strings under "selected_contacts" and asks for a non-empty
 * subject. It then posts both to the server's group create endpoint, along with the stored user id
 * and FCM token. onCreate must run first, because it fills userId and contactJsonList, which
 * createGroupOnServer sends; toJsonArray turns the strings back into a JSON array. On a 200 answer
 * the new group goes to GroupFeedActivity as "group_json" and this screen finishes, 403 opens
 * LoginActivity, and 203 only shows a toast. MemberAdapter, which GroupInfoActivity also uses,
 * draws each contact as an li_contact row.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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
import com.zentavan.sangharsha.zentavan.models.Contact;
import com.zentavan.sangharsha.zentavan.models.Group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a group with a subject from the contacts chosen in SelectContactActivity.
 */
public class CreateGroupActivity extends AppCompatActivity implements View.OnClickListener {

    EditText inputGroupSubject;
    ListView listViewContacts;
    Button btnCreateGroup;
    /**
     * Kept as the JSON strings received in the intent, so the request body is rebuilt from the
     * same strings the list is drawn from.
     */
    ArrayList<String> contactJsonList;
    /**
     * Read from preferences in onCreate and sent as user_id with the create request.
     */
    long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        bindElements();
        setBasicListeners();
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");

        // The caller must pass "selected_contacts", because the loop below iterates this list
        // directly.
        contactJsonList = getIntent().getStringArrayListExtra("selected_contacts");
        ArrayList<Contact> contacts = new ArrayList<>();
        for (String contactJson : contactJsonList) {
            contacts.add(new Contact(contactJson));
        }
        // Each string is parsed into a Contact for display only; the request is built from
        // contactJsonList instead.
        listViewContacts.setAdapter(new MemberAdapter(this, contacts));
        getSupportActionBar().setTitle("New group");
    }

    private void bindElements() {
        inputGroupSubject = (EditText) findViewById(R.id.input_group_subject);
        listViewContacts = (ListView) findViewById(R.id.list_contacts);
        btnCreateGroup = (Button) findViewById(R.id.btn_create_group);
    }

    private void setBasicListeners() {
        btnCreateGroup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_group:
                // Trimmed, so a subject made only of spaces counts as empty and no request is
                // sent.
                String subject = inputGroupSubject.getText().toString().trim();
                if (subject.isEmpty()) {
                    Toast.makeText(this, "Please enter a subject for the group", Toast.LENGTH_SHORT).show();
                } else {
                    createGroupOnServer(subject);
                }
                break;
        }
    }

    private void createGroupOnServer(String subject) {
        // The endpoint is the base API URL plus the group path plus "/create".
        String url = ServerConstants.BASE_API_URL + ServerConstants.URI_GROUP + "/create";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("subject", subject);
            jsonObject.put("contacts", toJsonArray(contactJsonList));
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            // Shown only after the body is built, so a JSONException in the puts above never
            // leaves it open; both listeners dismiss it as their first step.
            final ProgressDialog dialog = ProgressDialog.show(this, null, "Creating your group");
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            Log.d("Jsonres-", response.toString());
                            try {
                                // The code is read from the JSON body, not from the HTTP status. A
                                // code other than 200, 403 or 203 does nothing beyond closing the
                                // dialog, and a missing key lands in the catch below.
                                if (response.getInt("statusCode") == 200) {
                                    JSONObject data = response.getJSONObject("data");
                                    // The group is built from the server's id, subject and
                                    // profile_pic and handed on as its JSON string.
                                    Group group = new Group(data.getLong("id"), data.getString("subject"), data.getString("profile_pic"));
                                    Intent groupFeedIntent = new Intent(CreateGroupActivity.this, GroupFeedActivity.class);
                                    groupFeedIntent.putExtra("group_json", group.getJsonString());
                                    startActivity(groupFeedIntent);
                                    // finish takes this form off the back stack, so going back
                                    // from the feed does not return to it.
                                    finish();
                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(CreateGroupActivity.this, LoginActivity.class);
                                    Toast.makeText(CreateGroupActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);
                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(CreateGroupActivity.this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                        }
                    });
            // Goes on the shared Volley queue, which delivers both listeners on the main thread,
            // so they can touch the dialog and start activities.
            NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The server reads userId for an account, else phone and name
    static JSONArray toJsonArray(List<String> contactJsonList) throws JSONException {
        // Each string is parsed with new JSONObject, so one malformed entry throws JSONException
        // and the caller sends nothing. An empty list gives an empty array.
        JSONArray contacts = new JSONArray();
        for (String contactJson : contactJsonList) {
            contacts.put(new JSONObject(contactJson));
        }
        return contacts;
    }

    /**
     * People shown in li_contact rows, without the check box.
     */
    static class MemberAdapter extends ArrayAdapter<Contact> {

        /**
         * The list passed in backs the adapter, so GroupInfoActivity can refill that same list in
         * place and call notifyDataSetChanged.
         */
        MemberAdapter(Activity activity, List<Contact> contacts) {
            super(activity, R.layout.li_contact, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when ListView offers one. Every field is set again below, so no
            // earlier row's picture, name or check box state carries over.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.li_contact, parent, false);
            Contact contact = getItem(position);
            NetworkImageView imgDp = (NetworkImageView) view.findViewById(R.id.img_contact_dp);
            imgDp.setDefaultImageResId(R.drawable.default_user);
            imgDp.setErrorImageResId(R.drawable.default_user);
            // A local contact gets a null URL, which makes NetworkImageView show default_user.
            // Other contacts load through the shared ImageLoader and fall back to default_user on
            // error.
            imgDp.setImageUrl(contact.isLocal() ? null : contact.getProfilePicUrl(), NetworkRequestQueue.getInstance(getContext()).getImageLoader());
            ((TextView) view.findViewById(R.id.txt_contact_name)).setText(contact.getName());
            view.findViewById(R.id.check_selected).setVisibility(View.GONE);
            return view;
        }
    }
}
