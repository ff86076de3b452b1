/*
 * Groups a phone number, name and picture URI in package-visible fields set only by its
 * constructor.
 */
package com.zentavan.sangharsha.zentavan.models;

public class LocalContact {
    String phone, name, profilePicUri;

    public LocalContact(String phone, String name, String profilePicUri) {
        this.phone = phone;
        this.name = name;
        this.profilePicUri = profilePicUri;
    }
}
