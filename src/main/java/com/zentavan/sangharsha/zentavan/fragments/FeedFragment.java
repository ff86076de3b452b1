/*
 * Shows a paged feed of stories fetched from the server as JSON, and lets the user react to, open,
 * share or delete each one. onCreateView sets up the list and sends the first page request.
 * Scrolling near the end, pull-to-refresh and the retry panel all go through loadFeedFromServer,
 * which appends parsed stories to feedList and moves offset forward. The inner adapter binds each
 * FeedPost to a row, and its click handlers change the shared feedList in place before posting
 * reactions or removals to the server. Edits made on the full-story screen come back through
 * onActivityResult, keyed by list index.
 */
package com.zentavan.sangharsha.zentavan.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import com.zentavan.sangharsha.zentavan.FeedFullActivity;
import com.zentavan.sangharsha.zentavan.FullScreenEditorActivity;
import com.zentavan.sangharsha.zentavan.GroupFeedActivity;
import com.zentavan.sangharsha.zentavan.LandingActivity;
import com.zentavan.sangharsha.zentavan.LoginActivity;
import com.zentavan.sangharsha.zentavan.R;
import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.constants.ServerConstants;
import com.zentavan.sangharsha.zentavan.helper.NetworkRequestQueue;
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

public class FeedFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{
    RecyclerView rvFeed;
    ImageButton btnAddPost;
    LinearLayout bottomLayout;
    RelativeLayout loadingPanel;
    RelativeLayout reloadingPanel;
    ProfileDialogFragment profileDialogFragment;
    StoryOtherOptionFragment storyOtherOptionFragment;
    RecyclerView.LayoutManager mLayoutManager;
    FeedAdapter adapter;
    /**
     * Shared by the fragment and the inner adapter, which reads this field on every bind and
     * count. Replacing the list on a refresh is therefore seen by the adapter once it is notified.
     */
    ArrayList<FeedPost> feedList;
    /**
     * True from the moment a page request is queued until its success or error callback runs. The
     * scroll listener checks it so that paging does not send duplicate requests.
     */
    boolean loadingFeed = false;
    /**
     * Stays true until the first page returns statusCode 200. While it is true, failures show the
     * retry panel, because no list is visible yet.
     */
    boolean firstTimeLoading = true;
    /**
     * Set only by onRefresh. It makes loadFeedFromServer restart from offset 0 and makes a
     * successful response replace the list instead of appending to it.
     */
    boolean isDragDownReload = false;
    /**
     * Start index for the next page request. It grows by pageSize after each non-empty page, so
     * after two full pages it is 20.
     */
    int offset = 0;
    int pageSize = 10;
    FragmentManager fragmentManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the default text colours of the high-five label. Each new ViewHolder writes it before
     * any binding tints the label, and it is used to undo the blue tint on recycled rows.
     */
    ColorStateList txtReactHighFiveColorStateList;
    /**
     * Cached once in onCreateView. It marks which rows belong to the current user and goes into
     * reaction and removal requests.
     */
    long userId;
    public FeedFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_main,container,false);

        // The list and adapter must exist before the RecyclerView is given the adapter and before
        // any response can arrive.
        feedList = new ArrayList<>();
        adapter = new FeedAdapter(getActivity());
        bindElements(rootView);
        userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        mLayoutManager = new LinearLayoutManager(getActivity());
        rvFeed.setLayoutManager(mLayoutManager);
        rvFeed.setItemAnimator(new DefaultItemAnimator());
        rvFeed.setAdapter(adapter);
        setBasicListeners();
        // The request is asynchronous, so its callbacks run after this method returns and after
        // fragmentManager below is assigned. The list stays hidden behind the loading panel until
        // a 200 response makes it visible.
        loadFeedFromServer();
        rvFeed.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        fragmentManager = getActivity().getSupportFragmentManager();
        return rootView;
    }

    private void bindElements(View rootView){
        rvFeed = (RecyclerView) rootView.findViewById(R.id.list_feed);
        btnAddPost = (ImageButton) rootView.findViewById(R.id.btn_add_post);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.bottomlayout);
        loadingPanel = (RelativeLayout) rootView.findViewById(R.id.loadingPanel);
        reloadingPanel = (RelativeLayout) rootView.findViewById(R.id.reloadingPanel);
        // A single dialog instance is created here and reused for every row's profile tap; only
        // its arguments change between uses.
        profileDialogFragment = new ProfileDialogFragment();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_feed);
        storyOtherOptionFragment = new StoryOtherOptionFragment();
    }
    private void setBasicListeners(){
        btnAddPost.setOnClickListener(this);
        reloadingPanel.setOnClickListener(this);
        rvFeed.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // pastVisibleItems holds the last visible position, not a count of passed items.
                // lastItem is the last fully visible position.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rvFeed.getLayoutManager();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findLastVisibleItemPosition();
                int lastItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                // Show the bottom loader only while a page is loading at the end of the list
                if(totalItemCount==lastItem+1 || lastItem==RecyclerView.NO_POSITION){
                    if(loadingFeed)
                        bottomLayout.setVisibility(View.VISIBLE);
                    else
                        bottomLayout.setVisibility(View.GONE);
                }
                else {
                    bottomLayout.setVisibility(View.GONE);
                }
                // Fires before the real end is reached because the child count is added to the
                // last visible position. Example: 10 items, 4 attached rows and last visible index
                // 6 gives 10 >= 10, so the next page loads. An empty list gives -1 + 0 < 0, so
                // nothing fires.
                if ( (pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    //Do pagination.. i.e. fetch new data
                    if(!loadingFeed){
                        loadFeedFromServer();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);

    }
    @Override
    public void onRefresh() {
        // The flag has to be set before the call, because loadFeedFromServer reads it to reset
        // offset and show the spinner.
        isDragDownReload = true;
        loadFeedFromServer();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.btn_add_post:
                sendToFullScreenEditor();
                break;
            // Retry keeps the current offset, so it repeats whichever page failed.
            case R.id.reloadingPanel:
                loadFeedFromServer();
                break;
            default:
                break;
        }
    }
    /**
     * Expects the new post to already be the last entry of feedList. On success, the returned
     * story_id is written into that entry.
     */
    private void submitPost(){
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        adapter.notifyDataSetChanged();
        // The index is fixed before the request is sent, so the response updates the item that was
        // last at posting time even if more pages are appended meanwhile.
        final int pos = feedList.size()-1;
        rvFeed.smoothScrollToPosition(feedList.size()-1);
        String url = ServerConstants.BASE_API_URL + "/feed/add";
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("user_id",userId);
            jsonObject.put("token",MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(getActivity() == null) return; // the screen was left before the answer came
                            Log.d("Jsonres-",response.toString());
                            try{

                                // statusCode is read from the JSON body, not the HTTP status. 403
                                // sends the user to login, 203 shows a toast, and any other code
                                // is ignored.
                                if(response.getInt("statusCode") == 200){

                                    JSONObject storyObject = response.getJSONObject("data");
                                    feedList.get(pos).setStoryId(storyObject.getLong("story_id"));
                                    adapter.notifyDataSetChanged();

                                }
                                else if(response.getInt("statusCode") == 403){
                                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                    Toast.makeText(getActivity(),"Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);
                                }
                                else if(response.getInt("statusCode") == 203){
                                    Toast.makeText(getActivity(),"Some error occured, please try again later", Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (JSONException jse){
                                Log.d("Volley","Notifs lo here");
                                jse.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity() == null) return;
                            Toast.makeText(getActivity(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                        }
                    });
            NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        }
        catch (JSONException jse){
            jse.getStackTrace();
        }
    }
    private void loadFeedFromServer(){
        // A drag refresh resets offset before the URL is built, so the first page is fetched
        // again.
        if(isDragDownReload){
            swipeRefreshLayout.setRefreshing(true);
            offset = 0;
        }
        long userId = MyApplication.getInstance().getPrefManager().getLong("cur_user_id");
        // Example: offset 20 with pageSize 10 asks the server for stories 20 to 29 via
        // "&offset=20&page_size=10". userId is read fresh from preferences here rather than taken
        // from the field.
        final String url = ServerConstants.BASE_API_URL + "/feed/all?user_id="+userId+"&token="+MyApplication.getInstance().getPrefManager().getFcmToken()+"&offset="+offset+"&page_size="+pageSize;
        // Raised before the request is queued. Both the success and error callbacks clear it,
        // which re-enables scroll paging.
        loadingFeed = true;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(getActivity() == null) return;
                        loadingPanel.setVisibility(View.GONE);
                        loadingFeed = false;
                        Log.d("Jsonres-",response.toString());
                        try{

                            if(response.getInt("statusCode") == 200){
                                // On a refresh, the old list is dropped only after a 200. A failed
                                // refresh leaves the current items on screen.
                                if(isDragDownReload)
                                    feedList = new ArrayList<>();
                                JSONObject data = response.getJSONObject("data");
                                JSONArray storyObjects = data.getJSONArray("stories");
                                for (int i = 0;i<storyObjects.length();i++){
                                    JSONObject storyObject = storyObjects.getJSONObject(i);
                                    // Every key used here except "reaction" is required. A missing
                                    // one throws into the outer catch and ends parsing of this
                                    // page. In that case offset does not advance and the adapter
                                    // is not notified here.
                                    FeedPost feedPost = new FeedPost(storyObject.getLong("id"),storyObject.getString("text_content"),new User(storyObject.getLong("user_id"),storyObject.getString("name"),storyObject.getString("profile_pic")),storyObject.getLong("createdAt"));
                                    feedPost.setPostImageUrl(storyObject.getString("post_img_url"));
                                    feedPost.setCommentCount(storyObject.getLong("comment_count"));
                                    // "reaction" is optional; when it is absent the post is stored
                                    // with reaction 0, which the next lines treat as not reacted.
                                    try {
                                        feedPost.setUserReaction(storyObject.getInt("reaction"));
                                    } catch (JSONException jexr) {
                                        feedPost.setUserReaction(0);
                                    }
                                    if(feedPost.getUserReaction()!=0)
                                        feedPost.setUserReacted(true);
                                    else
                                        feedPost.setUserReacted(false);
                                    // The click handler below adds to rCount1 for reaction 1 and
                                    // takes from rCount2 for any other stored reaction.
                                    feedPost.setrCount1(storyObject.getLong("r_count1"));
                                    feedPost.setrCount2(storyObject.getLong("r_count2"));
                                    feedList.add(feedPost);
                                }
                                // An empty page leaves offset unchanged. At the end of the feed,
                                // further scrolls therefore ask for the same offset again, for
                                // example 30.
                                if(storyObjects.length() != 0){
                                    offset += pageSize;
                                }
                                adapter.notifyDataSetChanged();
                                reloadingPanel.setVisibility(View.GONE);
                                rvFeed.setVisibility(View.VISIBLE);
                                // After the first successful page, later failures only show
                                // toasts, and the existing list stays visible.
                                firstTimeLoading = false;
                            }
                            else if(response.getInt("statusCode") == 403){
                                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                Toast.makeText(getActivity(),"Please login to continue", Toast.LENGTH_LONG).show();
                                startActivity(loginIntent);
                            }
                            else if(response.getInt("statusCode") == 203){
                                // On the first load, the retry panel is the only way back, because
                                // the list was never shown.
                                if(firstTimeLoading)
                                    reloadingPanel.setVisibility(View.VISIBLE);
                                Toast.makeText(getActivity(),"Some error occured, please try again later", Toast.LENGTH_LONG).show();
                            }
                            else{
                                if(firstTimeLoading)
                                    reloadingPanel.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException jse){
                            Log.d("Volley","Notifs lo here");
                            jse.printStackTrace();
                        }
                        // This sits outside the try block, so the spinner stops and the flag
                        // clears even when parsing fails. It has to run after the isDragDownReload
                        // check above.
                        if(isDragDownReload){
                            swipeRefreshLayout.setRefreshing(false);
                            isDragDownReload = false;
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(getActivity() == null) return;
                        // Gives the same panel, flag and spinner cleanup as the success path, but
                        // leaves feedList unchanged.
                        loadingPanel.setVisibility(View.GONE);
                        if(firstTimeLoading)
                            reloadingPanel.setVisibility(View.VISIBLE);
                        loadingFeed = false;
                        if(isDragDownReload){
                            swipeRefreshLayout.setRefreshing(false);
                            isDragDownReload = false;
                        }
                        Toast.makeText(getActivity(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_LONG).show();
                    }
                });
        NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
    }
    private void sendToFullScreenEditor(){
        Intent fsEditorIntent = new Intent(getActivity(), FullScreenEditorActivity.class);
        startActivity(fsEditorIntent);
    }
    /**
     * Sends reaction 1 for a high five and 0 to withdraw it. The caller has already changed the
     * local counts, and no outcome here changes them back.
     */
    private void sendReactionToServer(final long postId, final int reaction) {
        String url = ServerConstants.BASE_API_URL + "/feed/story/react";
        JSONObject jsonObject = new JSONObject();
        try {
            Log.d("Calling", url);
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", postId);
            jsonObject.put("reaction", reaction);
            jsonObject.put("token",MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(getActivity() == null) return;
                            Log.d("Jsonres-", response.toString());
                            try {

                                // A 200 needs no further work because the row already shows the
                                // new state.
                                if (response.getInt("statusCode") == 200) {


                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                    Toast.makeText(getActivity(),"Please login to continue", Toast.LENGTH_LONG).show();
                                    startActivity(loginIntent);
                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(getActivity(),"Some error occured, please try again later", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException jse) {
                                Log.d("Volley", "Notifs lo here");
                                jse.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity() == null) return;
                            Toast.makeText(getActivity(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_SHORT).show();
                        }
                    });
            NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        } catch (JSONException jse) {
            jse.getStackTrace();
        }
    }
    /**
     * Draws the view into a new ARGB bitmap of the given size. Anything outside width by height is
     * clipped, so the view should already be laid out.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }
    /**
     * Writes the bitmap as a PNG named after the id, so sharing the same story twice overwrites
     * the earlier file. Returns false on any file error, and the caller then shares text only.
     */
    public boolean saveBitmap(Bitmap bitmap,long id) {
        File imagePath = new File(getImgStoragePath(id));
        try {
            FileOutputStream fos = new FileOutputStream(imagePath);
            // PNG is lossless, so Android ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            Log.e("ImageSave", "Saveimage");
            return true;
        }
        catch (FileNotFoundException e) {
            Log.e("GREC", e.getMessage(), e);
        }
        catch (IOException e) {
            Log.e("GREC", e.getMessage(), e);
        }
        return false;
    }

    /**
     * A non-empty path shares the image file together with the text. An empty path, which is what
     * a failed save produces, falls back to a plain text share.
     */
    public void fn_share(String path, String textContent) {
        if(!path.isEmpty()){
            File file = new File(path);

            BitmapFactory.decodeFile(file.getAbsolutePath());

            Uri uri = Uri.fromFile(file);

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The wildcard image type lets any image-capable app appear in the chooser, and
            // EXTRA_TEXT carries the link text alongside the image.
            intent.setType("image/*");
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT,textContent);
            startActivity(Intent.createChooser(intent, "Share with"));

        }
        else{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT,textContent);
            startActivity(Intent.createChooser(intent, "Share with"));
        }
    }

    /**
     * Example: id 42 gives "<external storage root>/42.png".
     */
    public String getImgStoragePath(long id) {

        String path =Environment.getExternalStorageDirectory()+"/"+id+".png";

        return  path;
    }
    /**
     * The caller removes the row locally before this request finishes. A failure only produces a
     * toast; the row is not restored.
     */
    public void removeFromServer(final long storyId) {
        final String url = ServerConstants.BASE_API_URL + "/feed/story/remove";
        JSONObject jsonObject = new JSONObject();
        try {
            Log.d("Calling", url);
            jsonObject.put("user_id", userId);
            jsonObject.put("story_id", storyId);
            jsonObject.put("token",MyApplication.getInstance().getPrefManager().getFcmToken());
            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(getActivity() == null) return;
                            Log.d("Jsonres-", response.toString());
                            try {

                                if (response.getInt("statusCode") == 200) {


                                } else if (response.getInt("statusCode") == 403) {
                                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                                    Toast.makeText(getActivity(),"Please login to continue", Toast.LENGTH_SHORT).show();
                                    startActivity(loginIntent);
                                } else if (response.getInt("statusCode") == 203) {
                                    Toast.makeText(getActivity(),"Some error occured, please try again later", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException jse) {
                                Log.d("Volley", "Notifs lo here");
                                jse.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity() == null) return;
                            Toast.makeText(getActivity(), "Some error occurred, please check your internet connection or try again later ", Toast.LENGTH_SHORT).show();
                        }
                    });
            NetworkRequestQueue.getInstance(getActivity()).addToRequestQueue(jsObjRequest);
        } catch (JSONException jse) {
            jse.getStackTrace();
        }
    }
    /**
     * An inner, non-static class, so it reads the fragment's feedList, userId and listeners
     * directly.
     */
    public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
        private LayoutInflater inflater;
        private Activity activity;
        private int type;

        public FeedAdapter(Activity activity){
            inflater = activity.getWindow().getLayoutInflater();
            this.activity = activity;
        }

        /**
         * Looks up every row view once, so binding does not repeat findViewById.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            ImageView imgUserDp,imgPost;
            TextView txtUserName,txtContent,txtTime,txtOtherOptions,txtReactHighFive,txtReactHighFiveCount,txtReactCommentCount;
            CardView cardImgPost,cvNav;
            LinearLayout llProfile,llParentInner,llContent,llInnerContent;
            ImageView imgDelPost;

            LinearLayout llReactHighFive,llReactComment,llReactShare,llReactHighFiveCount,llReactCommentCount;
            ImageView imgReactHighFive;
            public ViewHolder(View v) {
                super(v);
                imgUserDp = (ImageView) v.findViewById(R.id.img_post_dp);
                txtUserName = (TextView) v.findViewById(R.id.txt_post_user_name);
                txtContent = (TextView) v.findViewById(R.id.txt_post_content);
                llParentInner = (LinearLayout) v.findViewById(R.id.ll_parent_inner);
                txtTime = (TextView) v.findViewById(R.id.txt_post_time);
                imgPost = (ImageView) v.findViewById(R.id.img_post);

                llReactHighFive = (LinearLayout) v.findViewById(R.id.ll_react_high_five);
                llReactComment = (LinearLayout) v.findViewById(R.id.ll_react_comment);
                llReactShare = (LinearLayout) v.findViewById(R.id.ll_react_share);

                llReactHighFiveCount = (LinearLayout) v.findViewById(R.id.ll_react_high_five_count);
                llReactCommentCount = (LinearLayout) v.findViewById(R.id.ll_react_comment_count);

                imgReactHighFive = (ImageView) v.findViewById(R.id.img_react_high_five);
                txtReactHighFive = (TextView) v.findViewById(R.id.txt_react_high_five);
                txtReactHighFiveCount = (TextView) v.findViewById(R.id.txt_react_high_five_count);

                txtReactCommentCount = (TextView) v.findViewById(R.id.txt_react_comment_count);

                cardImgPost = (CardView) v.findViewById(R.id.card_img_post);
                llProfile = (LinearLayout) v.findViewById(R.id.ll_profile);

                imgDelPost = (ImageView) v.findViewById(R.id.img_del_post);

                llContent = (LinearLayout) v.findViewById(R.id.ll_content);
                cvNav = (CardView) v.findViewById(R.id.cv_landing_nav);
                llInnerContent = (LinearLayout) v.findViewById(R.id.ll_inner_content);
                // Read straight after inflation, before any binding, so it captures the layout's
                // default colours.
                txtReactHighFiveColorStateList = txtReactHighFive.getTextColors();
            }
        }
        @Override
        public FeedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_feed, parent, false);
            return new FeedAdapter.ViewHolder(v);

        }

        @Override
        public void onBindViewHolder(final FeedAdapter.ViewHolder holder, final int position) {
            // Rows are recycled, so every visibility and text below is set in both branches.
            // Otherwise a row would keep the previous post's image, counts or tint.
            final FeedPost post = feedList.get(position);
            // Picasso shows the default avatar while loading and also when the load fails.
            Picasso.with(getActivity()).load(post.getUser().getProfilePicUrl()).placeholder(R.drawable.default_user).error(R.drawable.default_user).into(holder.imgUserDp);
            holder.txtUserName.setText(post.getUser().getName());
            if(post.getContent() != null && !post.getContent().isEmpty()){
                holder.txtContent.setText(post.getContent());
                holder.txtContent.setVisibility(View.VISIBLE);
            }
            else{
                holder.txtContent.setVisibility(View.GONE);
            }
            // The count line is hidden when rCount1 is 0, so a post with no high fives shows no
            // number.
            if(post.getrCount1()>0){
                holder.txtReactHighFiveCount.setText(post.getHighFiveCountText());
                holder.txtReactHighFiveCount.setVisibility(View.VISIBLE);
            }
            else{
                holder.txtReactHighFiveCount.setVisibility(View.GONE);
            }
            // Sends the story JSON and the bind-time position. onActivityResult uses that index to
            // replace or remove the entry. notifyDataSetChanged rebinds every row, which keeps the
            // captured positions current after list changes.
            holder.llParentInner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FeedFullActivity.class);
                    intent.putExtra("cur_story_json",post.getJsonString());
                    intent.putExtra("parent_list_index",position);
                    startActivityForResult(intent, GroupFeedActivity.REQUEST_CODE_STORY_UPDATE);
                }
            });
            // Example: a count of 1 shows "1 comment" and a count of 5 shows "5 comments".
            if(post.getCommentCount()>0){
                if(post.getCommentCount()==1){
                    holder.txtReactCommentCount.setText(post.getCommentCount()+" comment");
                }
                else{
                    holder.txtReactCommentCount.setText(post.getCommentCount()+" comments");
                }
                holder.txtReactCommentCount.setVisibility(View.VISIBLE);
            }
            else {
                holder.txtReactCommentCount.setVisibility(View.GONE);
            }
            if(post.isUserReacted()){
                holder.imgReactHighFive.setImageResource(R.drawable.high_five_blue);
                holder.txtReactHighFive.setText("High fived");
                holder.txtReactHighFive.setTextColor(getResources().getColor(R.color.google_blue));
            }
            else{
                holder.imgReactHighFive.setImageResource(R.drawable.high_five);
                holder.txtReactHighFive.setText("High five");
                // Restores the captured default colours, because a recycled row may still be blue.
                holder.txtReactHighFive.setTextColor(txtReactHighFiveColorStateList);
            }
            holder.llReactHighFive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the reaction and updates counts locally first. Example: rCount1 4
                    // and not reacted, a tap gives 5 and "High fived", and a second tap returns it
                    // to 4. Un-reacting takes one from rCount2 when the stored reaction is
                    // anything other than 1.
                    if(post.isUserReacted()){
                        post.setUserReacted(false);
                        if(post.getUserReaction()==1){
                            post.setrCount1(post.getrCount1()-1);
                        }
                        else{
                            post.setrCount2(post.getrCount2()-1);
                        }
                        // Rebinds all rows, so the label, icon and count reflect the toggle at
                        // once.
                        adapter.notifyDataSetChanged();
                        sendReactionToServer(post.getStoryId(),0);
                    }
                    else{
                        post.setUserReaction(1);
                        post.setUserReacted(true);
                        post.setrCount1(post.getrCount1()+1);
                        adapter.notifyDataSetChanged();
                        sendReactionToServer(post.getStoryId(),1);
                    }
                }
            });
            holder.llReactShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap bitmap;
                    // Posts whose author id is non-zero capture only the inner content block;
                    // others capture the whole content block. In both cases the landing header is
                    // added on top.
                    if(post.getUser().getUserId()!=0)
                        bitmap = convertToBitmap(holder.llInnerContent);
                    else
                        bitmap = convertToBitmap(holder.llContent);
                    // A failed save yields an empty path, which makes fn_share send text only.
                    String img_path = saveBitmap(bitmap,post.getStoryId()) ? getImgStoragePath(post.getStoryId()) : "";
                    String textContent = "See more at http://feedsite.example/posts/"+post.getStoryId();
                    fn_share(img_path,textContent);
                }
            });
            holder.llReactComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),FeedFullActivity.class);
                    intent.putExtra("cur_story_json",post.getJsonString());
                    intent.putExtra("parent_list_index",position);
                    startActivityForResult(intent,GroupFeedActivity.REQUEST_CODE_STORY_UPDATE);
                }
            });
            // DateUtils reads createdAt as milliseconds since the epoch and gives text such as "5
            // minutes ago".
            holder.txtTime.setText(DateUtils.getRelativeTimeSpanString(post.getCreatedAtTimestamp()));
            String url = post.getPostImageUrl();
            // org.json getString turns a JSON null into the text "null", so that string is also
            // treated as no image.
            if(url!=null && !url.isEmpty() && !url.equalsIgnoreCase("null")){
                Picasso.with(getActivity()).load(url).placeholder(R.drawable.img_loader).into(holder.imgPost);
                holder.cardImgPost.setVisibility(View.VISIBLE);
            }
            else{
                holder.cardImgPost.setVisibility(View.GONE);
            }
            holder.imgUserDp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name",post.getUser().getName());
                    bundle.putString("profile_pic_url",post.getUser().getProfilePicUrl());
                    // The arguments of the shared dialog are replaced on every tap so it shows
                    // this row's user.
                    profileDialogFragment.setArguments(bundle);
                    profileDialogFragment.show(fragmentManager, "Profile");
                }
            });
            holder.txtUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("name",post.getUser().getName());
                    bundle.putString("profile_pic_url",post.getUser().getProfilePicUrl());
                    profileDialogFragment.setArguments(bundle);
                    profileDialogFragment.show(fragmentManager, "Profile");
                }
            });
            holder.imgDelPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// Set the alert dialog title
                    builder.setTitle("Delete this post");

// Display a message on alert dialog
                    builder.setMessage("Are you sure?");

// Set a positive button and its click listener on alert dialog
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The story id is read before the entry is removed, because removing
                            // shifts every later item down one index.
                            removeFromServer(feedList.get(position).getStoryId());
                            feedList.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    builder.setNegativeButton("No", null);

                    builder.show();

                }
            });
            // The delete icon appears only on the current user's own posts.
            if(userId==post.getUser().getUserId())
                holder.imgDelPost.setVisibility(View.VISIBLE);
            else
                holder.imgDelPost.setVisibility(View.GONE);

        }



        @Override
        public int getItemCount() {
            return feedList.size();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, and both remove and update are driven only by the returned
        // extras.
        if(requestCode == GroupFeedActivity.REQUEST_CODE_STORY_UPDATE){
            try{
                // A null data intent, as on a cancelled result, throws inside the try block and is
                // swallowed by the catch. A missing index gives -1, which is skipped.
                int parentListIndex = data.getIntExtra("parent_list_index",-1);
                if(parentListIndex!=-1){
                    if(data.getBooleanExtra("is_remove",false)){
                        feedList.remove(parentListIndex);
                        adapter.notifyDataSetChanged();
                    }else{
                        // Rebuilds the post from the JSON the full-story screen returns, so any
                        // reactions or comments changed there show in this list.
                        FeedPost feedPost = new FeedPost(data.getStringExtra("cur_story_json"));
                        feedList.set(parentListIndex,feedPost);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    private Bitmap getBitmapOfWebView(WebView webView){
        Picture picture = webView.capturePicture();
        // RGB_565 has no alpha channel, so the canvas is filled white first to give transparent
        // areas a defined background.
        Bitmap bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        picture.draw(canvas);
        return bitmap;
    }
    private void shareResultAsImage(WebView webView){
        Bitmap bitmap = getBitmapOfWebView(webView);
        // Stores the image through MediaStore and shares the returned content URI string, sending
        // it straight to ACTION_SEND without a chooser.
        String pathofBmp=MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),bitmap,"data", null);
        Uri bmpUri= Uri.parse(pathofBmp);
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        startActivity(shareIntent);
    }
    /**
     * Stacks the host LandingActivity's header snapshot above the layout's drawing cache. The host
     * must be a LandingActivity or the cast fails. Example: header 1080x200 and content 1080x600
     * give a 1080x800 bitmap with the content starting at y=200.
     */
    protected Bitmap convertToBitmap(LinearLayout layout)
    {
        layout.setDrawingCacheEnabled(true);
        layout.buildDrawingCache();
        Bitmap header = ((LandingActivity)getActivity()).getHeaderSnap();
        Bitmap content = layout.getDrawingCache();
        // The width comes from the content alone, so a wider header is clipped at the right edge.
        int width = content.getWidth();
        int height = content.getHeight() + header.getHeight();
        Bitmap combo =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas comboCanvas = new Canvas(combo);
        comboCanvas.drawBitmap(header, 0f, 0f, null);
        comboCanvas.drawBitmap(content, 0f, header.getHeight() , null);
        return combo;
    }
    /**
     * Copies src into a new bitmap of the same size and config, then draws half-transparent black
     * text near the bottom-right corner.
     */
    public Bitmap placeWaterMark(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(getActivity().getResources().getColor(android.R.color.black));
        // Alpha 128 out of 255 gives about 50% opacity.
        paint.setAlpha(128);
        paint.setTextSize(50);
        paint.setAntiAlias(true);
        paint.setUnderlineText(false);
        // The text baseline sits 250 px from the right edge and 100 px from the bottom. On a
        // bitmap narrower than 250 px, the text starts off the left edge.
        canvas.drawText("feedsite.example", w - 250, h - 100, paint);

        return result;
    }

}
