/*
 * Shows one feed post in full, with its author, text, optional image, reaction and comment counts,
 * and a list of comments, and lets the viewer high-five, comment on, share or delete it. onCreate
 * binds the views and then obtains the post in one of three ways: from a story id extra, from a
 * JSON "data" extra, or from a serialized post passed in by a parent list. Once curStory is set,
 * initialise fills the header and starts the comment request. Reactions and new comments change
 * the local model and the views first, and only then send a POST. When the activity was opened
 * from a parent list, leaving or deleting hands the updated post back as the activity result.
 */
package com.zentavan.sangharsha.zentavan;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.fragments.ProfileDialogFragment;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
import com.zentavan.sangharsha.zentavan.models.Comment;
import com.zentavan.sangharsha.zentavan.models.FeedPost;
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
 * Only the submit button and the delete icon are registered with this class as their listener, so
 * both go through the switch in onClick; every other view gets its own anonymous listener.
 */
public class FeedFullActivity extends AppCompatActivity implements View.OnClickListener{
    EditText inputComment;
    TextView txtPostContent;
    TextView txtTime;
    TextView txtReactHighFive;
    TextView txtReactHighFiveCount;
    TextView txtReactCommentCount;
    TextView txtPostUserName;
    Button btnSubmitComment;
    ImageView imgPostDp;
    ImageView imgPost;
    ImageView imgDelPost;
    /**
     * Holds the label's original colors, captured in bindElements before anything is recolored, so
     * that setReactions can put them back when a high five is withdrawn.
     */
    ColorStateList txtReactHighFiveColorStateList;
    CommentAdapter adapter;
    /**
     * Stays null until the post arrives, either from the server or from the intent. Every click
     * handler that reads it checks for null first.
     */
    FeedPost curStory;
    ScrollView scrollParent;
    /**
     * CommentAdapter reads this field directly rather than keeping its own copy. So when the
     * server load assigns a new list here, the adapter follows it after notifyDataSetChanged.
     */
    ArrayList<Comment> commentArrayList;
    long curStoryId;
    long curUserId;
    LinearLayout llReactHighFive;
    LinearLayout llReactShare;
    LinearLayout llReactComment;
    LinearLayout llReactHighFiveCount;
    LinearLayout llReactCommentCount;
    LinearLayout llUper;
    LinearLayout bottomLayout;
    NetworkImageView imgCommentor;
    ImageView imgReactHighFive;
    RecyclerView rvComments;
    CardView cardImgPost;
    LinearLayout llContent;
    LinearLayout llInnerContent;
    ProfileDialogFragment profileDialogFragment;
    FragmentManager fragmentManager;

