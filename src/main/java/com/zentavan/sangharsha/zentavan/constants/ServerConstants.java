package com.zentavan.sangharsha.zentavan.constants;

public class ServerConstants {
    // The server address is a setting: -Dzentavan.api.url=http://HOST:PORT/api/v1 (tests and the README's start point it at this machine)
    public static final String BASE_API_URL=System.getProperty("zentavan.api.url", "http://192.168.0.103:8063/api/v1");
    public static final String URI_FEED="/feed";
    public static final String URI_USER="/user";
    public static final String URI_CONTACTS="/connections";
    public static final String URI_GROUP="/groups";
    public static final String URI_NOTIF="/notifs";
}
