package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.stub.ApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts the stand-in server once and points the app at it; helpers that make server state through its API
 * and wait on the paused main looper while Volley and Picasso answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static final ApiServer SERVER = ApiServer.start(0);
    private static final AtomicLong PHONES = new AtomicLong(9000000000L + System.nanoTime() % 100000000L);

    static {
        System.setProperty("zentavan.api.url", SERVER.baseUrl());
    }

    static String newPhone() {
        return String.valueOf(PHONES.incrementAndGet());
    }

    /** Calls the server as another client would; returns its data after checking the status. */
    static JSONObject api(String method, String pathAndQuery, JSONObject body, int expectedStatus) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVER.baseUrl() + pathAndQuery).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            in.transferTo(bytes);
        }
        JSONObject response = new JSONObject(bytes.toString("UTF-8"));
        assertEquals(response.toString(), expectedStatus, response.getInt("statusCode"));
        return response.optJSONObject("data");
    }

    static JSONObject api(String method, String pathAndQuery, JSONObject body) throws Exception {
        return api(method, pathAndQuery, body, 200);
    }

    static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    /** A user made through login, OTP and sign-up on the server; returns the id. */
    static long newUser(String phone, String name) throws Exception {
        api("POST", "/user/login?", json("phone", phone));
        api("POST", "/user/verifyPhone?", json("phone", phone, "otp", SERVER.otp(phone)));
        return api("POST", "/user/signup", json("phone", phone, "name", name)).getLong("id");
    }

    static long newGroup(long creator, String subject, long... memberIds) throws Exception {
        JSONArray contacts = new JSONArray();
        for (long id : memberIds) {
            contacts.put(json("userId", id, "name", "", "phone", ""));
        }
        return api("POST", "/groups/create", json("user_id", creator, "subject", subject, "contacts", contacts)).getLong("id");
    }

    static long post(long userId, String text, long... groupIds) throws Exception {
        JSONArray groups = new JSONArray();
        for (long id : groupIds) {
            groups.put(String.valueOf(id));
        }
        return api("POST", "/feed/add", json("user_id", userId, "post_text_content", text, "is_anon", 0, "groups", groups, "img_post", "")).getLong("story_id");
    }

    /** The story as the user's feed on the server holds it, or null. */
    static JSONObject serverStory(long userId, long storyId) throws Exception {
        JSONArray stories = api("GET", "/feed/all?user_id=" + userId, null).getJSONArray("stories");
        for (int i = 0; i < stories.length(); i++) {
            if (stories.getJSONObject(i).getLong("id") == storyId) {
                return stories.getJSONObject(i);
            }
        }
        return null;
    }

    /** Stores a session the way LoginActivity does. */
    static void logIn(long userId, String name) {
        HashMap<String, String> details = new HashMap<>();
        details.put("cur_user_name", name);
        details.put("cur_user_profile_pic", SERVER.baseUrl() + "/dp/user/" + userId + ".jpg");
        MyApplication.getInstance().getPrefManager().createUserSession(userId, details);
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Runs the main looper for a while, so that answers still on their way land. */
    static void letLateAnswersLand() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets late answers land, then closes the screens, so that none reaches the next test. */
    @After
    public void closeScreens() throws Exception {
        letLateAnswersLand();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /** Until closed, every request fails as with no connection: it goes through a proxy that hangs up. */
    static AutoCloseable offline() throws Exception {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    proxy.accept().close();
                } catch (IOException closed) {
                    // closed by the caller
                }
            }
        }).start();
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> {
            ProxySelector.setDefault(online);
            proxy.close();
        };
    }

    /** Runs the main looper until the condition holds (Volley and Picasso answer on it). */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Scrolls to the top and back to the bottom, so a list's scroll listener sees the end again. */
    static void scrollUpAndDown(RecyclerView list) {
        list.scrollBy(0, -1000000);
        list.scrollBy(0, 1000000);
    }

    /** Every shown text under the view, joined by newlines. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
