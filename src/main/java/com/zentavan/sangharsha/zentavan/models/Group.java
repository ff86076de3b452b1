/*
 * Holds a chat group's id, subject and picture URL, plus state for showing it in a list: last
 * message text, activity time text, unseen count, last-activity time and a selection flag. Only
 * id, subject and picture go through JSON. The other fields start from their initial values in
 * each new instance, including one rebuilt from JSON.
 */
package com.zentavan.sangharsha.zentavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Group {
    private long groupId;
    /**
     * Initial text returned by getLastMsg until setLastMsg is called.
     */
    private String lastMsg = "You created this group";
    /**
     * Initial text returned by getLastActivityTime until setLastActivityTime is called.
     */
    private String lastActivityTime = "Thursday";
    private String subject;
    boolean selected = false;
    private String profilePicUrl;
    private long cntUnseen = 0;
    /**
     * 0 until setLastActivityTimestamp is called.
     */
    private long lastActivityTimestamp;

    public Group(long groupId, String subject, String profilePicUrl) {
        this.groupId = groupId;
        this.subject = subject;
        this.profilePicUrl = profilePicUrl;
    }

    /**
     * All three keys are required, and the picture is read with getString. If the group was
     * written with a null picture, the key is missing, the exception is printed, and profilePicUrl
     * stays null while id and subject are set.
     */
    public Group(String json) {
        try {
            JSONObject object = new JSONObject(json);
            groupId = object.getLong("groupId");
            subject = object.getString("subject");
            profilePicUrl = object.getString("profilePicUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getGroupId() {
        return groupId;
    }

    public String getLastActivityTime() {
        return lastActivityTime;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getSubject() {
        return subject;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setLastActivityTime(String lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getCntUnseen() {
        return cntUnseen;
    }

    public long getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setCntUnseen(long cntUnseen) {
        this.cntUnseen = cntUnseen;
    }

    public void setLastActivityTimestamp(long lastActivityTimestamp) {
        this.lastActivityTimestamp = lastActivityTimestamp;
    }

    /**
     * Writes only id, subject and picture, so the selection, unseen count and last-activity fields
     * reset when the group is rebuilt from this string.
     */
    public String getJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("groupId", groupId);
            object.put("subject", subject);
            object.put("profilePicUrl", profilePicUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
