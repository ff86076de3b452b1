/*
 * Holds a person either with a user id (isLocal false) or by phone, name and picture alone
 * (isLocal true, userId left at 0). It also carries a selection flag for building groups.
 * getJsonString and the JSON constructor exchange all six fields through one JSON object string.
 */
package com.zentavan.sangharsha.zentavan.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {
    private long userId;
    private String name;
    private String profilePicUrl;
    private boolean selectedForGroup = false;
    boolean isLocal = false;
    String phone;

    public Contact(long userId, String name, String profilePicUrl, String phone) {
        this.userId = userId;
        this.name = name;
        this.profilePicUrl = profilePicUrl;
        this.isLocal = false;
        this.phone = phone;
    }

    /**
     * Every key except profilePicUrl is required. On malformed text or the first missing key, the
     * exception is printed and construction goes on: fields read before it keep their values and
     * later ones stay 0, null or false. With "phone" missing, for example, only phone is null.
     */
    public Contact(String jsonString) {
        try {
            JSONObject object = new JSONObject(jsonString);
            userId = object.getLong("userId");
            name = object.getString("name");
            // A null profilePicUrl passed to JSONObject.put leaves the key out, so falling back to
            // null here lets such a contact round-trip.
            profilePicUrl = object.optString("profilePicUrl", null); // absent when the contact has no picture
            selectedForGroup = object.getBoolean("selectedForGroup");
            isLocal = object.getBoolean("isLocal");
            phone = object.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for contacts with no user id, so userId stays 0.
     */
    public Contact(String phone, String name, String profilePicUrl) {
        this.name = name;
        this.profilePicUrl = profilePicUrl;
        this.isLocal = true;
        this.phone = phone;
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

    public boolean isLocal() {
        return isLocal;
    }

    public String getPhone() {
        return phone;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * A null name or phone is left out of the object in the same way, and the JSON constructor
     * then stops at that key and leaves the later fields at their defaults.
     */
    public String getJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
            object.put("name", name);
            object.put("profilePicUrl", profilePicUrl);
            object.put("selectedForGroup", selectedForGroup);
            object.put("isLocal", isLocal);
            object.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
