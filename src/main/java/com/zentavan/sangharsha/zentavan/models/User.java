/*
 * Holds a user's id, name and picture URL plus a selection flag, and converts to and from a JSON
 * string. FeedPost nests that string for its author, and MyPreferenceManager.getCurUser builds a
 * User from stored values.
 */
package com.zentavan.sangharsha.zentavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private long userId;
    private String name;
    private String profilePicUrl;
    private boolean selectedForGroup = false;

    public User(long userId, String name, String profilePicUrl) {
        this.userId = userId;
        this.name = name;
        this.profilePicUrl = profilePicUrl;
    }

    /**
     * All four keys are required. On a parse failure, fields read so far are kept and the rest
     * stay 0, null or false. A user written with a null picture has no profilePicUrl key, so
     * reading stops there and selectedForGroup stays false.
     */
    public User(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            userId = object.getLong("userId");
            name = object.getString("name");
            profilePicUrl = object.getString("profilePicUrl");
            selectedForGroup = object.getBoolean("selectedForGroup");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isSelectedForGroup() {
        return selectedForGroup;
    }

    public void setSelectedForGroup(boolean selectedForGroup) {
        this.selectedForGroup = selectedForGroup;
    }

    /**
     * Unlike Group, the selection flag is included, so it survives a round trip through this
     * string.
     */
    public String getJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
            object.put("name", name);
            object.put("profilePicUrl", profilePicUrl);
            object.put("selectedForGroup", selectedForGroup);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
