/*
 * Lets the user pick contacts to add to a group and returns them to the calling screen as JSON
 * strings. Candidates come from two sources: a POST to the server for connections not yet in the
 * group, and, once READ_CONTACTS is granted, the phone's address book read on a background task.
 * Both paths end in populateUniqueContacts. It sorts the device contacts and appends those whose
 * phone number is not already in contactList, the single list the adapter draws from. Tapping a
 * row toggles a contact's selection, and the submit button packs every selected contact into the
 * result intent and closes.
 */
package com.zentavan.sangharsha.zentavan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Backs the list view, with server connections first and then device contacts with new phone
     * numbers; each entry's selection flag is what submit reads.
     */
    List<Contact> contactList;
    /**
     * Holds device contacts from the last address-book read; it starts empty so a server reply
     * arriving first merges against nothing.
     */
    ArrayList<Contact> localContacts;
    ContactAdapter adapter;
    long userId, groupId;
    ListView listViewContacts;
    ImageButton btnSubmit;
    /**
     * Progress spinner shown by pickAllContacts and dismissed in PickContactsTask.onPostExecute.
     */
    ProgressDialog dialog;
    ActionBar actionBar;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the contacts request.
     */
    final static int PERMISSION_REQUEST_CONTACT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        bindElements();
        // Both lists must exist before the adapter is attached, since getCount reads contactList
        // and a server reply may call populateUniqueContacts before the device read finishes.
        contactList = new ArrayList<>();
        localContacts = new ArrayList<>();
        adapter = new ContactAdapter(this);
        listViewContacts.setAdapter(adapter);
        // userId and groupId have to be set before loadContactsFromServer, which puts them in the
        // request body; a missing group_id extra gives 0.
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        groupId = getIntent().getLongExtra("group_id", 0);
        Log.i("GroupID", groupId + "");

        loadContactsFromServer();

        setBasicListeners();

        getSupportActionBar().setTitle("Select contacts");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Device contacts are read right away only when permission is already held; otherwise
        // reading waits for the permission result.
        askForContactPermission();
    }

    private void bindElements() {
        listViewContacts = (ListView) findViewById(R.id.list_contacts);
        btnSubmit = (ImageButton) findViewById(R.id.btn_select_contact_submit);
    }

    private void setBasicListeners() {
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_select_contact_submit:
                Intent addToGroupIntent = new Intent(this, CreateGroupActivity.class);
                ArrayList<String> contactJsonList = new ArrayList<>();
                // Only rows toggled on are sent, each serialised by Contact.getJsonString.
                for (Contact contact : contactList) {
                    if (contact.isSelectedForGroup()) {
                        contactJsonList.add(contact.getJsonString());
                    }
                }
                if (contactJsonList.isEmpty()) {
                    Toast.makeText(this, "Please select at least one contact", Toast.LENGTH_SHORT).show();
                } else {
                    addToGroupIntent.putStringArrayListExtra("selected_contacts", contactJsonList);
                    // The caller receives the group request constant as the result code and reads
                    // the list from the selected_contacts extra.
                    setResult(GroupInfoActivity.REQUEST_CODE_ADD_MEMBER_TO_GROUP, addToGroupIntent);
                    finish();
                }
                break;
        }
    }

    private void loadContactsFromServer() {
        String url = ServerConstants.BASE_API_URL + "/connections/not-in-group";

        JSONObject object = new JSONObject();
        try {
            object.put("user_id", userId);
            object.put("group_id", groupId);
            object.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, object, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Jsonres-", response.toString());
                            try {
                                // The statusCode field in the JSON body, not the HTTP status,
                                // picks the branch; codes other than 200, 403 and 203 do nothing.
                                if (response.getInt("statusCode") == 200) {
                                    // The list is rebuilt from the server data, which drops any
                                    // selections made so far, and device contacts are then merged
                                    // back in by phone number.
                                    contactList = new ArrayList<Contact>();
                                    JSONArray array = response.getJSONObject("data").getJSONArray("connections");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        // Server contacts use the four-argument constructor with
                                        // the server id; a missing field throws JSONException and
                                        // abandons the rest of the array before the adapter is
                                        // notified.
                                        contactList.add(new Contact(object.getLong("id"), object.getString("name"), object.getString("profile_pic"), object.getString("phone")));
                                    }
                                    populateUniqueContacts();
                                    adapter.notifyDataSetChanged();
                                } else if (response.getInt("statusCode") == 403) {
                                    // A 403 opens the login screen with a toast, and this activity
                                    // is not finished.
                                    Intent loginIntent = new Intent(AddMemberActivity.this, LoginActivity.class);
                                    Toast.makeText(AddMemberActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);
                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(AddMemberActivity.this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                                }

                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network or HTTP-level failures only show a toast; the list keeps
                            // whatever device contacts it already has.
                            Toast.makeText(getApplicationContext(),
                                    "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();

                        }
                    });

            // Volley runs the request off the main thread and delivers both listeners back on it,
            // so they can touch the adapter directly.
            NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void showAddToGroupAlert(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Add " + contactList.get(pos).getName() + "?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("user_json", contactList.get(pos).getJsonString());
                setResult(GroupInfoActivity.REQUEST_CODE_ADD_MEMBER_TO_GROUP, data);
                finish();

            }
        });
        builder.setNegativeButton("No", null);
        builder.show();
    }

    /**
     * On API 23 and later asks for READ_CONTACTS at runtime, showing an explanation dialog first
     * when the system says a rationale is due; below 23 the permission comes with installation, so
     * contacts are read straight away.
     */
    public void askForContactPermission() {

        // check build version >=M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    // if not granted
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // explain first if a rationale should be shown
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Contacts access needed");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage("please confirm Contacts access");
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The request is made only when the explanation dialog is dismissed,
                            // whichever way it is closed.
                            requestPermissions(
                                    new String[]
                                            {Manifest.permission.READ_CONTACTS}
                                    , PERMISSION_REQUEST_CONTACT);

                        }
                    });
                    builder.show();
                }
                // ask permission
                else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSION_REQUEST_CONTACT);
                }
            }
            // Permission previously granted
            else {
                pickAllContacts();
            }
        }
        // Permission Automatically granted on sdk<23 upon installation
        else {
            pickAllContacts();
        }
    }

    /**
     * A denial, or an empty result array from a cancelled request, leaves the list with server
     * contacts only.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    pickAllContacts();
                }
            }
        }
    }

    /**
     * Shows a blocking spinner, then reads the address book off the main thread; the spinner is
     * cleared in onPostExecute.
     */
    private void pickAllContacts() {
        dialog = new ProgressDialog(this);
        dialog.setTitle("Fetching your contacts...");
        dialog.setMessage("Please wait...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.show();

        new PickContactsTask().execute();

    }

    /**
     * Runs on the AsyncTask's worker thread and touches no views. For each contact with a phone
     * number it queries the phone table and keeps only the first number row.
     */
    private ArrayList<Contact> doPickContacts() {
        final ArrayList<Contact> contacts = new ArrayList<>();
        ContentResolver cr = this.getApplicationContext().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                null, null, null);
        if (cur.moveToFirst()) {
            int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
            int hasPhoneNumberColumn = cur.getColumnIndex(
                    ContactsContract.Contacts.HAS_PHONE_NUMBER
            );

            do {
                String id = cur.getString(idColumn);
                // HAS_PHONE_NUMBER is read as a string and parsed; 0 means no phone rows, so the
                // second query is skipped.
                if (Integer.parseInt(cur.getString(hasPhoneNumberColumn)) > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    String[] colNames = pCur.getColumnNames();
                    if (pCur.moveToNext()) {
                        int columnIndex = pCur
                                .getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER
                                );
                        String contactNumber = pCur.getString(columnIndex);
                        try {
                            // A number with fewer than 10 digits makes getPhoneNumber throw in
                            // substring, and the empty catch then leaves that contact out, for
                            // example a 5-digit short code.
                            contacts.add(new Contact(getPhoneNumber(contactNumber),
                                    pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)),
                                    pCur.getString(pCur.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                                    ))
                            ));
                        } catch (Exception e) {

                        }
                    }
                    // Each per-contact cursor is closed before moving on, so at most two cursors
                    // are open at once.
                    pCur.close();
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return contacts;
    }

    /**
     * Trims, then drops every remaining space character; tabs and other whitespace inside the
     * string stay, though getPhoneNumber later strips all non-digits anyway.
     */
    private String removeSpaces(String str) {
        final String trimedstr = str.trim();

        String newstr = "";
        for (int i = 0; i < trimedstr.length(); i++) {
            if (trimedstr.charAt(i) != ' ')
                newstr = newstr + trimedstr.charAt(i);
        }

        return newstr;
    }

    private class PickContactsTask extends AsyncTask<Void, Void, ArrayList<Contact>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected
        ArrayList<Contact> doInBackground(Void... params) {

            return doPickContacts();
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> result) {
            // Runs on the main thread, so the shared lists and adapter can be updated here; the
            // merge appends device contacts after whatever server contacts are present.
            localContacts = result;
            populateUniqueContacts();
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

    private void populateUniqueContacts() {
        // Empty names sort before non-empty ones: comparing o1 "Anil" with an empty o2 returns 1,
        // so "Anil" goes after it; other names compare case-insensitively.
        Collections.sort(localContacts, new Comparator<Contact>() {
            @Override
            public int compare(final Contact o1, final Contact o2) {
                if (o2.getName().isEmpty()) {
                    return o1.getName().isEmpty() ? 0 : 1;
                } else if (o1.getName().isEmpty()) {
                    return -1;
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }

            }
        });
        // add local contacts whose phone number is not already in the list
        for (int i = 0; i < localContacts.size(); i++) {
            boolean isUnique = true;
            // Linear scan per device contact, so the merge costs localContacts size times
            // contactList size. Phones are trimmed and compared ignoring case, so "9876543210 "
            // matches "9876543210". A device contact sharing a number with an earlier device
            // contact is also dropped, because each one added becomes part of contactList.
            for (int j = 0; j < contactList.size(); j++)
                if (contactList.get(j).getPhone().trim().equalsIgnoreCase(localContacts.get(i).getPhone().trim())) {
                    isUnique = false;
                    break;
                }
            if (isUnique) {
                contactList.add(localContacts.get(i));
            }
        }
    }

    // keeps the digits and, from numbers that are not 10 digits long, the last 10 (no country prefix or leading 0)
    private String getPhoneNumber(String string) {
        String ph = removeSpaces(string).replaceAll("[^0-9]", "");
        // Example: "+91 98765-43210" becomes "919876543210" (12 digits) and then "9876543210"; a
        // 10-digit number is returned unchanged.
        if (ph.length() != 10) ph = ph.substring(ph.length() - 10, ph.length());
        return ph;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up acts like Back, closing without setting a result.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws rows straight from the outer contactList, so every change to that list must be
     * followed by notifyDataSetChanged on the main thread.
     */
    public class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Activity activity;
        private int type;

        public ContactAdapter(Activity activity) {
            this.inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return contactList.size();
        }

        @Override
        public Contact getItem(int index) {
            return contactList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across list rebuilds.
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled, so every holder field is reset from the contact on each bind,
            // including the checkbox state.
            if (null == v) {
                v = inflater.inflate(R.layout.li_contact, parent, false);
                holder = new ViewHolder();
                holder.imgDp = (NetworkImageView) v.findViewById(R.id.img_contact_dp);
                holder.txtName = (TextView) v.findViewById(R.id.txt_contact_name);
                holder.checkSelected = (CheckBox) v.findViewById(R.id.check_selected);
                holder.llParentInner = (LinearLayout) v.findViewById(R.id.ll_parent_inner);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            Contact contact = contactList.get(position);

            // Device contacts with a thumbnail load it from its content URI; all others, including
            // device contacts without one, go through Volley's image loader with a default
            // picture.
            if (contact.isLocal() && contact.getProfilePicUrl() != null) {
                holder.imgDp.setImageURI(Uri.parse(contact.getProfilePicUrl()));
            } else {
                holder.imgDp.setImageUrl(contact.getProfilePicUrl(), NetworkRequestQueue.getInstance(AddMemberActivity.this).getImageLoader());
                holder.imgDp.setDefaultImageResId(R.drawable.default_user);
            }


            holder.txtName.setText(contact.getName());

            holder.checkSelected.setChecked(contact.isSelectedForGroup());

            // The whole inner row, not just the checkbox, toggles selection; the listener captures
            // this position, which is why it is replaced on every bind.
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox only mirrors isSelectedForGroup, so the model is flipped and
                    // the list redrawn to show it.
                    contactList.get(position).setSelectedForGroup(!contactList.get(position).isSelectedForGroup());
                    adapter.notifyDataSetChanged();
                }
            });

            return v;
        }
    }

    /**
     * Caches the row's child views in the row tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        NetworkImageView imgDp;
        TextView txtName;
        CheckBox checkSelected;
        LinearLayout llParentInner;
    }
}
