/*
 * Lets the user choose contacts for a new group by merging two sources into one list: the user's
 * connections fetched from the server, and phone-book contacts read on a background task once
 * READ_CONTACTS is granted. Both sources finish at unpredictable times, and each calls
 * populateUniqueContacts and then notifies ContactAdapter. The merged list is the same whichever
 * finishes first. The adapter reads the activity's contactList field directly, and tapping a row
 * toggles that contact's selection. The submit button or card sends the JSON of each selected
 * contact to CreateGroupActivity.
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
import android.support.v7.app.AlertDialog;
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

public class SelectContactActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shows contactList through ContactAdapter; server connections come first, then local contacts
     * whose phone numbers are not already present.
     */
    ListView listViewContacts;
    ImageButton btnSubmit;

    CardView cardSelectContact;

    ContactAdapter adapter;
    /**
     * Can be replaced wholesale by the server response, so the adapter reads this field on every
     * call instead of holding its own reference.
     */
    List<Contact> contactList;
    /**
     * Phone-book contacts from the last PickContactsTask run; stays empty if permission is never
     * granted.
     */
    ArrayList<Contact> localContacts;

    /**
     * Created in pickAllContacts and dismissed in PickContactsTask.onPostExecute.
     */
    ProgressDialog dialog;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the contacts permission
     * reply.
     */
    static final int PERMISSION_REQUEST_CONTACT = 2;

    /**
     * Signed-in user's id from preferences, sent as user_id when loading connections.
     */
    long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        bindElements();

        contactList = new ArrayList<>();
        localContacts = new ArrayList<>();

        // The adapter is attached before either load starts, so each later notifyDataSetChanged
        // has a list view to refresh.
        adapter = new ContactAdapter(this);
        listViewContacts.setAdapter(adapter);

        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");


        loadContactsFromServer(userId);

        setBasicListeners();

        getSupportActionBar().setTitle("Select contacts");
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Called last; if permission is already granted, the local read starts here and runs
        // alongside the server request.
        askForContactPermission();
    }

    private void bindElements() {
        listViewContacts = (ListView) findViewById(R.id.list_contacts);
        btnSubmit = (ImageButton) findViewById(R.id.btn_select_contact_submit);

        cardSelectContact = (CardView) findViewById(R.id.card_select_contact_submit);
    }

    private void setBasicListeners() {
        btnSubmit.setOnClickListener(this);

        cardSelectContact.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {

            // The card and the image button inside it share one handler, so a tap on either
            // submits.
            case R.id.card_select_contact_submit:
            case R.id.btn_select_contact_submit:
                Intent createGroupIntent = new Intent(this, CreateGroupActivity.class);


                ArrayList<String> contactJsonList = new ArrayList<>();

                // Only contacts whose selection flag was toggled on in the list are serialised.
                for (Contact contact : contactList) {
                    if (contact.isSelectedForGroup()) {
                        contactJsonList.add(contact.getJsonString());
                    }
                }

                // With nothing selected, the user stays here with a toast and CreateGroupActivity
                // is not started.
                if (contactJsonList.isEmpty()) {
                    Toast.makeText(this, "Please select at least one contact", Toast.LENGTH_SHORT).show();
                    break;
                }
                createGroupIntent.putStringArrayListExtra("selected_contacts", contactJsonList);
                startActivity(createGroupIntent);

                break;


            default:

                break;
        }
    }

    /**
     * Fetches the user's connections, authenticated by the stored FCM token in the query string,
     * and handles the reply by its JSON statusCode rather than the HTTP status.
     */
    private void loadContactsFromServer(long userId) {
        // Creating volley request obj

        String url = ServerConstants.BASE_API_URL + "/connections/all?user_id=" + userId + "&token=" + MyApplication.getInstance().getPrefManager().getFcmToken();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d("Jsonres-", response.toString());

                        try {
                            if (response.getInt("statusCode") == 200) {

                                // A fresh list drops anything merged before, and
                                // populateUniqueContacts below adds the local contacts again. If
                                // the local read finished first, they are not lost; if it has not,
                                // localContacts is still empty and the task merges them later.
                                contactList = new ArrayList<>();

                                JSONArray connections = response.getJSONObject("data").getJSONArray("connections");
                                for (int i = 0; i < connections.length(); i++) {
                                    JSONObject connObj = connections.getJSONObject(i);
                                    // Each connection needs id, name, profile_pic and phone; a
                                    // missing key throws JSONException and stops parsing before
                                    // the adapter is notified.
                                    contactList.add(new Contact(connObj.getLong("id"), connObj.getString("name"), connObj.getString("profile_pic"), connObj.getString("phone")));

                                }

                                populateUniqueContacts();

                                adapter.notifyDataSetChanged();
                            } else if (response.getInt("statusCode") == 403) {
                                Intent loginIntent = new Intent(SelectContactActivity.this, LoginActivity.class);

                                Toast.makeText(SelectContactActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);

                            } else if (response.getInt("statusCode") == 203) {
                                Toast.makeText(SelectContactActivity.this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
            }
        });


        NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar up button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts the local contact read directly when the permission is already held or, below Android
     * M, granted at install. Otherwise it asks for it, first explaining in a dialog when the
     * system says a rationale should be shown.
     */
    public void askForContactPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {
                    new AlertDialog.Builder(SelectContactActivity.this)


                            .setTitle("Contacts access needed")
                            .setMessage("please confirm Contacts access")//TODO put real question
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {


                                // The permission is requested only after the explanation dialog is
                                // dismissed, whether by OK or by tapping outside.
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACT);
                                }
                            })
                            .create()
                            .show();
                } else {


                    ActivityCompat.requestPermissions(SelectContactActivity.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PERMISSION_REQUEST_CONTACT);

                }

            } else {

                pickAllContacts();
            }
        } else {

            pickAllContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("Permission result", "here");
        switch (requestCode) {

            case PERMISSION_REQUEST_CONTACT: {
                Log.d("Permission result", "contact");
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickAllContacts();
                    Log.d("Permission result", "granted");

                } else {

                    Log.d("Permission result", "nope");

                }
                return;
            }


        }
    }


    /**
     * The spinner dialog blocks the screen until PickContactsTask delivers its result.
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
     * Runs on the AsyncTask worker thread. It queries every contact, and for each whose
     * HAS_PHONE_NUMBER is above zero it queries that contact's phone rows by CONTACT_ID. It keeps
     * only the first row, taking the normalised number, display name and thumbnail URI.
     */
    private ArrayList<Contact> doPickContacts() {

        ArrayList<Contact> contacts = new ArrayList<>();

        ContentResolver cr = getApplicationContext().getContentResolver();

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
                null);

        if (cur.moveToFirst()) {

            do {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                if (Integer
                        .parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    // get the first phone number of this contact
                    Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    phoneCur.getColumnNames();

                    // Contacts with several numbers contribute only the first phone row returned.
                    if (phoneCur.moveToNext()) {
                        String phoneNo = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // Any exception while normalising or building one contact drops only that
                        // contact, and the loop continues.
                        try {
                            contacts.add(new Contact(getPhoneNumber(phoneNo), phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)), phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI))));
                        } catch (Exception e) {

                        }
                    }

                    // Each per-contact phone cursor is closed inside the loop, so at most one is
                    // open at a time besides the outer cursor.
                    phoneCur.close();


                }
            } while (cur.moveToNext());

        }
        cur.close();

        return contacts;
    }

    /**
     * Trims the string, then copies every character except the space ' ', so " 98 76 " becomes
     * "9876".
     */
    private String removeSpaces(String s) {
        s = s.trim();

        String newStr = "";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ')
                newStr += s.charAt(i);
        }

        return newStr;
    }

    /**
     * Reduces a phone number to its final ten digits so local numbers can match server phones. For
     * example, "+91 98765 43210" becomes "919876543210" (12 digits), and substring(2, 12) gives
     * "9876543210".
     */
    private String getPhoneNumber(String phno) {
        phno = removeSpaces(phno).replaceAll("[^0-9]", "");


        int strLth = phno.length();

        // keep the last 10 digits when the number isn't 10 digits: drops a country prefix or a leading 0
        if (strLth != 10) {
            phno = phno.substring(strLth - 10, phno.length());
        }

        return phno;
    }


    /**
     * Sorts local contacts and appends each one whose trimmed phone matches no phone already in
     * contactList. Entries already present, including server connections, win duplicates. A local
     * contact is also skipped if an earlier local one with the same number was appended.
     */
    private void populateUniqueContacts() {
        Collections.sort(localContacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact o1, Contact o2) {
                // Contacts with empty names sort first, and the rest sort alphabetically ignoring
                // case, so "bob" comes before "Carl".
                if (o2.getName().isEmpty())
                    return o1.getName().isEmpty() ? 0 : 1;
                else if (o1.getName().isEmpty())
                    return -1;
                else
                    return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        for (int i = 0; i < localContacts.size(); i++) {
            boolean isUnique = true;

            // Linear scan of the growing contactList, so merging costs roughly local count times
            // list size comparisons.
            for (int j = 0; j < contactList.size(); j++) {
                Contact contact = contactList.get(j);
                if (contact.getPhone().trim().equalsIgnoreCase(localContacts.get(i).getPhone().trim())) {
                    isUnique = false;
                    break;
                }
            }

            if (isUnique) {
                contactList.add(localContacts.get(i));
            }
        }
    }

    /**
     * Row adapter over the outer activity's contactList; selection state lives on each Contact,
     * not in the views.
     */
    public class ContactAdapter extends BaseAdapter {


        private LayoutInflater inflater;
        private Activity activity;
        private int type;


        public ContactAdapter(Activity activity) {
            inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        @Override
        public int getCount() {
            // Re-read on every call, so the list replaced in onResponse is what gets counted after
            // notifyDataSetChanged.
            return contactList.size();
        }

        @Override
        public Contact getItem(int index) {
            return contactList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder holder;
            final View view;
            // Rows are inflated once and then recycled, with their child views cached in a
            // ViewHolder set as the view tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.li_contact, parent, false);
                holder = new ViewHolder();
                holder.imgDp = (NetworkImageView) view.findViewById(R.id.img_contact_dp);
                holder.txtName = (TextView) view.findViewById(R.id.txt_contact_name);
                holder.checkSelected = (CheckBox) view.findViewById(R.id.check_selected);
                holder.llParentInner = (LinearLayout) view.findViewById(R.id.ll_parent_inner);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            final Contact contact = contactList.get(position);


            // A local contact with a thumbnail is shown from its content URI. Every other contact
            // goes through the Volley image loader with the default avatar.
            if (contact.isLocal() && contact.getProfilePicUrl() != null) {
                holder.imgDp.setImageURI(Uri.parse(contact.getProfilePicUrl()));
            } else {
                holder.imgDp.setImageUrl(contact.getProfilePicUrl(),
                        NetworkRequestQueue.getInstance(SelectContactActivity.this).getImageLoader());


                holder.imgDp.setDefaultImageResId(R.drawable.default_user);
            }

            holder.txtName.setText(contact.getName());

            // The checkbox is set from the model on every bind, so a recycled row never keeps the
            // previous contact's tick.
            holder.checkSelected.setChecked(contact.isSelectedForGroup());


            // Clicks are handled on the inner row layout, not the checkbox. The handler flips the
            // contact's flag and redraws, and that redraw updates the checkbox.
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    contactList.get(position).setSelectedForGroup(!contactList.get(position).isSelectedForGroup());
                    adapter.notifyDataSetChanged();

                }
            });


            return view;
        }
    }

    /**
     * Holds one row's child views so getView can skip findViewById when a row is recycled.
     */
    public static class ViewHolder {

        TextView txtName;

        NetworkImageView imgDp;
        CheckBox checkSelected;

        LinearLayout llParentInner;


    }


    /**
     * Moves the contacts-provider queries off the main thread and applies the result back on it.
     */
    private class PickContactsTask extends AsyncTask<Void, Void, ArrayList<Contact>> {

        @Override
        protected ArrayList<Contact> doInBackground(Void... params) {
            return doPickContacts();

        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> result) {


            // Runs on the main thread, so replacing localContacts and merging cannot interleave
            // with onResponse's merge.
            localContacts = result;
            populateUniqueContacts();
            adapter.notifyDataSetChanged();


            // The dialog is dismissed only after the list has been refreshed, so the user sees the
            // merged list when it goes away.
            dialog.dismiss();
        }


    }
}
