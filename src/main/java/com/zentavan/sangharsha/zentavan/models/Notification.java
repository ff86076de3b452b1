/*
 * Holds one notification: id, numeric type, text and read flag, plus elapsed-time text, link
 * value, JSON payload and picture. Each constructor fills a different subset, and fields it skips
 * stay null, false or 0.
 */
package com.zentavan.sangharsha.zentavan.models;

public class Notification {
    long notifId;
    int notifType;
    String notifText;
    String timeElapsed;
    boolean isRead;
    String linkOffset;
    String notifJsonData;
    String notifPic;
    /**
     * No constructor sets it, so it stays 0 until setCreatedAtTimestamp is called.
     */
    private long createdAtTimestamp;

    /**
     * Leaves notifPic null.
     */
    public Notification(long notifId, int notifType, String notifText,String timeElapsed, boolean isRead, String linkOffset, String notifJsonData) {
        this.notifId = notifId;
        this.notifType = notifType;
        this.notifText = notifText;
        this.timeElapsed = timeElapsed;
        this.isRead = isRead;
        this.linkOffset = linkOffset;
        this.notifJsonData = notifJsonData;
    }

    /**
     * All fields keep their defaults. Outside this package only isRead, linkOffset and
     * createdAtTimestamp can be set afterwards.
     */
    public Notification() {

    }

    /**
     * Leaves timeElapsed, linkOffset and notifJsonData null.
     */
    public Notification(long notifId, int notifType, String notifText, boolean isRead, String notifPic) {
        this.notifId = notifId;
        this.notifType = notifType;
        this.notifText = notifText;
        this.isRead = isRead;
        this.notifPic = notifPic;
    }

    public long getNotifId() {
        return notifId;
    }

    public int getNotifType() {
        return notifType;
    }

    public String getNotifText() {
        return notifText;
    }

    public String getTimeElapsed() {
        return timeElapsed;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public String getLinkOffset() {
        return linkOffset;
    }

    public String getNotifJsonData() {
        return notifJsonData;
    }

    public String getNotifPic() {
        return notifPic;
    }

    public void setLinkOffset(String linkOffset) {
        this.linkOffset = linkOffset;
    }

    public long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    public void setCreatedAtTimestamp(long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }
}
