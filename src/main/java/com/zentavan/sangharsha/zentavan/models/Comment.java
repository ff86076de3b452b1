/*
 * Mutable holder for one comment: its id, the id of its story, the author as a User, the text and
 * a creation time.
 */
package com.zentavan.sangharsha.zentavan.models;

public class Comment {

    private long commentId, storyId;
    private User user;
    private String content;
    /**
     * No constructor sets it, so it stays 0 until setCreatedAtTimestamp is called.
     */
    private long createdAtTimestamp;

    public Comment(long commentId, long storyId, User user, String content) {
        this.commentId = commentId;
        this.storyId = storyId;
        this.user = user;
        this.content = content;
    }

    public long getCommentId() {
        return commentId;
    }

    public long getStoryId() {
        return storyId;
    }

    public String getContent() {
        return content;
    }

    public User getUser() {
        return user;
    }

    public void setCommentId(long commentId) {
        this.commentId = commentId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStoryId(long storyId) {
        this.storyId = storyId;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCreatedAtTimestamp(long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    public long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }
}
