/*
 * Holds one feed story: its id, author, text, optional image URL, creation time, comment count,
 * two reaction tallies and the viewer's own reaction. Besides getters and setters, it builds
 * display strings from those counts. It converts to and from a JSON string, with the author nested
 * as a User JSON string.
 */
package com.zentavan.sangharsha.zentavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedPost {
    private long storyId;
    private User user;
    private String content;
    /**
     * getReactionText treats 1 as the first reaction and any other value as the second.
     */
    private int userReaction;
    private boolean userReacted = false;
    private long rCount1 = 0;//people who liked this
    private long rCount2 = 0;//people who don't give a fuck
    /**
     * An empty string rather than null marks a post with no image.
     */
    private String postImageUrl = "";
    private long createdAtTimestamp;
    private long commentCount = 0;

    /**
     * Counts start at 0, userReacted at false and the image URL at empty.
     */
    public FeedPost(long storyId, String content, User user, long createdAtTimestamp) {
        this.user = user;
        this.content = content;
        this.storyId = storyId;
        this.createdAtTimestamp = createdAtTimestamp;
    }

    /**
     * Keys are read in order; the first missing or mistyped key aborts, and later fields keep
     * their initial values. "user" holds a string that User(String) parses on its own.
     */
    public FeedPost(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            storyId = object.getLong("storyId");
            user = new User(object.getString("user"));
            content = object.getString("content");
            userReaction = object.getInt("userReaction");
            userReacted = object.getBoolean("userReacted");
            rCount1 = object.getLong("rCount1");
            rCount2 = object.getLong("rCount2");
            createdAtTimestamp = object.getLong("createdAtTimestamp");
            postImageUrl = object.getString("postImageUrl");
            commentCount = object.getLong("commentCount");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getContent() {
        return content;
    }

    public User getUser() {
        return user;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getStoryId() {
        return storyId;
    }

    public void setStoryId(long storyId) {
        this.storyId = storyId;
    }

    public boolean isUserReacted() {
        return userReacted;
    }

    public int getUserReaction() {
        return userReaction;
    }

    public void setUserReacted(boolean userReacted) {
        this.userReacted = userReacted;
    }

    public void setUserReaction(int userReaction) {
        this.userReaction = userReaction;
    }

    public long getrCount1() {
        return rCount1;
    }

    public long getrCount2() {
        return rCount2;
    }

    public void setrCount1(long rCount1) {
        this.rCount1 = rCount1;
    }

    public void setrCount2(long rCount2) {
        this.rCount2 = rCount2;
    }

    public long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    public String getPostImageUrl() {
        return postImageUrl;
    }

    public void setPostImageUrl(String postImageUrl) {
        this.postImageUrl = postImageUrl;
    }

    /**
     * Chooses text only from userReaction; it does not check userReacted.
     */
    public String getReactionText() {
        return userReaction == 1 ? "You like this." : "You don't give a fuck about this.";
    }

    /**
     * Builds one clause for each count that is at least 1; counts of zero or below give no clause.
     * For example, rCount1 = 3 and rCount2 = 0 give "3 People like this.".
     */
    public String getReactionCountText() {
        String likeText = "";
        if (rCount1 == 1) {
            likeText = "1 Person likes this";
        } else if (rCount1 > 1) {
            likeText = rCount1 + " People like this";
        }
        String soWhatText = "";
        if (rCount2 == 1) {
            soWhatText = "1 Person doesn't give a fuck";
        } else if (rCount2 > 1) {
            soWhatText = rCount2 + " People don't give a fuck";
        }

        // Checked in order: both clauses joined by a comma, then only the first, then only the
        // second, else the prompt to react.
        return (!likeText.isEmpty() && !soWhatText.isEmpty()) ? (likeText + ", " + soWhatText + ".") : !likeText.isEmpty() ? (likeText + ".") : !soWhatText.isEmpty() ? (soWhatText + ".") : "Be the first to react.";
    }

    /**
     * Uses only rCount1. When the viewer has reacted, they count as one of rCount1: 1 gives "You
     * high fived", 2 gives "You and 1 other high fived" and 5 gives "You and 4 others high fived".
     * Otherwise 3 gives "3 People high fived" and 0 gives an empty string.
     */
    public String getHighFiveCountText() {
        String highFiveText = "";
        if (isUserReacted()) {
            if (rCount1 == 0) {
                highFiveText = "";
            } else if (rCount1 == 1) {
                highFiveText = "You high fived";
            } else if (rCount1 == 2) {
                highFiveText = "You and " + (rCount1 - 1) + " other high fived";
            } else if (rCount1 > 2) {
                highFiveText = "You and " + (rCount1 - 1) + " others high fived";
            }
        } else {
            if (rCount1 == 1) {
                highFiveText = "1 Person high fived";
            } else if (rCount1 > 1) {
                highFiveText = rCount1 + " People high fived";
            }
        }
        return highFiveText;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public String getJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("storyId", storyId);
            // The author is stored as a nested JSON string, so user must be non-null or this
            // throws NullPointerException.
            object.put("user", user.getJsonString());
            object.put("content", content);
            object.put("userReaction", userReaction);
            object.put("userReacted", userReacted);
            object.put("rCount1", rCount1);
            object.put("rCount2", rCount2);
            object.put("createdAtTimestamp", createdAtTimestamp);
            object.put("postImageUrl", postImageUrl);
            object.put("commentCount", commentCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
