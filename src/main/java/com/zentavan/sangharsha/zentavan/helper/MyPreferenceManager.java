/*
 * Keeps login and user data in a private preferences file and a first-run flag in a second file;
 * it also opens the default preferences and reads a push token from a third file. The main file
 * holds the logged-in flag, the current user's id, name and picture, typed details stored by any
 * caller, and a pipe-joined notification log. Editors are created once in the constructor and
 * shared by all writes. Each method that writes commits right away. clear() empties only the main
 * file, so the first-run flag survives logout.
 */
package com.zentavan.sangharsha.zentavan.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentavan.sangharsha.zentavan.models.User;

import java.util.HashMap;
import java.util.Map;

public class MyPreferenceManager {

    SharedPreferences.Editor defaultPrefEditor;
    private String TAG = MyPreferenceManager.class.getSimpleName();
    /**
     * Name of the main file; clear() and logOut() erase everything in it, including notifications
     * and session keys.
     */
    private static final String PREF_NAME = "user_basic_data_shared_pref";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_FIRST_TIME_USER = "is_first_time_user";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    /**
     * Kept in a file of its own so that clearing the main file on logout does not reset the
     * first-run flag.
     */
    private static final String PREF_APP_LIFE_TIME = "app_life_time";
    Context _context;
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared Preferences
    SharedPreferences pref;
    /**
     * Single editor shared by every write to pref; each method commits after its puts, so no
     * pending edit is left for a later commit to flush.
     */
    SharedPreferences.Editor editor;

    SharedPreferences appLifeTimePref;
    SharedPreferences.Editor appLifeTimeEditor;
    SharedPreferences defaultPref;
    SharedPreferences firebasePref;

    public MyPreferenceManager(Context context) {
        this._context = context;
        // Opens the main file with the private-mode and multi-process flags combined.
        pref = this._context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        appLifeTimePref = context.getSharedPreferences(PREF_APP_LIFE_TIME, PRIVATE_MODE);
        defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
        defaultPrefEditor = defaultPref.edit();
        appLifeTimeEditor = appLifeTimePref.edit();
        editor = pref.edit();
        // Read only by getFcmToken.
        firebasePref = context.getSharedPreferences("ah_firebase", PRIVATE_MODE);
    }

    //    Append a string to the stored notifications
    public void addNotification(String notification) {

        // get old notifications
        String oldNotifications = getNotifications();

        // Only the first notification has no leading pipe: with nothing stored, adding "a" then
        // "b" stores "a" and then "a|b".
        if (oldNotifications != null) {
            oldNotifications += "|" + notification;
        } else {
            oldNotifications = notification;
        }

        // commit writes synchronously, so the appended log is on disk before the method returns.
        editor.putString(KEY_NOTIFICATIONS, oldNotifications);
        editor.commit();
    }

    /**
     * Retrieves all saved notifications.
     * Notifications are separated with pipe |
     *
     * @return pipe separated notifications
     */
    public String getNotifications() {
        return pref.getString(KEY_NOTIFICATIONS, null);
    }

    /**
     * Keys in details are written as given, so getCurUser finds the name and picture only if the
     * map uses "cur_user_name" and "cur_user_profile_pic". A null value removes its key, and a
     * null map throws before commit.
     */
    public void createUserSession(long userId, HashMap<String, String> details) {
        editor.putBoolean(KEY_LOGGED_IN, true);
        editor.putLong("cur_user_id", userId);
        for (Map.Entry<String, String> entry : details.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public void createHotelSession(int hotelId, String name, String profilePic, String address, String token) {


    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_LOGGED_IN, false);
    }

    public void checkLoggedIn() {
        if (!isLoggedIn()) {

        }
    }

    public boolean isFirstTimeUser() {
        // Returns true until the flag has been written once, so a fresh install counts as a first
        // run.
        return appLifeTimePref.getBoolean(KEY_FIRST_TIME_USER, true);
    }

    public void setKeyFirstTimeUser(boolean val) {
        appLifeTimeEditor.putBoolean(KEY_FIRST_TIME_USER, false);
        appLifeTimeEditor.commit();
    }

    /**
     * Picks the typed put by the runtime class of each value, and writes all entries with a single
     * commit. Other types, such as Float, Double or null, are skipped without error: {"age": 30,
     * "name": "x", "score": 1.5} stores age as int and name as string, and drops score.
     */
    public void putDetails(HashMap<String, Object> details) {
        for (Map.Entry<String, Object> entry : details.entrySet()) {
            if (entry.getValue() instanceof String)
                editor.putString(entry.getKey(), (String) entry.getValue());
            else if (entry.getValue() instanceof Integer)
                editor.putInt(entry.getKey(), (int) entry.getValue());
            else if (entry.getValue() instanceof Boolean)
                editor.putBoolean(entry.getKey(), (boolean) entry.getValue());
            else if (entry.getValue() instanceof Long)
                editor.putLong(entry.getKey(), (long) entry.getValue());
        }
        editor.commit();
    }

    public boolean getBoolean(String key) {
        // Missing keys give false. As with the other getters, a key stored under a different type
        // makes SharedPreferences throw ClassCastException.
        return pref.getBoolean(key, false);
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public int getInt(String key) {
        // Missing keys read as 1 here but as -1 in getNullableInt, so use that one when absence
        // must be told apart.
        return pref.getInt(key, 1);
    }

    public void putString(String key, String val) {
        editor.putString(key, val);
        editor.commit();
    }

    public int getNullableInt(String key) {
        return pref.getInt(key, -1);
    }

    public void putInt(String key, int val) {
        editor.putInt(key, val);
        editor.commit();
    }

    public long getLong(String key) {
        // -1 means the key is absent; getCurUser reads the user id through this method.
        return pref.getLong(key, -1);
    }

    public void logOut() {
        // Only the main file is cleared; the first-run flag, the default preferences and the token
        // file are left untouched.
        clear();
    }

    public void clear() {
        editor.clear();
        editor.commit();
    }


    public User getCurUser() {
        // After clear() this gives a User with id -1 and empty name and picture, not null fields.
        return new User(getLong("cur_user_id"), getString("cur_user_name"), getString("cur_user_profile_pic"));
    }

    public String getFcmToken() {
        // Gives an empty string when no token has been stored.
        return firebasePref.getString("regId", "");
    }
}