    /**
     * Stays at -1 unless the post came in as a serialized extra. Only in that case do
     * onBackPressed and the delete dialog set a result for the caller.
     */
    int parentListIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_full);
        // Every findViewById lookup here needs the layout set on the line before, and initialise
        // and the listeners then depend on these fields being non-null.
        bindElements();
        // The same id is compared with the post author in initialise to decide whether the delete
        // icon shows, and removeFromServer sends it.
        curUserId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        // A missing extra reads as 0, which is also the value that sends control to the fallback
        // paths below.
        long storyId = getIntent().getLongExtra("story_id", 0);

        if (storyId == 0) {

            try {
                // The "data" extra is expected to hold JSON with a "payload" object that carries
                // story_id. If the extra is null, unparsable or lacks the key, this throws, and
                // control falls through to the serialized-post path.
                String gcmData = getIntent().getStringExtra("data");
                JSONObject gcmJson = new JSONObject(gcmData);
                JSONObject payload = gcmJson.getJSONObject("payload");
                curStoryId = payload.getLong("story_id");

                loadStoryFromServer();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // Second fallback: rebuild the post from the JSON string a parent list passed
                    // in. In this path the comments are still fetched from the server, but the
                    // post itself is not.
                    curStory = new FeedPost(getIntent().getStringExtra("cur_story_json"));
                    Log.d("cur_story_json", curStory.getUser().getName());
                    initialise();
                    // This runs only after initialise has succeeded, so a non-negative index
                    // always comes with a non-null curStory. onBackPressed relies on that.
                    parentListIndex = getIntent().getIntExtra("parent_list_index", -1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            curStoryId = storyId;
            loadStoryFromServer();
        }

        // These are created after the branch above, even though initialise may already have queued
        // loadCommentFromServer. Volley delivers the response on the main thread after onCreate
        // has returned, so the list and the adapter exist by the time it is used.
        commentArrayList = new ArrayList<Comment>();
        // With nested scrolling off, the comment list moves with the outer ScrollView instead of
        // scrolling on its own inside the post.
        rvComments.setNestedScrollingEnabled(false);
        rvComments.setHasFixedSize(true);
        adapter = new CommentAdapter(FeedFullActivity.this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        rvComments.setLayoutManager(mLayoutManager);
        rvComments.setItemAnimator(new DefaultItemAnimator());
        rvComments.setAdapter(adapter);


        setBasicListeners();

        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // One dialog fragment instance is shared by the avatar and name taps, and its arguments
        // are replaced before each show.
        profileDialogFragment = new ProfileDialogFragment();
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Needs curStory to be non-null and the views to be bound. It queues the comment request
     * first, so the network call starts before the image loads.
     */
    private void initialise() {
        loadCommentFromServer(curStory.getStoryId());
        getSupportActionBar().setTitle(curStory.getUser().getName() + "'s post");
        txtPostUserName.setText(curStory.getUser().getName());
        txtPostContent.setText(curStory.getContent());
        // Null or empty content hides the text view entirely, so no blank gap is left above the
        // image.
        if(curStory.getContent() != null && !curStory.getContent().isEmpty()) {
            txtPostContent.setText(curStory.getContent());
            txtPostContent.setVisibility(View.VISIBLE);
        } else {
            txtPostContent.setVisibility(View.GONE);
        }
        // DateUtils turns the millisecond timestamp into a phrase relative to now, for example "5
        // minutes ago".
        txtTime.setText(DateUtils.getRelativeTimeSpanString(curStory.getCreatedAtTimestamp()));
        setReactions();
        Picasso.with(getApplicationContext())
                .load(curStory.getUser().getProfilePicUrl())
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .into(imgPostDp);
        // The commenter avatar is the signed-in user's stored picture, not the post author's, and
        // it goes through Volley's image loader rather than Picasso.
        imgCommentor.setImageUrl(MyApplication.getInstance().getPrefManager().getString("cur_user_profile_pic"), NetworkRequestQueue.getInstance(getApplicationContext()).getImageLoader());
        imgCommentor.setDefaultImageResId(R.drawable.default_user);
        imgCommentor.setErrorImageResId(R.drawable.default_user);
        String url = curStory.getPostImageUrl();
        // org.json's getString returns the text "null" for a JSON null value. That text is
        // therefore treated the same as having no image, and the image card is hidden.
        if(url != null && !url.isEmpty() && !url.equalsIgnoreCase("null")) {
            Picasso.with(getApplicationContext())
                    .load(url)
                    .placeholder(R.drawable.img_loader)
                    .into(imgPost);
            cardImgPost.setVisibility(View.VISIBLE);
        } else {
            cardImgPost.setVisibility(View.GONE);
        }
        // The delete icon appears only when the signed-in id equals the author id, for example 17
        // == 17. Anyone else never sees it.
        if(curUserId == curStory.getUser().getUserId()) {
            imgDelPost.setVisibility(View.VISIBLE);
        } else {
            Log.d("cur user id - ", " - " + curUserId + "story - " + curStory.getUser().getUserId());
            imgDelPost.setVisibility(View.GONE);
        }
    }

    private void bindElements() {
        scrollParent = (ScrollView) findViewById(R.id.activity_feed_full);
        rvComments = (RecyclerView) findViewById(R.id.rv_comments);
        imgPostDp = (ImageView) findViewById(R.id.img_post_dp);
        txtPostUserName = (TextView) findViewById(R.id.txt_post_user_name);
        txtPostContent = (TextView) findViewById(R.id.txt_post_content);
        inputComment = (EditText) findViewById(R.id.input_post_comment);
        btnSubmitComment = (Button) findViewById(R.id.btn_submit_comment);
        txtTime = (TextView) findViewById(R.id.txt_post_time);
        llUper = (LinearLayout) findViewById(R.id.ll_upper);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomlayout);
        imgCommentor = (NetworkImageView) findViewById(R.id.img_commenter);
        imgPost = (ImageView) findViewById(R.id.img_post);
        llReactHighFive = (LinearLayout) findViewById(R.id.ll_react_high_five);
        llReactComment = (LinearLayout) findViewById(R.id.ll_react_comment);
        llReactShare = (LinearLayout) findViewById(R.id.ll_react_share);
        llReactHighFiveCount = (LinearLayout) findViewById(R.id.ll_react_high_five_count);
        llReactCommentCount = (LinearLayout) findViewById(R.id.ll_react_comment_count);
        imgReactHighFive = (ImageView) findViewById(R.id.img_react_high_five);
        txtReactHighFive = (TextView) findViewById(R.id.txt_react_high_five);
        txtReactHighFiveCount = (TextView) findViewById(R.id.txt_react_high_five_count);
        txtReactCommentCount = (TextView) findViewById(R.id.txt_react_comment_count);
        cardImgPost = (CardView) findViewById(R.id.card_img_post);
        imgDelPost = (ImageView) findViewById(R.id.img_del_post);
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        llInnerContent = (LinearLayout) findViewById(R.id.ll_inner_content);
        // This must run before setReactions changes the label color; otherwise the blue would be
        // captured as the "original" color.
        txtReactHighFiveColorStateList = txtReactHighFive.getTextColors();
    }

    private void setBasicListeners() {
        btnSubmitComment.setOnClickListener(this);
        llReactHighFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curStory == null) return; // the story has not come from the server yet
                // The counts are changed locally and redrawn before the request is sent, and they
                // are kept whatever the server answers. Example: with rCount1 at 3, a tap moves it
                // to 4 and marks the post reacted, and a second tap moves it back to 3.
                if(curStory.isUserReacted()){
                    curStory.setUserReacted(false); // local variable update
                    // Removing a reaction decrements the counter that matches the earlier reaction
                    // type: type 1 lowers rCount1, and any other type lowers rCount2. userReaction
                    // itself is left as it was.
                    if(curStory.getUserReaction() == 1){ //previously high fived
                        curStory.setrCount1(curStory.getrCount1() - 1);
                    } else {
                        curStory.setrCount2(curStory.getrCount2() - 1);
                    }
                    setReactions();
                    // Reaction code 0 tells the server to remove the user's reaction. The branch
                    // below sends 1 for a high five.
                    sendReactionToServer(curStory.getStoryId(), 0);

                } else { //was not reacted before, now reacting as high fived
                    curStory.setUserReaction(1);
                    curStory.setUserReacted(true);
                    curStory.setrCount1(curStory.getrCount1() + 1);
                    setReactions();
                    sendReactionToServer(curStory.getStoryId(), 1);
                }
            }
        });
        llReactShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curStory == null) return;
                Bitmap screenshotBitmap;
                Bitmap bitmap;
                // A post whose author id is 0 is captured from the outer content layout; every
                // other post is captured from the inner one.
                if(curStory.getUser().getUserId() != 0)
                      bitmap = convertToBitmap(llInnerContent);
                else
                      bitmap = convertToBitmap(llContent);

                // The bitmap is written under the story id. If saving fails, the path becomes
                // empty and fn_share falls back to sharing text only.
                screenshotBitmap = placeWaterMark(bitmap);
                String img_path = saveBitmap(screenshotBitmap,curStory.getStoryId()) ? getImgStoragePath(curStory.getStoryId()) : "";
                String textContent = "See more at http://fd.example/posts/" + curStory.getStoryId();
                fn_share(img_path,textContent);

            }
        });

        llReactComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the comment action only moves focus to the comment box; nothing is sent.
                inputComment.requestFocus();
            }
        });

        imgDelPost.setOnClickListener(this);

        imgPostDp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curStory == null) return;
                // The dialog receives only the author's name and picture URL, so it can be shown
                // without any further request.
                Bundle bundle = new Bundle();
                bundle.putString("name",curStory.getUser().getName());
                bundle.putString("profile_pic_url",curStory.getUser().getProfilePicUrl());
                profileDialogFragment.setArguments(bundle);
                profileDialogFragment.show(fragmentManager,"Profile");
            }
        });

        txtPostUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(curStory == null) return;
                Bundle bundle = new Bundle();
                bundle.putString("name",curStory.getUser().getName());
                bundle.putString("profile_pic_url",curStory.getUser().getProfilePicUrl());
                profileDialogFragment.setArguments(bundle);
                profileDialogFragment.show(fragmentManager,"Profile");
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit_comment:
                submitComment();
                break;
            case R.id.txt_react_comment:
                inputComment.requestFocus();
                break;
            case R.id.img_del_post:
                // Deletion first asks for confirmation; "No" has a null listener, so it just
                // closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(FeedFullActivity.this);
                builder.setTitle("Delete this post");
                builder.setMessage("Are you sure?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The remove request is only queued here. Because finish() follows
                        // straight away, its callbacks may run after the activity has closed.
                        removeFromServer(curStory.getStoryId());
                        // When opened from a parent list, is_remove=true tells the caller to drop
                        // the entry at parent_list_index rather than update it.
                        if(parentListIndex != -1) {
                            Intent data = new Intent();
                            data.putExtra("parent_list_index", parentListIndex);
                            data.putExtra("is_remove",true);
                            data.putExtra("cur_story_json", curStory.getJsonString());
                            // The constant from GroupFeedActivity is passed as the result code,
                            // not as a request code.
                            setResult(GroupFeedActivity.REQUEST_CODE_STORY_UPDATE, data);
                        }
                        finish();
                    }
                });
                builder.setNegativeButton("No", null);
                builder.show();
                break;
        }
    }

    /**
     * Redraws every reaction-related view from curStory, so any change to the model needs only
     * this single call to show up.
     */
    private void setReactions() {
        // The high-five count is shown only when rCount1 is above zero. rCount2 is never displayed
        // here.
        if(curStory.getrCount1() > 0) {
            txtReactHighFiveCount.setText(curStory.getHighFiveCountText());
            txtReactHighFiveCount.setVisibility(View.VISIBLE);
        } else {
            txtReactHighFiveCount.setVisibility(View.GONE);
        }
        if(curStory.getCommentCount() > 0) {
            // Singular or plural label: a count of 1 reads "1 comment", and a count of 4 reads "4
            // comments"; a count of 0 hides the label.
            if(curStory.getCommentCount() == 1) {
                txtReactCommentCount.setText(curStory.getCommentCount() + " comment");
            } else {
                txtReactCommentCount.setText(curStory.getCommentCount() + " comments");
            }
            txtReactCommentCount.setVisibility(View.VISIBLE);
        } else {
            txtReactCommentCount.setVisibility(View.GONE);
        }
        // The icon, the label text and the color switch together. The not-reacted branch restores
        // the original color list captured in bindElements.
        if(!curStory.isUserReacted()) {
            imgReactHighFive.setImageResource(R.drawable.high_five);
            txtReactHighFive.setText("High five");
            txtReactHighFive.setTextColor(txtReactHighFiveColorStateList);
        } else {
            imgReactHighFive.setImageResource(R.drawable.high_five_blue);
            txtReactHighFive.setText("High fived");
            txtReactHighFive.setTextColor(getResources().getColor(R.color.google_blue));
        }
    }

    /**
     * Fetches every comment on the story and replaces the whole list. The recycler stays hidden,
     * and bottomLayout stays visible, until a response or an error comes back.
     */
    private void loadCommentFromServer(long storyId) {
        final long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        JSONObject jsonObject = new JSONObject();
        rvComments.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        try{
            jsonObject.put("user_id",userId);
            jsonObject.put("story_id",storyId);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,ServerConstants.BASE_API_URL + "/feed/story/comments",jsonObject,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Jsonres-",response.toString());
                    bottomLayout.setVisibility(View.GONE);
                    try {
                        if(response.getInt("statusCode") == 200){
                            // A new list is assigned before parsing. If a comment lacks a field,
                            // the JSONException stops the loop: the partly filled list remains in
                            // the field, but notify is not called and the recycler stays hidden.
                            commentArrayList = new ArrayList<Comment>();
                            JSONObject jsonDataObject = response.getJSONObject("data");
                            JSONArray commentJSONArray = jsonDataObject.getJSONArray("comments");
                            for(int i = 0 ; i < commentJSONArray.length(); i ++ ) {
                                JSONObject commentObj = commentJSONArray.getJSONObject(i);
                                // Each comment carries its author's id, name and picture inline,
                                // so no separate user lookup is needed.
                                User user = new User(commentObj.getLong("user_id"),commentObj.getString("name"),commentObj.getString("profile_pic"));
                                Comment comment = new Comment(commentObj.getLong("id"),commentObj.getLong("story_id"), user, commentObj.getString("content"));
                                comment.setCreatedAtTimestamp(commentObj.getLong("created_at"));
                                commentArrayList.add(comment);
                            }
                            // Any comments submitted locally before this response are not in the
                            // new list, because it is built only from the server data.
                            adapter.notifyDataSetChanged();
                            rvComments.setVisibility(View.VISIBLE);

                        } else if(response.getInt("statusCode") == 403){
                            // A 403 status opens the login screen on top of this one; this
                            // activity itself stays open.
                            Log.d("Url denied :",ServerConstants.BASE_API_URL + "/feed/story/comments");
                            Intent loginIntent = new Intent(FeedFullActivity.this,LoginActivity.class);
                            Toast.makeText(FeedFullActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                            startActivity(loginIntent);
                        } else if(response.getInt("statusCode") == 203){
                            Toast.makeText(FeedFullActivity.this,"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.d("Volley","Notifs lo here");
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures at the transport level hide bottomLayout, but the comment list
                    // stays hidden.
                    bottomLayout.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();
                }
            });
            NetworkRequestQueue.getInstance(this).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget: the caller has already updated the model and the views, so a 200 response
     * needs no action.
     */
    private void sendReactionToServer(long storyId, int reaction) {
        String url = ServerConstants.BASE_API_URL + "/feed/story/react";
        JSONObject jsonObject = new JSONObject();
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", storyId);
            jsonObject.put("reaction", reaction);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,url,jsonObject,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Jsonres-",response.toString());
                    try {
                        if(response.getInt("statusCode") == 200){

                        } else if(response.getInt("statusCode") == 403){
                            Intent loginIntent = new Intent(FeedFullActivity.this,LoginActivity.class);
                            Toast.makeText(FeedFullActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                            startActivity(loginIntent);
                        } else if(response.getInt("statusCode") == 203){
                            Toast.makeText(getApplicationContext(),"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.d("Volley","Notifs lo here");
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();
                }
            });
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.getStackTrace();
        }
    }

    /**
     * Adds the comment to the list at once, with id 0 and the current time, then sends it; the
     * server id is filled in later by sendCommentToServer.
     */
    private void submitComment() {
        String commentText = inputComment.getText().toString();
        if(!commentText.isEmpty() && curStory != null) { //do not send empty comments, nor before the story has come
            Comment comment = new Comment(0, curStory.getStoryId(), MyApplication.getInstance().getPrefManager().getCurUser(), commentText);
            comment.setCreatedAtTimestamp(System.currentTimeMillis());
            commentArrayList.add(comment);
            adapter.notifyDataSetChanged();
            // Posting the scroll to the view's queue delays it until after the new row has been
            // laid out. The target is llUper's height minus 200; for example, 1500 gives a scroll
            // position of 1300.
            scrollParent.post(new Runnable() {
                @Override
                public void run() {
                    scrollParent.scrollTo(0, llUper.getHeight()-200);
                }
            });
            // The input is cleared before the request, and the text was already copied into
            // commentText, so a failed send does not bring it back.
            inputComment.setText(null);
            // The index is the position the comment was just appended at, so sendCommentToServer
            // receives that same object.
            sendCommentToServer(commentText, commentArrayList.size()-1);
        }
    }

    private void sendCommentToServer(String commentText, final int index) {
        final Comment comment = commentArrayList.get(index); // the list may be replaced when the comments load
        String url = ServerConstants.BASE_API_URL + "/feed/story/comments/add";
        JSONObject jsonObject = new JSONObject();
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        try {
            jsonObject.put("user_id", userId);
            // The story id comes from curStory at send time, not from the Comment object.
            jsonObject.put("story_id", curStory.getStoryId());
            jsonObject.put("content", commentText);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,url,jsonObject,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Jsonres-",response.toString());
                    try {
                        if(response.getInt("statusCode") == 200){
                            JSONObject jsonDataObj = response.getJSONObject("data");
                            // Only the server's comment_id changes on success; the content and
                            // timestamp set locally are kept.
                            comment.setCommentId(jsonDataObj.getLong("comment_id"));
                        } else if(response.getInt("statusCode") == 403){
                            Intent loginIntent = new Intent(FeedFullActivity.this,LoginActivity.class);
                            Toast.makeText(FeedFullActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                            startActivity(loginIntent);
                        } else if(response.getInt("statusCode") == 203){
                            Toast.makeText(getApplicationContext(),"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.d("Volley","Notifs lo here");
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();
                }
            });
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.getStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow goes through onBackPressed, so it returns the same result to
            // a parent list as the hardware back button does.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void loadStoryFromServer() {
        // The story id is sent twice, once in the query string and once in the JSON body.
        final String url = ServerConstants.BASE_API_URL + "/feed/story?story_id=" + curStoryId;
        JSONObject jsonObject = new JSONObject();
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", curStoryId);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,url,jsonObject,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Jsonres-",response.toString());
                    try {
                        if(response.getInt("statusCode") == 200){
                            JSONObject jsonDataObject = response.getJSONObject("data");
                            // Any missing field here other than "reaction" raises a JSONException,
                            // and nothing is shown.
                            FeedPost post = new FeedPost(jsonDataObject.getLong("id"),jsonDataObject.getString("text_content"), new User(jsonDataObject.getLong("user_id"),jsonDataObject.getString("name"), jsonDataObject.getString("profile_pic")), jsonDataObject.getLong("createdAt"));
                            post.setPostImageUrl(jsonDataObject.getString("post_img_url"));
                            post.setCommentCount(jsonDataObject.getLong("comment_count"));
                            // A missing "reaction" field counts as 0, meaning the user has not
                            // reacted.
                            try {
                                post.setUserReaction(jsonDataObject.getInt("reaction"));
                            } catch (JSONException e) {
                                post.setUserReaction(0);
                            }
                            // A reaction of 0 marks the post as not reacted; any other value marks
                            // it as reacted.
                            if(post.getUserReaction() != 0)
                                post.setUserReacted(true);
                            else
                                post.setUserReacted(false);
                            post.setrCount1(jsonDataObject.getLong("r_count1"));
                            post.setrCount2(jsonDataObject.getLong("r_count2"));
                            // curStory is assigned before initialise runs, because initialise and
                            // all the click handlers read the field.
                            curStory = post;
                            initialise();
                        } else if(response.getInt("statusCode") == 403){
                            Intent loginIntent = new Intent(FeedFullActivity.this,LoginActivity.class);
                            Toast.makeText(FeedFullActivity.this,"Please login to continue",Toast.LENGTH_LONG).show();
                            startActivity(loginIntent);
                        } else if(response.getInt("statusCode") == 203){
                            Toast.makeText(getApplicationContext(),"Some error occured, please try again later",Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.d("Volley","Notifs lo here");
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_LONG).show();
                }
            });
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.getStackTrace();
        }
    }

    private void notifyChanges() {
    }

    //draws a view into a bitmap of the given size
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        // The view is drawn at its current layout state onto a bitmap of exactly this size,
        // without scaling. ARGB_8888 takes 4 bytes per pixel, so 1080×1920 is about 8.3 MB.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }


    //saves the image to local storage
    public boolean saveBitmap(Bitmap bitmap,long im_id) {
        // The file name comes from the id alone, so sharing the same story twice overwrites the
        // earlier file.
        File imagePath = new File(getImgStoragePath(im_id));
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(imagePath);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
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
        // Reached only after a FileNotFoundException or an IOException; a false return makes the
        // share handler fall back to text only.
        return false;
    }

    public void fn_share(String path,String content) {
        // An empty path means no image was saved. In that case only the text is shared, and its
        // MIME type is text/plain.
        if(!path.isEmpty()) {
            File imagePath = new File(path);
            Bitmap b = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
            Uri uri = Uri.fromFile(imagePath);
            Intent share = new Intent(Intent.ACTION_SEND);
            // The image and the text go in the same SEND intent; whether the receiving app uses
            // both depends on that app.
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM,uri);
            share.putExtra(Intent.EXTRA_TEXT,content);
            startActivity(Intent.createChooser(share,"Share with"));

        } else {
            Intent sharetext = new Intent(Intent.ACTION_SEND);
            sharetext.setType("text/plain");
            sharetext.putExtra(Intent.EXTRA_TEXT,content);
            startActivity(Intent.createChooser(sharetext,"Share with"));
        }
    }

    public String getImgStoragePath(long im_id) {

        // For example, story 42 is stored as 42.png directly in the root of external storage.
        return Environment.getExternalStorageDirectory() + "/" + im_id + ".png";
    }

    public void removeFromServer(long id) {
        String url = ServerConstants.BASE_API_URL + "/feed/story/remove";
        JSONObject jsonObject = new JSONObject();
        try {
            Log.d("Calling", url);
            // The id sent is the one cached in onCreate, not one read again from preferences as in
            // the other requests.
            jsonObject.put("user_id", curUserId);
            jsonObject.put("story_id", id);
            jsonObject.put("token", MyApplication.getInstance().getPrefManager().getFcmToken());
            // These callbacks may run after the activity has finished, so every toast here uses
            // the application context.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,url,jsonObject,new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Jsonres-",response.toString());
                    try {
                        if(response.getInt("statusCode") == 200){

                        } else if(response.getInt("statusCode") == 403){
                            Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
                            Toast.makeText(getApplicationContext(),"Please login to continue",Toast.LENGTH_SHORT).show();
                            startActivity(loginIntent);
                        } else if(response.getInt("statusCode") == 203){
                            Toast.makeText(getApplicationContext(),"Some error occured, please try again later",Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.d("Volley","Notifs lo here");
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(),"Some error occurred, please check your internet connection or try again later ",Toast.LENGTH_SHORT).show();
                }
            });
            NetworkRequestQueue.getInstance(getApplicationContext()).addToRequestQueue(jsObjRequest);
        } catch (JSONException e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // curStory cannot be null here, because the index is set only after initialise has
        // succeeded. The result carries the post as JSON with its updated counts.
        if(parentListIndex != -1) {
            Intent data = new Intent();
            data.putExtra("parent_list_index", parentListIndex);
            data.putExtra("cur_story_json", curStory.getJsonString());
            setResult(GroupFeedActivity.REQUEST_CODE_STORY_UPDATE, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Returns the view's own drawing-cache bitmap, which the view still owns; the bitmap is
     * neither copied nor released here.
     */
    protected Bitmap convertToBitmap(LinearLayout linearLayout) {

        linearLayout.setDrawingCacheEnabled(true);
        linearLayout.buildDrawingCache();
        Bitmap bm = linearLayout.getDrawingCache();

        return  bm;
    }

    public Bitmap placeWaterMark(Bitmap scrBitmap) {
        int w = scrBitmap.getWidth();
        int h = scrBitmap.getHeight();
        // Bitmaps shorter than 200 px are returned unchanged, as the same object that was passed
        // in.
        if(h>=200) {
            Bitmap resultBitmap = Bitmap.createBitmap(w, h, scrBitmap.getConfig());
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(scrBitmap, 0, 0, null);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(android.R.color.black));
            // An alpha of 128 out of 255 makes the black text about half transparent.
            paint.setAlpha(128);
            paint.setTextSize(50);
            paint.setAntiAlias(true);
            paint.setUnderlineText(false);
            // The text baseline sits 250 px from the right edge and 50 px above the bottom. For
            // example, on a 1080×800 bitmap it is drawn at (830, 750).
            canvas.drawText("fd.example", (w - 250), (h - 50), paint);
            return resultBitmap;
        }
        else
            return scrBitmap;
    }
    /**
     * This is an inner, non-static class, so it reads the activity's commentArrayList field
     * directly. That is why a list reassigned by the server load is still picked up.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder>{

        private LayoutInflater inflater;
        private Activity activity;
        private int type;

        public CommentAdapter(Activity activity) {
            this.inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // Inflating with the parent but attach set to false gives the row its layout params,
            // while leaving the RecyclerView to add it.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_comment, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each avatar is loaded by Picasso, with default_user shown both while loading and
            // when the load fails.
            Comment comment = commentArrayList.get(position);
            Picasso.with(getApplicationContext())
                    .load(comment.getUser().getProfilePicUrl())
                    .placeholder(R.drawable.default_user)
                    .error(R.drawable.default_user)
                    .into(holder.imgUserDp);
            holder.txtUserName.setText(comment.getUser().getName());
            holder.txtContent.setText(comment.getContent());
            holder.txtTime.setText(DateUtils.getRelativeTimeSpanString(comment.getCreatedAtTimestamp()));
        }

        @Override
        public int getItemCount() {
            // The count comes straight from the current list, so it is correct after either a
            // reassignment or an append, as long as notifyDataSetChanged follows.
            return commentArrayList.size();
        }

        /**
         * Caches the four row views once per inflated row, so binding does not repeat the
         * findViewById lookups.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView txtUserName;
            TextView txtContent;
            TextView txtTime;
            ImageView imgUserDp;

            public ViewHolder(View v) {
                super(v);
                imgUserDp = (ImageView) v.findViewById(R.id.comment_user_dp);
                txtUserName = (TextView) v.findViewById(R.id.comment_user_name);
                txtContent = (TextView) v.findViewById(R.id.comment_content);
                txtTime = (TextView) v.findViewById(R.id.txt_time);
            }

        }

    }

}
