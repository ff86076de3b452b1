/*
 * Exercises the group screens by seeding users, groups and stories through AppTestBase's helpers,
 * then starting activities, clicking their views and checking both the widgets and the server's
 * answers. The ListView helpers find rows by the subject or name of each adapter item, so every
 * test builds its names from a fresh phone-number tag. opened() consumes the application's queue
 * of started activities, so each check of a start must follow the click that caused it, in the
 * same order. PhoneBook serves the static people array as the device's contacts, and a test must
 * fill that array before it registers the provider.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.fragments.GroupFragment;
import com.zentavan.sangharsha.zentavan.models.Contact;
import com.zentavan.sangharsha.zentavan.models.Group;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Groups list, group feed, making a group, group info and adding members. */
public class GroupsTest extends AppTestBase {

    /** The phone's contacts ({number, name} rows) for the contacts and the phones queries. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Rows as {number, name}. The field is static, so it keeps whatever the last test set, and
         * a test that reads contacts must assign it before setupContentProvider. Left empty, query
         * returns a cursor with its columns but no rows.
         */
        static String[][] people = {};

        /**
         * Serves one cursor shape for both the contacts lookup and the phone-number lookup,
         * ignoring the Uri, projection, selection and order. Each person's array index doubles as
         * its _id, so a lookup with selection args keeps only the row whose index equals args[0].
         * For example, with two people and args {"1"}, only the second row comes back; without
         * args, every person is returned.
         */
        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {"_id", "has_phone_number", Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI});
            for (int i = 0; i < people.length; i++) {
                if (args == null || args[0].equals(String.valueOf(i))) {
                    // has_phone_number is always "1" and the thumbnail is always null, so every
                    // person counts as having a number and no picture.
                    rows.addRow(new Object[] {String.valueOf(i), "1", people[i][0], people[i][1], null});
                }
            }
            return rows;
        }

        /**
         * Only query returns data; these methods meet the abstract ContentProvider contract and
         * change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Takes the next activity start off the application's queue and checks its class. Each call
     * consumes one start, so two calls in a row verify two starts in order. If nothing was
     * started, next is null and the call ends in a NullPointerException, not an assertion message.
     */
    private static Intent opened(Class<?> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Reads every adapter item, not just the rows on screen. Each item is taken as a Group's
     * subject, or else as a Contact's name; an item of any other type would make the cast throw.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof Group ? ((Group) item).getSubject() : ((Contact) item).getName());
        }
        return names;
    }

    /**
     * Builds a fresh row for the named item through the adapter instead of finding one on screen,
     * so its state reflects the item at call time. Call it again after a change, as the
     * unseen-count check does. A name that is absent gives index -1, and getView then fails.
     */
    private static View row(ListView list, String name) {
        return list.getAdapter().getView(names(list).indexOf(name), null, list);
    }

    /**
     * Clicks the inner layout of a freshly built row, which reaches whatever click listener the
     * adapter set in getView.
     */
    private static void tap(ListView list, String name) {
        row(list, name).findViewById(R.id.ll_parent_inner).performClick();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(GroupFeedActivity feed) {
        return text(feed.getSupportActionBar().getCustomView(), R.id.txt_title);
    }

    /**
     * Rebuilds the Group from the intent's group_json extra and returns its id, so a screen that
     * was handed a whole group can be checked by id.
     */
    private static long groupOf(Intent intent) {
        return new Group(intent.getStringExtra("group_json")).getGroupId();
    }

    @Test
    public void groupsTabShowsUnseenCountsAndOpensAGroup() throws Exception {
        String tag = newPhone(), lake = "Lake " + tag;
        long me = newUser(tag, "Reader " + tag);
        long friend = newUser(newPhone(), "Teller " + tag);
        // The friend creates the group with me as a member and posts twice, so my unseen count for
        // this group starts at 2.
        long group = newGroup(friend, lake, me);
        post(friend, "one", group);
        post(friend, "two", group);
        logIn(me, "Reader " + tag);

        LandingActivity landing = start(LandingActivity.class, new Intent());
        landing.findViewById(R.id.ll_tab_groups).performClick();
        GroupFragment groups = landing.groupFragment;
        waitFor("the groups tab", groups::isVisible);
        ListView list = groups.getView().findViewById(R.id.list_groups);
        waitFor("my groups", () -> names(list).contains(lake));
        View row = row(list, lake);
        // The badge and the last-message line come from the server's group list: two stories by
        // the friend give "2" and a "shared a story" line that names the poster.
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_cnt_unseen).getVisibility());
        assertEquals("2", text(row, R.id.txt_cnt_unseen));
        assertEquals("Teller " + tag + " shared a story", text(row, R.id.txt_last_msg));
        assertFalse(text(row, R.id.txt_last_activity_time).isEmpty());

        // Opening the group clears its badge in the list without a reload: the row rebuilt
        // afterwards no longer shows the count card.
        tap(list, lake);
        assertEquals(group, groupOf(opened(GroupFeedActivity.class)));
        assertEquals("count cleared", View.GONE, row(list, lake).findViewById(R.id.card_cnt_unseen).getVisibility());
        // The group picture opens a profile dialog titled with the group's subject.
        row(list, lake).findViewById(R.id.card_profile).performClick();
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(lake, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_profile_name));
    }

    /**
     * Creates a group by a new poster with twelve stories, two more than the first page of ten,
     * then logs in as the caller's user. The name passed to logIn must match the one the caller
     * gave newUser.
     */
    private long pagedGroup(String tag, long me) throws Exception {
        long friend = newUser(newPhone(), "Poster " + tag);
        long group = newGroup(friend, "Paged " + tag, me);
        for (int i = 1; i <= 12; i++) {
            post(friend, "story " + i + " of " + tag, group);
        }
        logIn(me, "Viewer " + tag);
        return group;
    }

    /**
     * Scans the whole list and keeps the cnt_unseen of the entry whose id matches; -1 means the
     * group was not in my list at all.
     */
    private int unseen(long me, long group) throws Exception {
        JSONArray groups = api("GET", "/groups/all?user_id=" + me, null).getJSONArray("groups");
        int count = -1;
        for (int i = 0; i < groups.length(); i++) {
            count = groups.getJSONObject(i).getLong("id") == group ? groups.getJSONObject(i).getInt("cnt_unseen") : count;
        }
        return count;
    }

    /**
     * Asks the list to show its last item; the tests follow it with a wait for the next page. On
     * an empty adapter the position is -1.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void groupFeedPagesMarksSeenAndLeadsOn() throws Exception {
        String tag = newPhone();
        long me = newUser(tag, "Viewer " + tag);
        long group = pagedGroup(tag, me);
        // All twelve stories start unseen for me.
        assertEquals(12, unseen(me, group));
        // before any screen has requests out, so that only these two fail
        try (AutoCloseable off = offline()) {
            // Counting from the toasts already shown, two new toasts mean that both the group
            // lookup and the feed load failed while offline.
            int toasts = ShadowToast.shownToastCount();
            GroupFeedActivity unloaded = start(GroupFeedActivity.class, new Intent().putExtra("group_id", group));
            waitFor("the group and the feed failing", () -> ShadowToast.shownToastCount() == toasts + 2);
            // With no group loaded, the info button must start nothing; this is checked after
            // offline mode ends.
            unloaded.findViewById(R.id.ll_navi_info).performClick();
        }
        assertNull("no group yet: no info", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // When handed the whole group as JSON, the screen sets its title at once, so no wait comes
        // before the title check.
        GroupFeedActivity feed = start(GroupFeedActivity.class, new Intent().putExtra("group_json", new Group(group, "Paged " + tag, "").getJsonString()));
        assertEquals("Paged " + tag, title(feed));
        RecyclerView list = feed.findViewById(R.id.list_feed);
        // Ten items means the first page only, and story 12 in child 0 shows that the newest story
        // comes first.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10);
        waitFor("the newest first", () -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains("story 12 of " + tag));
        scrollToEnd(list);
        // Reaching the end loads the last two stories, 12 in all; the server's unseen count then
        // drops to 0.
        waitFor("the next page", () -> list.getAdapter().getItemCount() == 12);
        waitFor("seen", () -> unseen(me, group) == 0);

        // Opened by id only, the screen shows its title once the group is fetched. Each navigation
        // button is then checked against the activity it starts, and the info screen must receive
        // the same group.
        GroupFeedActivity byId = start(GroupFeedActivity.class, new Intent().putExtra("group_id", group));
        waitFor("the group", () -> title(byId).equals("Paged " + tag));
        byId.findViewById(R.id.ll_navi_create_story).performClick();
        opened(FullScreenEditorActivity.class);
        byId.findViewById(R.id.ll_navi_group_add).performClick();
        opened(SelectContactActivity.class);
        byId.findViewById(R.id.ll_navi_info).performClick();
        assertEquals(group, groupOf(opened(GroupInfoActivity.class)));
    }

    @Test
    public void groupFeedRefreshAfterTheLastPageStillPages() throws Exception {
        String tag = newPhone();
        long me = newUser(tag, "Viewer " + tag);
        long group = pagedGroup(tag, me);
        GroupFeedActivity feed = start(GroupFeedActivity.class, new Intent().putExtra("group_id", group));
        RecyclerView list = feed.findViewById(R.id.list_feed);
        // Scrolling on every check keeps asking for pages until the feed reports stopLoading,
        // after the twelfth story.
        waitFor("the end of the feed", () -> {
            scrollToEnd(list);
            return feed.stopLoading;
        });
        // A 13th story plus a refresh gives a first page of 10 out of 13. Reaching 13 needs one
        // more page load, so the wait ends only if the refresh let paging resume after the end had
        // already been reached.
        post(me, "story 13 of " + tag, group);
        feed.onRefresh();
        waitFor("all 13 after refresh", () -> {
            scrollToEnd(list);
            return list.getAdapter().getItemCount() == 13;
        });
    }

    @Test
    public void makeAGroupFromContactsThenAddAMember() throws Exception {
        String tag = newPhone();
        String connPhone = newPhone(), palPhone = newPhone();
        long me = newUser(tag, "Maker " + tag);
        newUser(connPhone, "Conn " + tag);
        newUser(newPhone(), "Third " + tag);
        // Pal's number carries +91 and a space after the fifth digit, so the screen has to clean
        // it up. Twin carries Conn's number with +91 in front, so it should fold into Conn's
        // server entry and not be listed.
        PhoneBook.people = new String[][] {
                {"+91 " + palPhone.substring(0, 5) + " " + palPhone.substring(5), "Pal " + tag}, {"+91" + connPhone, "Twin " + tag}};
        // The provider is registered only after people is set, and reading contacts needs the
        // permission granted.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        logIn(me, "Maker " + tag);

        SelectContactActivity select = start(SelectContactActivity.class, new Intent());
        ListView contacts = select.findViewById(R.id.list_contacts);
        waitFor("contacts", () -> names(contacts).containsAll(List.of("Conn " + tag, "Pal " + tag)));
        assertFalse("same number: once", names(contacts).contains("Twin " + tag));
        // Submitting with nothing chosen must show a toast and start nothing.
        select.findViewById(R.id.btn_select_contact_submit).performClick();
        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(select).getNextStartedActivity());
        tap(contacts, "Conn " + tag);
        tap(contacts, "Pal " + tag);
        select.findViewById(R.id.btn_select_contact_submit).performClick();
        Intent chosen = opened(CreateGroupActivity.class);

        CreateGroupActivity create = start(CreateGroupActivity.class, chosen);
        ListView shown = create.findViewById(R.id.list_contacts);
        // The create screen receives Pal with digits only, matching the number that newPhone
        // handed out.
        assertEquals("handed on with its number", palPhone, ((Contact) shown.getAdapter().getItem(names(shown).indexOf("Pal " + tag))).getPhone());
        // Creating without a subject shows a toast; with a subject the screen finishes and opens
        // the new group's feed.
        create.findViewById(R.id.btn_create_group).performClick();
        assertEquals("Please enter a subject for the group", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.input_group_subject)).setText("Club " + tag);
        create.findViewById(R.id.btn_create_group).performClick();
        waitFor("the new group", () -> create.isFinishing());
        Intent groupFeed = opened(GroupFeedActivity.class);
        assertEquals("Club " + tag, new Group(groupFeed.getStringExtra("group_json")).getSubject());

        GroupFeedActivity club = start(GroupFeedActivity.class, groupFeed);
        // rlNoContent shows for a group with no stories and must hide once a story arrives after a
        // refresh.
        View none = club.findViewById(R.id.rlNoContent);
        waitFor("no stories yet", none::isShown);
        post(me, "hello " + tag, groupOf(groupFeed));
        club.onRefresh();
        waitFor("the story, with no empty text over it", () -> texts(club.findViewById(R.id.list_feed)).contains("hello " + tag) && !none.isShown());
        club.findViewById(R.id.ll_navi_info).performClick();
        GroupInfoActivity info = start(GroupInfoActivity.class, opened(GroupInfoActivity.class));
        assertEquals("Club " + tag, text(info.getWindow().getDecorView(), R.id.txt_group_subject));
        ListView members = info.findViewById(R.id.list_members);
        // The creator plus the two chosen contacts make three members.
        waitFor("three members", () -> names(members).size() == 3);
        assertTrue(names(members).containsAll(List.of("Maker " + tag, "Conn " + tag, "Pal " + tag)));

        // Add member is started for a result with GroupInfoActivity's request code. The test plays
        // both sides: it starts AddMemberActivity with that intent and later feeds its result
        // back.
        info.findViewById(R.id.btn_add_member).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(GroupInfoActivity.REQUEST_CODE_ADD_MEMBER_TO_GROUP, forResult.requestCode);
        AddMemberActivity add = start(AddMemberActivity.class, forResult.intent);
        ListView others = add.findViewById(R.id.list_contacts);
        // Third is offered, while Conn, already a member, is left out.
        waitFor("others", () -> names(others).contains("Third " + tag));
        assertFalse(names(others).contains("Conn " + tag));
        tap(others, "Third " + tag);
        add.findViewById(R.id.btn_select_contact_submit).performClick();
        Intent result = shadowOf(add).getResultIntent();
        // Choosing one contact gives one entry in selected_contacts.
        assertEquals(1, result.getStringArrayListExtra("selected_contacts").size());

        // Handing the result to the info screen must add Third to its list and bring the group to
        // four members on the server.
        shadowOf(info).receiveResult(forResult.intent, shadowOf(add).getResultCode(), result);
        waitFor("the new member", () -> names(members).contains("Third " + tag));
        assertEquals(4, api("GET", "/groups/members?user_id=" + me + "&group_id=" + groupOf(groupFeed), null).getJSONArray("members").length());
    }
}
