/*
 * Shows one group's feed of stories and loads it from the server ten stories at a time. Each post
 * can be reacted to, shared, deleted or opened in a full view. The group comes either as a JSON
 * extra or as an id that starts its own fetch, and the first feed page is requested at once in
 * both cases. Scrolling to the end, pull-to-refresh and the retry panel all call
 * loadFeedFromServer, which shares the offset and loading flags with the scroll listener. The
 * inner adapter draws the activity's feedList, and changes made in the full-story screen come back
 * by list index through onActivityResult.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.fragments.ProfileDialogFragment;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.FeedPost;
import com.zentavan.sangharsha.zentavan.models.Group;
import com.zentavan.sangharsha.zentavan.models.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: GroupFeedActivity activity for group feeds
 */
public class GroupFeedActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    RecyclerView rvFeed;

    /**
     * groupId stays 0 until it is taken from the intent. userId is the signed-in user, read from
     * preferences in onCreate, and it is compared with post owners to decide whether the delete
     * icon shows.
     */
    long groupId, userId;
    /**
     * Null until the group is parsed from the intent or fetched from the server; the info button
     * ignores taps while it is null.
     */
    Group curGroup;
    /**
     * Backing list for the adapter. A pull-to-refresh swaps in a new list instead of clearing this
     * one, which works because the adapter reads this field on every call.
     */
    ArrayList<FeedPost> feedList;
    /**
     * Title text; it stays empty until the group subject is known.
     */
    String groupSubject = "";

    FeedAdapter adapter;

    ImageButton btnAddPost;

    /**
     * bottomLayout is the footer that shows while a further page is loading.
     */
    LinearLayout bottomLayout, llNavCreateStory, llNavGroupInfo, llNavGroupAdd;

    /**
     * loadingPanel covers the list until the first reply of any kind. reloadingPanel is a
     * tap-to-retry panel shown only when the first load fails. rlNoContent replaces the list when
     * no posts are held.
     */
    RelativeLayout loadingPanel, reloadingPanel, rlNoContent;
    /**
     * True while a feed request is in flight, which keeps the scroll listener from queueing a
     * second page request.
     */
    boolean loadingFeed = false;
    /**
     * Set when a page comes back empty, meaning the feed has ended; only a pull-to-refresh clears
     * it again.
     */
    boolean stopLoading = false;
    /**
     * Stays true until one page loads successfully, so failures after that only show a toast and
     * leave the loaded posts on screen.
     */
    boolean firstTimeLoading = true;

    private SwipeRefreshLayout swipeRefreshLayout;

    TextView titleText;

    ProfileDialogFragment profileDialogFragment;
    FragmentManager fragmentManager;

    /**
     * Marks the current feed request as a pull-to-refresh: paging is reset before the request, and
     * the reply replaces the list instead of appending to it.
     */
    boolean isDragDownReload = false;

    CardView cvNav;

    /**
     * Request code for the full-story screen; onActivityResult acts only on results that carry
     * this code.
     */
    public static int REQUEST_CODE_STORY_UPDATE = 103;

    ActionBar actionBar;


    /**
     * Prepares the list and its adapter before reading the intent, so the load calls below find
     * every view ready. The list stays hidden behind the loading panel until the first feed reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_feed);
        feedList = new ArrayList<FeedPost>();
        adapter = new FeedAdapter(this);
        bindElements();
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvFeed.setLayoutManager(mLayoutManager);
        rvFeed.setItemAnimator(new DefaultItemAnimator());
        rvFeed.setAdapter(adapter);


        setBasicListeners();

        groupId = getIntent().getLongExtra("group_id",0);

        // A group_id extra of 0, or none at all, means the caller passed the whole group as JSON.
        // The subject is then known at once and only the feed has to be fetched.
        if(groupId == 0 ) {
            // need to display json data
            curGroup = new Group(getIntent().getStringExtra("group_json"));
            groupId = curGroup.getGroupId();
            groupSubject = curGroup.getSubject();
            loadFeedFromServer(groupId);
        }
        else {
            // need to hit server for json data
            loadGroupFromServer(groupId);
            loadFeedFromServer(groupId);
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        // inflating the view with our custom layout
        actionBar.setCustomView(R.layout.custom_action_bar);
        titleText = (TextView) actionBar.getCustomView().findViewById(R.id.txt_title);
        // Empty when the group is still being fetched from the server.
        titleText.setText(groupSubject);

        rvFeed.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);

        // To access fragment
        fragmentManager = getSupportFragmentManager();


    }

    /**
     * Must run before setBasicListeners, which attaches listeners to the fields set here.
     */
    private void bindElements() {
        rvFeed = findViewById(R.id.list_feed);
        btnAddPost = findViewById(R.id.btn_add_post);
        llNavCreateStory = findViewById(R.id.ll_navi_create_story);
        llNavGroupAdd = findViewById(R.id.ll_navi_group_add);
        llNavGroupInfo = findViewById(R.id.ll_navi_info);
        bottomLayout = findViewById(R.id.bottomlayout);
        loadingPanel = findViewById(R.id.loadingPanel);
        reloadingPanel = findViewById(R.id.reloadingPanel);
        rlNoContent = findViewById(R.id.rlNoContent);
        swipeRefreshLayout = findViewById(R.id.swipe_group_feed);
        // One dialog fragment is created here and reused for every avatar or name tap.
        profileDialogFragment = new ProfileDialogFragment();
        cvNav = findViewById(R.id.cv_landing_nav);

    }

    /**
     * The activity itself handles clicks on these views through onClick, which switches on the
     * view id.
     */
    private void setBasicListeners() {

        btnAddPost.setOnClickListener(this);
        llNavCreateStory.setOnClickListener(this);
        llNavGroupAdd.setOnClickListener(this);
        llNavGroupInfo.setOnClickListener(this);
        reloadingPanel.setOnClickListener(this);


        rvFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvFeed.getLayoutManager();

                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findLastVisibleItemPosition();
                int lastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                // below code for listening to bottom of listview
                if ((totalItemCount == lastItem+1 || lastItem == RecyclerView.NO_POSITION) && loadingFeed) {
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }

                // Fires when the last visible position plus the number of visible rows reaches the
                // total. Because it adds the last visible position rather than the first, it fires
                // before the real end: with 10 rows, 4 on screen and row 6 last visible, 6 + 4 =
                // 10 asks for the next page.
                if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    // loadingFeed stops repeat requests while scrolling goes on, and stopLoading
                    // stops requests once an empty page has arrived.
                    if (!loadingFeed) {
                        // Load the next page once the end of the list is reached
                        if (!stopLoading) {
                            loadFeedFromServer(groupId);
                        }
                    }
                }
                // below code for listening to bottom of listview  ..ends

            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);


    }

    /**
     * Sets the flag that makes loadFeedFromServer start again from offset 0 and makes its reply
     * replace the list and stop the spinner.
     */
    @Override
    public void onRefresh() {

        // Refreshes the feed again
        isDragDownReload = true;
        loadFeedFromServer(groupId);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_add_post:
                sendToFullScreenEditor();
                break;
            // The retry panel asks for the same page again, because offset only advances after a
            // successful reply.
            case R.id.reloadingPanel:
                loadFeedFromServer(groupId);
                break;
            case R.id.ll_navi_info:
                if (curGroup == null) break; // the group has not come from the server yet
                // Send to Group detailed activity
                Intent groupInfoIntent = new Intent(GroupFeedActivity.this, GroupInfoActivity.class);
                groupInfoIntent.putExtra("group_json",curGroup.getJsonString());
                startActivity(groupInfoIntent);
                break;

            case R.id.ll_navi_create_story:
                // Send to Group create story activity
                Intent createStoryIntent = new Intent(GroupFeedActivity.this, FullScreenEditorActivity.class);
                startActivity(createStoryIntent);
                break;

            case R.id.ll_navi_group_add:
                // Send to Add Group activity
                Intent selectContactsIntent = new Intent(GroupFeedActivity.this, SelectContactActivity.class);
                startActivity(selectContactsIntent);
                break;


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The action-bar home arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * JSON Api call for submitting the post to server
     */


    private void submitPost() {
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");

        adapter.notifyDataSetChanged();
        // Index of the last post, kept so the reply can attach the server's new story id to that
        // post.
        final int pos = feedList.size() - 1;
        rvFeed.smoothScrollToPosition(feedList.size() - 1);

        String url = ServerConstants.BASE_API_URL + "/feed/add";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // the response is already constructed as a JSONObject!

                            Log.d("Jsonres-", response.toString());

                            try {

                                // On success the server returns the new story id. It is stored on
                                // the post at pos, and the list is redrawn.
                                if (response.getInt("statusCode") == 200) {

                                    // got the story id
                                    JSONObject storyObject = response.getJSONObject("data");
                                    feedList.get(pos).setStoryId(storyObject.getLong("story_id"));
                                    adapter.notifyDataSetChanged();

                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(GroupFeedActivity.this, LoginActivity.class);
                                    Toast.makeText(GroupFeedActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);

                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(GroupFeedActivity.this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();

                        }
                    });

            // add the request object to the queue to be executed
            NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);

        } catch (JSONException j) {

            j.getStackTrace();
        }

    }
    /**
     * JSON api call for getting the group feed form server
     * @param groupId gorup Id
     */

    // Feed pagination
    int offset = 0;
    /**
     * offset is the index of the next page in stories. It grows by pageSize after every successful
     * page, whatever that page's length, and returns to 0 on pull-to-refresh, so the requests run
     * 0, 10, 20 and so on.
     */
    int pageSize = 10;

    /**
     * Requests one page at the current offset. On success it appends the page (or replaces the
     * list on refresh), marks the group as seen and advances offset. Every reply or error path
     * clears loadingFeed and, for a refresh, stops the spinner.
     */
    private void loadFeedFromServer(long groupId) {

        // A refresh starts again from the first page and turns paging back on after an earlier
        // empty page.
        if(isDragDownReload == true) {
            swipeRefreshLayout.setRefreshing(true);
            offset = 0;
            stopLoading = false;
        }
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");

        // User id and token travel in the query string, and offset with page_size selects the
        // page.
        String url = ServerConstants.BASE_API_URL + "/feed/group" + "?group_id=" + groupId
                + "&user_id=" + userId + "&token=" + MyApplication.getInstance().getPrefManager().getFcmToken()
                + "&offset=" + offset + "&page_size=" + pageSize ;

        // Set before the request is queued, so the scroll listener cannot queue another page in
        // the meantime.
        loadingFeed = true;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // the response is already constructed as a JSONObject!

                        Log.d("Jsonres-", response.toString());
                        // Any reply ends the initial loading state, even a reply with a failure
                        // status.
                        loadingPanel.setVisibility(View.GONE);
                        loadingFeed = false;
                        try {

                            if (response.getInt("statusCode") == 200) {

                                // Code to  set data

                                if(isDragDownReload == true) {
                                    // Reload data not pagin data
                                    feedList = new ArrayList<FeedPost>();
                                }


                                // On refresh the old list was just replaced, so these stories
                                // become the whole list; otherwise they are appended after the
                                // earlier pages.
                                JSONObject dataObject = response.getJSONObject("data");
                                JSONArray storiesAll = dataObject.getJSONArray("stories");


                                // An empty page marks the end of the feed, though offset still
                                // advances below.
                                if (storiesAll.length() == 0) {
                                    stopLoading = true;
                                }

                                for (int i = 0; i < storiesAll.length(); i++) {

                                    JSONObject storyObject = storiesAll.getJSONObject(i);

                                    // Each story must carry all of these keys. If one is missing,
                                    // JSONException skips the rest of this reply's handling: posts
                                    // already added stay in the list, but no redraw happens and
                                    // offset does not move.
                                    long id = storyObject.getLong("id");
                                    String textContent = storyObject.getString("text_content");
                                    long ownerId = storyObject.getLong("user_id");
                                    String name = storyObject.getString("name");
                                    String profilePicUrl = storyObject.getString("profile_pic");
                                    User user = new User(ownerId, name, profilePicUrl);
                                    long createdAt = storyObject.getLong("createdAt");
                                    FeedPost post = new FeedPost(id, textContent, user, createdAt);

                                    post.setPostImageUrl(storyObject.getString("post_img_url"));
                                    post.setCommentCount(storyObject.getLong("comment_count"));

                                    // A missing or non-integer reaction counts as no reaction (0).
                                    try {
                                        post.setUserReaction(storyObject.getInt("reaction"));
                                    } catch (JSONException e) {
                                        post.setUserReaction(0);
                                    }

                                    // Any non-zero reaction marks the post as reacted, and the
                                    // adapter uses that flag to choose the high-five look.
                                    if(post.getUserReaction() != 0) {
                                        post.setUserReacted(true);
                                    }
                                    else {
                                        post.setUserReacted(false);
                                    }

                                    // Two counts, one per reaction type; the adapter shows only
                                    // rCount1 as the visible high-five count.
                                    post.setrCount1(storyObject.getLong("r_count1"));
                                    post.setrCount2(storyObject.getLong("r_count2"));

                                    feedList.add(post);
                                }


                                // Code to handle UI change
                                adapter.notifyDataSetChanged();

                                // set all the stories to seen
                                markAllStoriesSeen();
                                reloadingPanel.setVisibility(View.GONE);
                                rvFeed.setVisibility(View.VISIBLE);
                                rlNoContent.setVisibility(View.GONE);
                                // The first success ends firstTimeLoading, so later failures no
                                // longer bring back the retry panel.
                                firstTimeLoading = false;

                                // The empty-state view replaces the list only when no posts are
                                // held at all, for example when the first page or a refresh
                                // returns nothing.
                                if(feedList.isEmpty()) {
                                    rvFeed.setVisibility(View.GONE);
                                    rlNoContent.setVisibility(View.VISIBLE);
                                }

                                // Moves forward a whole page even if fewer stories came back: a
                                // page of 7 stories at offset 10 still moves offset to 20.
                                offset += pageSize;

                            } else if (response.getInt("statusCode") == 403) {
                                Intent loginIntent = new Intent(GroupFeedActivity.this, LoginActivity.class);
                                Toast.makeText(GroupFeedActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);

                            } else if (response.getInt("statusCode") == 203) {
                                // The retry panel appears only before the first successful load;
                                // afterwards the posts already shown stay on screen.
                                if(firstTimeLoading) {
                                    reloadingPanel.setVisibility(View.VISIBLE);
                                }
                                Toast.makeText(GroupFeedActivity.this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();

                            }
                            else {
                                // Any other status code is handled like 203 but without a toast.
                                if(firstTimeLoading) {
                                    reloadingPanel.setVisibility(View.VISIBLE);
                                }
                            }

                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            e.printStackTrace();
                        }

                        // Runs after every reply path, including a parse failure, so the refresh
                        // spinner always stops and the flag is cleared for the next request.
                        if(isDragDownReload == true) {
                            swipeRefreshLayout.setRefreshing(false);
                            isDragDownReload = false;
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failure gets the same cleanup as a reply, plus a toast.
                        // offset is unchanged, so a retry asks for the same page.
                        loadingPanel.setVisibility(View.GONE);
                        if(firstTimeLoading) {
                            reloadingPanel.setVisibility(View.VISIBLE);
                        }
                        loadingFeed = false;
                        if(isDragDownReload == true) {
                            swipeRefreshLayout.setRefreshing(false);
                            isDragDownReload = false;
                        }
                        Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();

                    }
                });

        // add the request object to the queue to be executed
        NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }
    /**
     * method to hide keypad
     */
    private void hideKeyPad() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus, so a focused view is needed before
        // this is called.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendToFullScreenEditor() {
        // The editor is started without a request code, so onActivityResult receives nothing from
        // it.
        Intent fsEditorIntent = new Intent(GroupFeedActivity.this, FullScreenEditorActivity.class);
        startActivity(fsEditorIntent);
    }


    /**
     * Adapter over the outer feedList field, which it reads fresh on every call. The listeners it
     * attaches change posts in place and call notifyDataSetChanged to redraw every row.
     */
    public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

        private LayoutInflater inflater;
        private Activity activity;
        private int type;


        /**
         * Holds the views of one li_feed row, looked up once when the row is created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            // View Holder pattern

            ImageView imgUserDp, imgPost, imgReactHighFive, imgDelPost;
            TextView txtUserName, txtContent, txtTime, txtReactHighFive, txtReactHighFiveCount, txtReactCommentCount;
            LinearLayout llReactHighFive, llReactComment, llReactShare, llReactHighFiveCount, llReactCommentCount, llParentInner, llProfile, llContent, llInnerContent;
            CardView cardImgPost;


            public ViewHolder(View v) {
                super(v);
                imgUserDp = v.findViewById(R.id.img_post_dp);
                txtUserName = v.findViewById(R.id.txt_post_user_name);
                txtContent = v.findViewById(R.id.txt_post_content);
                llParentInner = v.findViewById(R.id.ll_parent_inner);
                txtTime = v.findViewById(R.id.txt_post_time);
                imgPost = v.findViewById(R.id.img_post);
                llReactHighFive = v.findViewById(R.id.ll_react_high_five);
                llReactComment = v.findViewById(R.id.ll_react_comment);
                llReactShare = v.findViewById(R.id.ll_react_share);
                llReactHighFiveCount = v.findViewById(R.id.ll_react_high_five_count);
                llReactCommentCount = v.findViewById(R.id.ll_react_comment_count);
                imgReactHighFive = v.findViewById(R.id.img_react_high_five);
                txtReactHighFive = v.findViewById(R.id.txt_react_high_five);
                txtReactHighFiveCount = v.findViewById(R.id.txt_react_high_five_count);
                txtReactCommentCount = v.findViewById(R.id.txt_react_comment_count);
                cardImgPost = v.findViewById(R.id.card_img_post);
                llProfile = v.findViewById(R.id.ll_profile);
                imgDelPost = v.findViewById(R.id.img_del_post);
                llContent = v.findViewById(R.id.ll_content);
                llInnerContent = v.findViewById(R.id.ll_inner_content);

                // Copies the row's default label colours into an activity field, so a recycled row
                // that was painted blue can be reset. Each new holder writes the same layout
                // default there.
                txtReactHighFiveColorStateList = txtReactHighFive.getTextColors();

            }
        }


        public FeedAdapter(Activity activity) {
            // The inflater kept here goes unused by onCreateViewHolder, which inflates from the
            // parent's context.
            inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_feed, parent, false);

            return new ViewHolder(itemView);
        }


        /**
         * Sets every view in both branches, because recycled holders would otherwise keep the
         * previous post's state. The listeners capture this post and this position when the row is
         * bound.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            final FeedPost post = feedList.get(position);
            // The profile picture falls back to the default avatar both while loading and when
            // loading fails.
            Picasso.with(getApplicationContext())
                    .load(post.getUser().getProfilePicUrl())
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .into(holder.imgUserDp);
            holder.txtUserName.setText(post.getUser().getName());

            // set text content only if post has some text content
            if (post.getContent() != null && !(post.getContent().isEmpty())) {
                holder.txtContent.setText(post.getContent());
                holder.txtContent.setVisibility(View.VISIBLE);
            }
            else {
                holder.txtContent.setVisibility(View.GONE);
            }


            // The high-five count shows only when it is positive, using the post's own formatted
            // text.
            if (post.getrCount1()>0) {
                holder.txtReactHighFiveCount.setText(post.getHighFiveCountText());
                holder.txtReactHighFiveCount.setVisibility(View.VISIBLE);
            }

            else {
                holder.txtReactHighFiveCount.setVisibility(View.GONE);
            }

            // Sending the story to full activity
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both a row tap and a comment tap open the full story with its JSON and list
                    // position, so onActivityResult can later replace or remove this row.
                    Intent intent = new Intent(getApplicationContext(), FeedFullActivity.class);
                    intent.putExtra("cur_story_json", post.getJsonString() );
                    intent.putExtra("parent_list_index", position);
                    startActivityForResult(intent, REQUEST_CODE_STORY_UPDATE);
                }
            });

            if (post.getCommentCount()>0) {
                // Exactly one uses the singular: 1 gives "1 comment", and 5 gives "5 comments".
                if (post.getCommentCount()==1) {
                    holder.txtReactCommentCount.setText(post.getCommentCount() + " comment");
                }
                else {
                    holder.txtReactCommentCount.setText(post.getCommentCount() + " comments");
                }
                holder.txtReactCommentCount.setVisibility(View.VISIBLE);
            }

            else {
                holder.txtReactCommentCount.setVisibility(View.GONE);
            }

            // A post without a reaction gets the saved default colour back; a post with one gets a
            // blue icon and blue text.
            if (!post.isUserReacted()) {
                holder.imgReactHighFive.setImageResource(R.drawable.high_five);
                holder.txtReactHighFive.setText("High five");
                holder.txtReactHighFive.setTextColor(txtReactHighFiveColorStateList);
            }


            else {
                holder.imgReactHighFive.setImageResource(R.drawable.high_five_blue);
                holder.txtReactHighFive.setText("High fived");
                holder.txtReactHighFive.setTextColor(getResources().getColor(R.color.google_blue));
            }


            // Toggles the high five reaction
            holder.llReactHighFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Undo lowers the count of the type the user had: type 1 lowers rCount1, and
                    // any other type lowers rCount2. Reaction 0 is then sent. The local change
                    // happens before the server answers and is kept whatever the reply says.
                    if (post.isUserReacted()) {

                        post.setUserReacted(false);
                        // Can be type 1 or 2
                        if(post.getUserReaction() == 1) {
                            post.setrCount1(post.getrCount1() - 1);
                        }
                        else {
                            post.setrCount2(post.getrCount2() - 1);
                        }

                        adapter.notifyDataSetChanged();
                        sendReactionToServer(post.getStoryId(), 0);

                    }


                    else {
                        // A new reaction is always of type 1: an rCount1 of 3 becomes 4, the row
                        // redraws as "High fived", and reaction 1 is sent.
                        post.setUserReaction(1);
                        post.setUserReacted(true);

                        post.setrCount1(post.getrCount1() + 1);
                        adapter.notifyDataSetChanged();
                        sendReactionToServer(post.getStoryId(), 1);

                    }
                }
            });

            // Listener for react share
            holder.llReactShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bitmap bitmap;
                    // Posts with a non-zero owner id are captured from the inner content only, the
                    // others from the whole content block. Either snapshot is watermarked before
                    // it is saved.
                    if (post.getUser().getUserId() != 0) {
                        bitmap = placeWaterMark(convertToBitmap(holder.llInnerContent));
                    } else {
                        bitmap = placeWaterMark(convertToBitmap(holder.llContent));
                    }

                    // If the PNG cannot be written, the path is empty and fn_share falls back to
                    // sharing text only.
                    String img_path = saveBitmap(bitmap, post.getStoryId()) ? getImgStoragePath(post.getStoryId()) : "";
                    String textContent = "See more at " + "http://feedapp.example/posts/" + post.getStoryId();
                    fn_share(img_path, textContent);
                }
            });

            // Comment click listener
            holder.llReactComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FeedFullActivity.class);
                    intent.putExtra("cur_story_json", post.getJsonString() );
                    intent.putExtra("parent_list_index", position);
                    startActivityForResult(intent, REQUEST_CODE_STORY_UPDATE);
                }
            });
            // Shows the creation time as wording relative to now, such as "5 minutes ago".
            holder.txtTime.setText(DateUtils.getRelativeTimeSpanString(post.getCreatedAtTimestamp()));

            String url = post.getPostImageUrl();
            // A JSON null read with getString comes back as the text "null", so that value, like
            // empty or missing, hides the image card.
            if (url != null && !(url.isEmpty()) && !(url.equalsIgnoreCase("null"))) {

                Picasso.with(getApplicationContext())
                        .load(url)
                        .placeholder(R.drawable.img_loader)
                        .into(holder.imgPost);

                holder.cardImgPost.setVisibility(View.VISIBLE);
            } else {
                holder.cardImgPost.setVisibility(View.GONE);
            }

            // Listener for userDp click
            holder.imgUserDp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Both the avatar and the name open the same reused dialog fragment, with
                    // fresh name and picture arguments each time.
                    Bundle bundle = new Bundle();
                    bundle.putString("name", post.getUser().getName());
                    bundle.putString("profile_pic_url", post.getUser().getProfilePicUrl());

                    profileDialogFragment.setArguments(bundle);

                    profileDialogFragment.show(fragmentManager, "Profile");
                }
            });


            // Listener for userName click
            holder.txtUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putString("name", post.getUser().getName());
                    bundle.putString("profile_pic_url", post.getUser().getProfilePicUrl());

                    profileDialogFragment.setArguments(bundle);

                    profileDialogFragment.show(fragmentManager, "Profile");
                }
            });


           holder.imgDelPost.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {

                   // Remove this posts from server
                   AlertDialog.Builder builder = new AlertDialog.Builder(GroupFeedActivity.this);
                   builder.setTitle("Delete this post");
                   builder.setMessage("Are you sure?");
                   // On Yes it uses the position bound to this row, asks the server to remove that
                   // story, and drops the row locally at once without waiting for the reply.
                   builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialogInterface, int i) {
                           // Remove post from server
                           removeFromServer(feedList.get(position).getStoryId());
                           // Remove post from local list
                           feedList.remove(position);
                           adapter.notifyDataSetChanged();
                       }
                   });
                   builder.setNegativeButton("No", null);
                   builder.show();

               }
           });

            // The delete icon shows only on the current user's own posts.
            if (userId == post.getUser().getUserId()) {
                // Current posts belongs to current user
                holder.imgDelPost.setVisibility(View.VISIBLE);
            }
            else {
                holder.imgDelPost.setVisibility(View.GONE);
            }


        }

        @Override
        public int getItemCount() {
            return feedList.size();
        }

    }


    /**
     * Sends a reaction value for a story: 0 clears it and 1 is a high five. The adapter has
     * already updated its counts, so only the 403 and 203 replies lead to any action.
     */
    private void sendReactionToServer(long storyId, int reaction) {

        String url = ServerConstants.BASE_API_URL + "/feed/story/react";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", storyId);
            jsonObject.put("reaction", reaction);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // the response is already constructed as a JSONObject!

                            Log.d("Jsonres-", response.toString());

                            try {

                                // Success needs no further work, because the local state already
                                // matches the request.
                                if (response.getInt("statusCode") == 200) {

                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(GroupFeedActivity.this, LoginActivity.class);
                                    Toast.makeText(GroupFeedActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);

                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(getApplicationContext(), "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();

                        }
                    });

            // add the request object to the queue to be executed
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

        } catch (JSONException j) {

            j.getStackTrace();
        }

    }


    /**
     * Default text colours of the high-five label. The first ViewHolder fills this field and
     * onBindViewHolder reads it; it stays null until a row exists.
     */
    ColorStateList txtReactHighFiveColorStateList;

    /**
     * JSON Api call for getting the group details  form server
     * @param groupId gorup Id
     */

    private void loadGroupFromServer(long groupId) {
        // Fetches the group's id, subject and picture and stores them as curGroup. It runs only
        // when the intent carried a group id.
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");

        String url = ServerConstants.BASE_API_URL + "/groups/"
                + "?group_id=" + groupId + "&user_id=" + userId + "&token=" + MyApplication.getInstance().getPrefManager().getFcmToken();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // the response is already constructed as a JSONObject!

                        Log.d("Jsonres-", response.toString());

                        try {

                            if (response.getInt("statusCode") == 200) {

                                // Code to  set data

                                JSONObject dataObject = response.getJSONObject("data");

                                long groupId = dataObject.getLong("id");
                                String subject = dataObject.getString("subject");
                                String groupImageUrl = dataObject.getString("profilePic");

                                // From here on the info button works and the title shows the
                                // subject.
                                curGroup = new Group(groupId, subject, groupImageUrl);

                                notifyGroup();

                            } else if (response.getInt("statusCode") == 403) {
                                Intent loginIntent = new Intent(GroupFeedActivity.this, LoginActivity.class);
                                Toast.makeText(GroupFeedActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);

                            } else if (response.getInt("statusCode") == 203) {
                                Toast.makeText(GroupFeedActivity.this, "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.d("Volley", "Notifs lo here");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();

                    }
                });

        // add the request object to the queue to be executed
        NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
    }



    /**
     * Notifies the GroupFeed data change
     */

    private void notifyGroup() {
        // Keeps groupSubject and the action-bar title in step with curGroup, using titleText that
        // onCreate set up.
        groupSubject = curGroup.getSubject();
        titleText.setText(curGroup.getSubject());
    }


    /**
     * JSON Api call for sending to server that current user has seen the stories
     */

    private void markAllStoriesSeen() {
        // Called after each successful feed page, so every scroll-load and every refresh posts
        // this again for the whole group.
        String url = ServerConstants.BASE_API_URL + "/groups/seenAll";

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("group_id", groupId);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // the response is already constructed as a JSONObject!

                            Log.d("Jsonres-", response.toString());

                            try {

                                // Success needs no action here.
                                if (response.getInt("statusCode") == 200) {

                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(GroupFeedActivity.this, LoginActivity.class);
                                    Toast.makeText(GroupFeedActivity.this, "Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);

                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(getApplicationContext(), "Some error occured, please try again later", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();

                        }
                    });

            // add the request object to the queue to be executed
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

        } catch (JSONException j) {

            j.getStackTrace();
        }

    }

    /**
     * OTHER UTILITY METHODS..
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        // Draws the view at its current layout into a new ARGB_8888 bitmap of the given size.
        // Anything outside width × height is cut off.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    /**
     * Writes the bitmap as PNG to the path from getImgStoragePath, replacing an earlier file for
     * the same id; the quality value 100 has no effect on lossless PNG. Returns true on success
     * and false if the file cannot be opened or written.
     */
    public boolean saveBitmap(Bitmap bitmap, long id) {
        File imagePath = new File(getImgStoragePath(id));
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Log.e("ImageSave", "Saveimage");
            return true;
        } catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
        return false;
    }

    public void fn_share(String path, String text) {

        // An empty path means the image was not saved, so only the text is shared.
        if (!path.isEmpty()) {
            File imageFileToShare = new File(path);

            Bitmap bitmap = BitmapFactory.decodeFile(imageFileToShare.getAbsolutePath());
            // A file Uri pointing at the saved PNG in external storage, which the receiving app
            // reads as the stream.
            Uri uri = Uri.fromFile(imageFileToShare);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, "Share with"));
        } else {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, "Share with"));
        }

    }

    public String getImgStoragePath(long id) {

        // One file per story id at the root of external storage, so story 42 becomes
        // <root>/42.png, and sharing it again overwrites that file.
        return Environment.getExternalStorageDirectory() + "/" + id + ".png";
    }
    /**
     * JSON api call for removing the story from server
     * @param storyId story id
     */

    public void removeFromServer(long storyId) {

        // Asks the server to delete a story. The row has already left the local list, so replies
        // only trigger the login screen or an error toast.
        String url = ServerConstants.BASE_API_URL + "/feed/story/remove";

        JSONObject jsonObject = new JSONObject();
        try {
            Log.d("Calling", url);
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", storyId);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // the response is already constructed as a JSONObject!

                            Log.d("Jsonres-", response.toString());



                            try {

                                if (response.getInt("statusCode") == 200) {

                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    Toast.makeText(getApplicationContext(), "Please login to continue", Toast.LENGTH_SHORT).show();
                                    startActivity(loginIntent);

                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(getApplicationContext(), "Some error occured, please try again later", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.d("Volley", "Notifs lo here");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getApplicationContext(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_SHORT).show();

                        }
                    });

            // add the request object to the queue to be executed
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);

        } catch (JSONException j) {

            j.getStackTrace();
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only full-story results are handled. parent_list_index is the row position passed when
        // that screen was opened, and -1 means there is nothing to apply.
        if(requestCode == REQUEST_CODE_STORY_UPDATE) {

            // Catches everything, including a missing result Intent when the screen closed without
            // one and an index no longer in the list.
            try {
                 int parentListIndex = data.getIntExtra("parent_list_index", -1);
                if (parentListIndex != -1) {

                    // is_remove drops the row; otherwise the row is replaced by a post built from
                    // the returned story JSON.
                    if(data.getBooleanExtra("is_remove",false) == true) {
                        feedList.remove(parentListIndex);

                        // Remove from feed list
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // Change current value of feed list
                        FeedPost feedPost = new FeedPost(data.getStringExtra("cur_story_json"));
                        feedList.set(parentListIndex, feedPost);
                        adapter.notifyDataSetChanged();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bitmap from the layout's drawing cache, which belongs to the view.
     * placeWaterMark copies it before drawing, except for short bitmaps that it returns unchanged.
     */
    protected Bitmap convertToBitmap(LinearLayout layout) {
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        Bitmap bitmap = layout.getDrawingCache();

        return bitmap;
    }

    public Bitmap placeWaterMark(Bitmap src) {

        int w = src.getWidth();
        int h = src.getHeight();

        // Bitmaps under 200 px tall are returned without a watermark.
        if (h < 200) {
            return src;
        }

        // Copies the source at the same size and pixel format, so the drawing-cache bitmap itself
        // is not drawn on.
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.black));
        // An alpha of 128 out of 255 makes the black text about half transparent.
        paint.setAlpha(128);
        paint.setTextSize(50);
        paint.setAntiAlias(true);
        paint.setUnderlineText(false);
        // The text baseline starts 250 px from the right edge and 50 px from the bottom, so on a
        // 1080 × 600 bitmap it is drawn at (830, 550).
        canvas.drawText("feedapp.example", w - 250, h - 50, paint);
        return result;
    }
}
