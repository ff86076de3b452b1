/*
 * Shows a vertically scrolling feed of posts fetched from the server and lets the user open a
 * full-screen editor to write a new one. onCreate builds the list, the inner adapter and the
 * RecyclerView, then calls loadFeedFromServer. Its Volley callback rebuilds feedList and notifies
 * the adapter, which reads the outer feedList field on every count and bind. submitPost and
 * sendReactionToServer post JSON to the feed endpoints through the same shared request queue. All
 * three requests treat the body's statusCode alike: 200 handles data, 403 sends the user to
 * LoginActivity with a toast, and 203 shows a generic error toast.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.Activity;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.FeedPost;
import com.zentavan.sangharsha.zentavan.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity acts as its own click listener, and onClick dispatches by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    RecyclerView rvFeed;
    FeedAdapter adapter;
    /**
     * Backing data for FeedAdapter. It is replaced wholesale on each successful load, and the
     * adapter still sees the new list because it reads this field rather than keeping its own
     * reference.
     */
    ArrayList<FeedPost> feedList;
    ImageButton btnAddPost;
    /**
     * Current user id, read once in onCreate and used by sendReactionToServer; submitPost and
     * loadFeedFromServer read the preference again instead.
     */
    long userId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The list must exist before the adapter is attached, because getItemCount reads its size
        // as soon as the RecyclerView lays out.
        feedList = new ArrayList<>();
        adapter = new FeedAdapter(MainActivity.this);
        // Views are bound before any later line sets a layout manager, adapter or listener on
        // them.
        bindElements();
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvFeed.setLayoutManager(mLayoutManager);
        rvFeed.setItemAnimator(new DefaultItemAnimator());
        rvFeed.setAdapter(adapter);
        setBasicListeners();
        // The fetch is asynchronous, so the feed stays empty until the response arrives.
        loadFeedFromServer();

    }

    private void bindElements(){
        rvFeed = (RecyclerView) findViewById(R.id.list_feed);
        btnAddPost = (ImageButton) findViewById(R.id.btn_add_post);
    }

    private void setBasicListeners(){
        btnAddPost.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // Only the add-post button is handled; clicks from any other view fall through with no
            // effect.
            case R.id.btn_add_post:
                sendToFullScreenEditor();
                break;
        }
    }

    /**
     * Posts the current user id to /feed/add and, on a 200 reply, stores the returned story_id on
     * the feed entry at pos. pos is the last index at the time of the call, so the id goes to
     * whichever entry holds that index when the reply arrives.
     */
    private void submitPost(){
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        adapter.notifyDataSetChanged();
        // Declared final so the anonymous response listener can read it later.
        final int pos = feedList.size()-1;
        rvFeed.smoothScrollToPosition(feedList.size()-1);
        String url = ServerConstants.BASE_API_URL + "/feed/add";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            Log.d("JsonObject",jsonObject.toString());
            // Volley delivers both listeners on the main thread, so they can touch the adapter and
            // show toasts directly.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Jsonres-",response.toString());
                            try {
                                // statusCode is a field inside the JSON body, separate from the
                                // HTTP status. Transport failures and non-2xx HTTP replies go to
                                // the error listener instead.
                                if(response.getInt("statusCode")==200){
                                    //Parse
                                    JSONObject storyObject = response.getJSONObject("data");
                                    // The id from data.story_id is written to the existing entry,
                                    // and the refresh below redraws it.
                                    feedList.get(pos).setStoryId(storyObject.getLong("story_id"));
                                    adapter.notifyDataSetChanged();
                                }else if(response.getInt("statusCode")==403){
                                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                    Toast.makeText(MainActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);
                                }else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(MainActivity.this,"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley","Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Timeouts, lost connections and non-2xx HTTP replies all arrive here with the
                    // same message.
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                }
            });
            NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
        }catch (JSONException e){
            // Reached only if building the body fails, in which case no request is queued.
            e.getStackTrace();
        }
    }

    /**
     * Fetches all stories for the stored user, passing the stored FCM token as a query parameter.
     * On 200 it replaces feedList with freshly parsed FeedPost objects.
     */
    private void loadFeedFromServer(){
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        String url = ServerConstants.BASE_API_URL + "/feed/all?user_id="+userId+"&token="+MyApplication.getInstance().getPrefManager().getFcmToken();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Jsonres-",response.toString());
                        try {
                            if(response.getInt("statusCode")==200){
                                //Parse
                                feedList = new ArrayList<>();
                                JSONObject dataObject = response.getJSONObject("data");
                                JSONArray feedArray = dataObject.getJSONArray("stories");
                                for(int i=0;i<feedArray.length();i++){
                                    JSONObject feedObj = feedArray.getJSONObject(i);
                                    // Each story must carry id, text_content, user_id, name,
                                    // profile_pic and createdAt. If one is missing, say in the
                                    // third of five stories, the JSONException ends the loop with
                                    // two posts in the new list, and the catch block below shows
                                    // them.
                                    FeedPost feedPost = new FeedPost(feedObj.getLong("id"),feedObj.getString("text_content"),new User(feedObj.getLong("user_id"),feedObj.getString("name"),feedObj.getString("profile_pic")),feedObj.getLong("createdAt"));
                                    // reaction is optional: a missing or non-integer value falls
                                    // back to 0.
                                    try {
                                        feedPost.setUserReaction(feedObj.getInt("reaction"));
                                    }catch (JSONException e){
                                        feedPost.setUserReaction(0);
                                    }
                                    // userReacted follows the reaction code. Any non-zero value,
                                    // for example 2, marks the post as reacted, and 0 means no
                                    // reaction.
                                    if(feedPost.getUserReaction()!=0){
                                        feedPost.setUserReacted(true);
                                    }else {
                                        feedPost.setUserReacted(false);
                                    }
                                    // Unlike reaction, the two counts are required, so a story
                                    // without r_count1 or r_count2 aborts the parse here.
                                    feedPost.setrCount1(feedObj.getLong("r_count1"));
                                    feedPost.setrCount2(feedObj.getLong("r_count2"));
                                    feedList.add(feedPost);
                                }
                                adapter.notifyDataSetChanged();
                            }else if(response.getInt("statusCode")==403){
                                Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                Toast.makeText(MainActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);
                            }else if (response.getInt("statusCode") == 203) {
                                Toast.makeText(MainActivity.this,"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Volley","Notifs lo here");
                            e.printStackTrace();
                            // Redraws with whatever stories were parsed before the failure, since
                            // feedList may already have been replaced.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this.getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
            }
        });
        NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }

    /**
     * Takes the window token from the currently focused view, so some view must hold focus when
     * this runs.
     */
    private void hideKeyPad(){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens FullScreenEditorActivity with no extras and no result expected back.
     */
    private void sendToFullScreenEditor(){
        Intent fsEditorIntent = new Intent(MainActivity.this,FullScreenEditorActivity.class);
        startActivity(fsEditorIntent);
    }

    /**
     * Posts user_id, story_id and the reaction code to /feed/story/react. A 200 reply needs no
     * local change, so only the error codes are handled.
     */
    private void sendReactionToServer(long storyId,int reaction){
        String url = ServerConstants.BASE_API_URL + "/feed/story/react";
        JSONObject jsonObject = new JSONObject();
        try {
            // Uses the id cached in onCreate, not a fresh read of preferences.
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", storyId);
            jsonObject.put("reaction", reaction);
            Log.d("JsonObject",jsonObject.toString());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("Jsonres-",response.toString());
                            try {
                                if(response.getInt("statusCode")==200){

                                }else if(response.getInt("statusCode")==403){
                                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                                    Toast.makeText(MainActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);
                                }else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(MainActivity.this,"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley","Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(MainActivity.this.getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                }
            });
            NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
        }catch (JSONException e){
            e.getStackTrace();
        }
    }

    /**
     * Adapter over the outer feedList that inflates li_feed rows and fills each with its post's
     * author name and text.
     */
    public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
        private int type;
        private LayoutInflater inflater;
        private Activity activity;

        public FeedAdapter(Activity activity) {
            inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;

        }

        /**
         * attachToRoot is false because RecyclerView adds the row to the parent itself.
         */
        public FeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_feed, parent, false);
            FeedAdapter.ViewHolder vh = new FeedAdapter.ViewHolder(itemView);
            return vh;
        }

        @Override
        public void onBindViewHolder(final FeedAdapter.ViewHolder holder, final int position) {
            // Get the data model based on position
            final FeedPost post = feedList.get(position);
            // Rows are recycled, so every shown field must be set on each bind, or a reused row
            // would keep the previous post's text.
            holder.txtUserName.setText(post.getUser().getName());
            holder.txtContent.setText(post.getContent());
        }

        // View lookup cache
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView txtUserName;
            TextView txtContent;
            LinearLayout llParentInner;

            /**
             * Looks up the row's views once so binding does not repeat findViewById for every
             * post.
             */
            public ViewHolder(View v) {
                super(v);
                txtUserName = (TextView) v.findViewById(R.id.txt_post_user_name);
                txtContent = (TextView) v.findViewById(R.id.txt_post_content);
                llParentInner = (LinearLayout) v.findViewById(R.id.ll_parent_inner);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the current outer list, so after a reload replaces it, notifyDataSetChanged
            // makes the new size visible.
            return feedList.size();
        }
    }
}
