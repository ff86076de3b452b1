// Stand-in for the app's REST server (the real backend cannot be had): a small in-memory server
// answering the app's /api/v1 endpoints. Used by the tests and by the README's start command.
package com.zentavan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    private static final String API = "/api/v1";
    private static final Pattern STORY_PIC = Pattern.compile(API + "/dp/story/(\\d+)\\.jpg");

    static final class User {
        final long id; final String name, phone;
        User(long id, String name, String phone) { this.id = id; this.name = name; this.phone = phone; }
    }

    /** A group member: a user (userId > 0) or a pending phone number (userId 0) with the name given. */
    static final class Member {
        long userId; final String phone, name;
        Member(long userId, String phone, String name) { this.userId = userId; this.phone = phone; this.name = name; }
    }

    static final class Group {
        final long id, creator, createdAt; final String subject;
        final List<Member> members = new ArrayList<>();
        final Map<Long, Long> seenUpTo = new HashMap<>(); // user id -> last story id when that user called seenAll
        Group(long id, String subject, long creator, long createdAt) {
            this.id = id; this.subject = subject; this.creator = creator; this.createdAt = createdAt;
        }
    }

    static final class Story {
        final long id, authorId, createdAt; final String text; final boolean anon; final List<Long> groups; final byte[] img;
        final Map<Long, Integer> reactions = new HashMap<>();
        final Set<Long> highFivers = new HashSet<>(); // users whose high five already notified the author
        final List<Comment> comments = new ArrayList<>();
        Story(long id, long authorId, long createdAt, String text, boolean anon, List<Long> groups, byte[] img) {
            this.id = id; this.authorId = authorId; this.createdAt = createdAt; this.text = text;
            this.anon = anon; this.groups = groups; this.img = img;
        }
    }

    static final class Comment {
        final long id, storyId, userId, createdAt; final String content;
        Comment(long id, long storyId, long userId, long createdAt, String content) {
            this.id = id; this.storyId = storyId; this.userId = userId; this.createdAt = createdAt; this.content = content;
        }
    }

    static final class Notif {
        final long id, userId, storyId, createdAt, picId; final int type; final String text, picKind; boolean read;
        Notif(long id, long userId, int type, String text, String picKind, long picId, long storyId, long createdAt) {
            this.id = id; this.userId = userId; this.type = type; this.text = text; this.picKind = picKind;
            this.picId = picId; this.storyId = storyId; this.createdAt = createdAt;
        }
    }

    private static final Comparator<Story> NEWEST = (a, b) ->
            a.createdAt != b.createdAt ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id);

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Set<String> verified = new HashSet<>();
    private final Map<Long, Group> groups = new TreeMap<>();
    private final Map<Long, Story> stories = new TreeMap<>();
    private final List<Notif> notifs = new ArrayList<>();
    private final Random random = new Random();
    private long nextUser = 1, nextGroup = 2, nextStory = 1, nextComment = 1, nextNotif = 1;
    private String root; // "http://<Host header>/api/v1" of the request being handled
    private HttpServer http;
    private ExecutorService pool;

    private ApiServer() {
        groups.put(1L, new Group(1, "Zentavan", 0, System.currentTimeMillis()));
    }

    public static ApiServer start(int port) {
        ApiServer s = new ApiServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::serve);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    public synchronized String otp(String phone) {
        return otps.get(phone);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(Integer.getInteger("zentavan.stub.port", 8063));
        System.out.println("Stand-in server at " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(API + "/dp/")) {
                byte[] img = null;
                Matcher m = STORY_PIC.matcher(path);
                if (m.matches()) {
                    synchronized (this) {
                        Story s = stories.get(Long.parseLong(m.group(1)));
                        img = s == null ? null : s.img;
                    }
                }
                send(ex, img == null ? 404 : 200, "image/jpeg", img);
                return;
            }
            JSONObject res;
            try {
                JSONObject p = params(ex);
                String host = ex.getRequestHeaders().getFirst("Host");
                String route = path.startsWith(API) ? path.substring(API.length()) : "?";
                while (route.length() > 1 && route.endsWith("/")) route = route.substring(0, route.length() - 1);
                synchronized (this) {
                    root = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + API;
                    res = dispatch(route, p);
                }
            } catch (Exception e) {
                res = reply(203, null);
            }
            send(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("Stand-in server: " + e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query string and JSON body merged (the body wins). */
    private static JSONObject params(HttpExchange ex) throws IOException, JSONException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String body = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        JSONObject p = new JSONObject(body.isEmpty() ? "{}" : body);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (p.optString(k, null) == null) p.put(k, v);
            }
        }
        return p;
    }

    private static JSONObject reply(int code, JSONObject data) {
        try {
            return new JSONObject().put("statusCode", code).put("data", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(JSONObject data) { return reply(200, data); }

    private static JSONObject bad() { return reply(203, null); }

    // ---- routing ----

    private JSONObject dispatch(String route, JSONObject p) throws JSONException {
        switch (route) {
            case "/user/login": return login(p);
            case "/user/verifyPhone": return verifyPhone(p);
            case "/user/resendOtp": return resendOtp(p);
            case "/user/signup": return signup(p);
            default: break;
        }
        User me = users.get(p.optLong("user_id"));
        if (me == null) return reply(403, null);
        switch (route) {
            case "/feed/all": return feedAll(me, p);
            case "/feed/group": return feedGroup(me, p);
            case "/feed/add": return feedAdd(me, p);
            case "/feed/story": return story(me, p);
            case "/feed/story/react": return react(me, p);
            case "/feed/story/comments": return comments(me, p);
            case "/feed/story/comments/add": return addComment(me, p);
            case "/feed/story/remove": return removeStory(me, p);
            case "/groups/all": return groupsAll(me);
            case "/groups": return groupInfo(p);
            case "/groups/suggestions": return suggestions(me);
            case "/groups/seenAll": return seenAll(me, p);
            case "/groups/create": return createGroup(me, p);
            case "/groups/members": return members(p);
            case "/groups/addMembers": return addMembers(me, p);
            case "/connections/all": return connections(me, null);
            case "/connections/not-in-group": return connections(me, p);
            case "/notifs/all": return notifsAll(me, p);
            case "/notifs/seenAll": return notifsSeen(me);
            default: return bad();
        }
    }

    // ---- user ----

    private JSONObject login(JSONObject p) throws JSONException {
        String phone = p.optString("phone").trim();
        if (!phone.matches("\\d{10}")) return bad();
        newOtp(phone);
        User u = byPhone(phone);
        return ok(u == null ? new JSONObject() : userJson(u));
    }

    private JSONObject verifyPhone(JSONObject p) throws JSONException {
        String phone = p.optString("phone").trim(), otp = p.optString("otp").trim();
        boolean valid = !otp.isEmpty() && otp.equals(otps.get(phone));
        if (valid) verified.add(phone);
        return ok(new JSONObject().put("otp_valid", valid ? 1 : 0));
    }

    private JSONObject resendOtp(JSONObject p) {
        String phone = p.optString("phone").trim();
        if (!otps.containsKey(phone)) return bad();
        newOtp(phone);
        return ok(null);
    }

    private JSONObject signup(JSONObject p) throws JSONException {
        String phone = p.optString("phone").trim(), name = p.optString("name").trim();
        if (name.isEmpty() || !verified.contains(phone) || byPhone(phone) != null) return bad();
        User u = new User(nextUser++, name, phone);
        users.put(u.id, u);
        for (Group g : groups.values()) {
            for (Member m : g.members) if (m.userId == 0 && m.phone.equals(phone)) m.userId = u.id;
        }
        Group first = groups.get(1L);
        if (!isMember(first, u.id)) first.members.add(new Member(u.id, phone, name));
        return ok(userJson(u));
    }

    private void newOtp(String phone) {
        String otp = String.valueOf(100000 + random.nextInt(900000));
        otps.put(phone, otp);
        System.out.println("OTP for " + phone + ": " + otp);
    }

    // ---- feed ----

    private JSONObject feedAll(User me, JSONObject p) throws JSONException {
        List<Story> list = new ArrayList<>();
        for (Story s : stories.values()) if (canSee(me, s)) list.add(s);
        return storyPage(me, list, p);
    }

    private JSONObject feedGroup(User me, JSONObject p) throws JSONException {
        Group g = groups.get(p.optLong("group_id"));
        if (g == null || !isMember(g, me.id)) return bad();
        List<Story> list = new ArrayList<>();
        for (Story s : stories.values()) if (s.groups.contains(g.id)) list.add(s);
        return storyPage(me, list, p);
    }

    private JSONObject storyPage(User me, List<Story> list, JSONObject p) throws JSONException {
        Collections.sort(list, NEWEST);
        JSONArray arr = new JSONArray();
        for (Story s : page(list, p)) arr.put(storyJson(s, me.id));
        return ok(new JSONObject().put("stories", arr));
    }

    private JSONObject feedAdd(User me, JSONObject p) throws JSONException {
        JSONArray ga = p.optJSONArray("groups");
        if (ga == null || ga.length() == 0) return bad();
        List<Group> chosen = new ArrayList<>();
        for (int i = 0; i < ga.length(); i++) {
            Group g = groups.get(ga.optLong(i));
            if (g == null || !isMember(g, me.id)) return bad();
            if (!chosen.contains(g)) chosen.add(g);
        }
        String text = p.optString("post_text_content"), b64 = p.optString("img_post").trim();
        byte[] img = b64.isEmpty() ? null : Base64.getMimeDecoder().decode(b64);
        if (img != null && img.length == 0) img = null;
        if (text.trim().isEmpty() && img == null) return bad();
        boolean anon = p.optInt("is_anon") == 1;
        List<Long> ids = new ArrayList<>();
        for (Group g : chosen) ids.add(g.id);
        Story s = new Story(nextStory++, me.id, System.currentTimeMillis(), text, anon, ids, img);
        stories.put(s.id, s);
        Set<Long> told = new HashSet<>();
        for (Group g : chosen) {
            for (Member m : g.members) {
                if (m.userId == 0 || m.userId == me.id || !told.add(m.userId)) continue;
                notify(m.userId, 4, (anon ? "Someone" : me.name) + " shared a story in " + g.subject,
                        anon ? "group" : "user", anon ? g.id : me.id, s.id);
            }
        }
        return ok(new JSONObject().put("story_id", s.id));
    }

    private JSONObject story(User me, JSONObject p) throws JSONException {
        Story s = stories.get(p.optLong("story_id"));
        return s != null && canSee(me, s) ? ok(storyJson(s, me.id)) : bad();
    }

    private JSONObject react(User me, JSONObject p) throws JSONException {
        Story s = stories.get(p.optLong("story_id"));
        int reaction = p.optInt("reaction", -1);
        if (s == null || !canSee(me, s) || reaction < 0 || reaction > 2) return bad();
        if (reaction == 0) s.reactions.remove(me.id); else s.reactions.put(me.id, reaction);
        if (reaction == 1 && s.authorId != me.id && s.highFivers.add(me.id)) {
            notify(s.authorId, 1, me.name + " high fived your story", "user", me.id, s.id);
        }
        return ok(new JSONObject().put("r_count1", reactionCount(s, 1)).put("r_count2", reactionCount(s, 2))
                .put("reaction", reaction));
    }

    private JSONObject comments(User me, JSONObject p) throws JSONException {
        Story s = stories.get(p.optLong("story_id"));
        if (s == null || !canSee(me, s)) return bad();
        JSONArray arr = new JSONArray();
        for (Comment c : s.comments) {
            User u = users.get(c.userId);
            arr.put(new JSONObject().put("id", c.id).put("story_id", c.storyId).put("user_id", c.userId)
                    .put("name", u.name).put("profile_pic", pic("user", u.id)).put("content", c.content)
                    .put("created_at", c.createdAt));
        }
        return ok(new JSONObject().put("comments", arr).put("comment_count", s.comments.size()));
    }

    private JSONObject addComment(User me, JSONObject p) throws JSONException {
        Story s = stories.get(p.optLong("story_id"));
        String content = p.optString("content");
        if (s == null || !canSee(me, s) || content.trim().isEmpty()) return bad();
        Comment c = new Comment(nextComment++, s.id, me.id, System.currentTimeMillis(), content);
        s.comments.add(c);
        if (s.authorId != me.id) notify(s.authorId, 3, me.name + " commented on your story", "user", me.id, s.id);
        return ok(new JSONObject().put("comment_id", c.id).put("comment_count", s.comments.size()));
    }

    private JSONObject removeStory(User me, JSONObject p) {
        Story s = stories.get(p.optLong("story_id"));
        if (s == null || s.authorId != me.id) return bad();
        stories.remove(s.id);
        return ok(null);
    }

    private JSONObject storyJson(Story s, long viewer) throws JSONException {
        long shownId = s.anon ? 0 : s.authorId;
        Integer mine = s.reactions.get(viewer);
        return new JSONObject().put("id", s.id).put("text_content", s.text).put("user_id", shownId)
                .put("name", s.anon ? "Anonymous" : users.get(s.authorId).name).put("profile_pic", pic("user", shownId))
                .put("createdAt", s.createdAt).put("post_img_url", s.img == null ? "" : pic("story", s.id))
                .put("comment_count", s.comments.size()).put("reaction", mine == null ? 0 : mine)
                .put("r_count1", reactionCount(s, 1)).put("r_count2", reactionCount(s, 2));
    }

    private static int reactionCount(Story s, int kind) {
        int n = 0;
        for (int r : s.reactions.values()) if (r == kind) n++;
        return n;
    }

    private boolean canSee(User me, Story s) {
        for (long gid : s.groups) {
            Group g = groups.get(gid);
            if (g != null && isMember(g, me.id)) return true;
        }
        return false;
    }

    // ---- groups ----

    private JSONObject groupsAll(User me) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Group g : groups.values()) if (isMember(g, me.id)) list.add(groupListJson(g, me));
        Collections.sort(list, (a, b) -> {
            int c = Long.compare(b.optLong("last_activity_time"), a.optLong("last_activity_time"));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        return ok(new JSONObject().put("groups", arr));
    }

    private JSONObject groupListJson(Group g, User me) throws JSONException {
        Story last = null;
        int unseen = 0;
        Long seen = g.seenUpTo.get(me.id);
        for (Story s : stories.values()) {
            if (!s.groups.contains(g.id)) continue;
            if (last == null || NEWEST.compare(s, last) < 0) last = s;
            if (s.authorId != me.id && s.id > (seen == null ? 0 : seen)) unseen++;
        }
        String text = last == null ? "Group created"
                : (last.anon ? "Someone" : users.get(last.authorId).name) + " shared a story";
        return new JSONObject().put("id", g.id).put("subject", g.subject).put("profile_pic", pic("group", g.id))
                .put("cnt_unseen", unseen).put("last_activity_time", last == null ? g.createdAt : last.createdAt)
                .put("last_activity_text", text);
    }

    private JSONObject groupInfo(JSONObject p) throws JSONException {
        Group g = groups.get(p.optLong("group_id"));
        if (g == null) return bad();
        return ok(new JSONObject().put("id", g.id).put("subject", g.subject).put("profilePic", pic("group", g.id)));
    }

    private JSONObject suggestions(User me) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Group g : groups.values()) if (!isMember(g, me.id)) arr.put(groupJson(g));
        return ok(new JSONObject().put("groups", arr));
    }

    private JSONObject seenAll(User me, JSONObject p) {
        Group g = groups.get(p.optLong("group_id"));
        if (g == null) return bad();
        g.seenUpTo.put(me.id, nextStory - 1);
        return ok(null);
    }

    private JSONObject createGroup(User me, JSONObject p) throws JSONException {
        String subject = p.optString("subject").trim();
        JSONArray contacts = p.optJSONArray("contacts");
        if (subject.isEmpty() || contacts == null || contacts.length() == 0) return bad();
        Group g = new Group(nextGroup++, subject, me.id, System.currentTimeMillis());
        groups.put(g.id, g);
        g.members.add(new Member(me.id, me.phone, me.name));
        addContacts(g, contacts, me);
        return ok(groupJson(g));
    }

    private JSONObject addMembers(User me, JSONObject p) {
        Group g = groups.get(p.optLong("group_id"));
        JSONArray contacts = p.optJSONArray("contacts");
        if (g == null || !isMember(g, me.id) || contacts == null || contacts.length() == 0) return bad();
        addContacts(g, contacts, me);
        return ok(null);
    }

    private JSONObject members(JSONObject p) throws JSONException {
        Group g = groups.get(p.optLong("group_id"));
        if (g == null) return bad();
        JSONArray arr = new JSONArray();
        for (Member m : g.members) {
            User u = users.get(m.userId);
            arr.put(u != null ? connectionJson(u)
                    : new JSONObject().put("id", 0).put("name", m.name).put("phone", m.phone).put("profile_pic", pic("user", 0)));
        }
        return ok(new JSONObject().put("members", arr));
    }

    /** Known user id -> that user; else a phone of a user -> that user; else a pending member by phone. */
    private void addContacts(Group g, JSONArray contacts, User actor) {
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (c == null) continue;
            String phone = normPhone(c.optString("phone"));
            User u = users.get(c.optLong("userId")); // the app sends its Contact JSON
            if (u == null && !phone.isEmpty()) u = byPhone(phone);
            if (u != null) {
                if (isMember(g, u.id)) continue;
                g.members.add(new Member(u.id, u.phone, u.name));
                notify(u.id, 2, actor.name + " added you to " + g.subject, "user", actor.id, g.id);
            } else if (!phone.isEmpty() && !isPending(g, phone)) {
                g.members.add(new Member(0, phone, c.optString("name").trim()));
            }
        }
    }

    private JSONObject groupJson(Group g) throws JSONException {
        return new JSONObject().put("id", g.id).put("subject", g.subject).put("profile_pic", pic("group", g.id));
    }

    private static boolean isMember(Group g, long userId) {
        for (Member m : g.members) if (m.userId != 0 && m.userId == userId) return true;
        return false;
    }

    private static boolean isPending(Group g, String phone) {
        for (Member m : g.members) if (m.userId == 0 && m.phone.equals(phone)) return true;
        return false;
    }

    // ---- connections ----

    /** Users sharing a group with me, by name; with group_id given, only those not in that group. */
    private JSONObject connections(User me, JSONObject p) throws JSONException {
        Group exclude = null;
        if (p != null && (exclude = groups.get(p.optLong("group_id"))) == null) return bad();
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id == me.id || (exclude != null && isMember(exclude, u.id))) continue;
            for (Group g : groups.values()) {
                if (isMember(g, me.id) && isMember(g, u.id)) { list.add(u); break; }
            }
        }
        Collections.sort(list, (a, b) -> {
            int c = a.name.compareToIgnoreCase(b.name);
            return c != 0 ? c : Long.compare(a.id, b.id);
        });
        JSONArray arr = new JSONArray();
        for (User u : list) arr.put(connectionJson(u));
        return ok(new JSONObject().put("connections", arr));
    }

    private JSONObject connectionJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("profile_pic", pic("user", u.id)).put("phone", u.phone);
    }

    // ---- notifications ----

    private void notify(long to, int type, String text, String picKind, long picId, long storyId) {
        notifs.add(new Notif(nextNotif++, to, type, text, picKind, picId, storyId, System.currentTimeMillis()));
    }

    private JSONObject notifsAll(User me, JSONObject p) throws JSONException {
        List<Notif> mine = new ArrayList<>();
        for (int i = notifs.size() - 1; i >= 0; i--) if (notifs.get(i).userId == me.id) mine.add(notifs.get(i));
        JSONArray arr = new JSONArray();
        for (Notif n : page(mine, p)) {
            arr.put(new JSONObject().put("id", n.id).put("type", n.type).put("text", n.text)
                    .put("notif_pic", pic(n.picKind, n.picId)).put("story_id", n.storyId)
                    .put("is_read", n.read ? 1 : 0).put("createdAt", n.createdAt));
        }
        return ok(new JSONObject().put("notifications", arr));
    }

    private JSONObject notifsSeen(User me) {
        for (Notif n : notifs) if (n.userId == me.id) n.read = true;
        return ok(null);
    }

    // ---- shared helpers ----

    private static <T> List<T> page(List<T> list, JSONObject p) {
        int from = Math.min(Math.max(0, p.optInt("offset")), list.size());
        int size = p.optInt("page_size", -1);
        int to = size > 0 ? Math.min(list.size(), from + size) : list.size();
        return list.subList(from, to);
    }

    private JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("phone", u.phone).put("profile_pic", pic("user", u.id));
    }

    private String pic(String kind, long id) {
        return root + "/dp/" + kind + "/" + id + ".jpg";
    }

    private User byPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    /** Digits only; a longer number (country code) keeps its last 10 digits. */
    private static String normPhone(String phone) {
        String d = phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }
}
