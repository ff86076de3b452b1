/*
 * One instance per process: onCreate stores it for static access, and getPrefManager builds a
 * single MyPreferenceManager on first use and returns that same one afterwards.
 */
package com.zentavan.sangharsha.zentavan.app;

import android.app.Application;

import com.zentavan.sangharsha.zentavan.helper.MyPreferenceManager;

public class MyApplication extends Application {

    private static MyApplication mInstance;
    private MyPreferenceManager pref;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public MyPreferenceManager getPrefManager() {
        if (pref == null) {
            pref = new MyPreferenceManager(this);
        }
        return pref;
    }
}
