/*
 * Exercises the notification screens, the feed and group suggestions against the test server. Each
 * test sets up users, groups, stories and comments through the base class's helpers, logs one user
 * in and starts an activity. It then polls with waitFor until the expected rows appear, clicks
 * them and checks which activity was launched and with which id extra. The static helpers find a
 * RecyclerView row by its visible text, check and consume the next started activity, and build
 * display names from a phone suffix so names differ between runs. allRead asks the notifications
 * endpoint directly whether the server has marked everything read.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Notifications (NotificationActivity, NotificationFragment), MainActivity and SuggestedGroupsActivity. */
public class NotificationsTest extends AppTestBase {

    /**
     * Pops the next activity start recorded by the shadow application, so each call consumes one
     * start. It asserts the target class before returning the intent so callers can read its
     * extras.
     */
    private static Intent opened(Class<?> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Only positions that currently have a bound view holder can match. A row that is not laid out
     * yields a null holder and is skipped, so an off-screen row returns null just like a missing
     * one.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /**
     * Appends the phone from index 5 on, so each phone gives a distinct name; for example "Nia"
     * with "0123456789" gives "Nia 56789". A phone shorter than five characters would throw.
     */
    private static String name(String phone, String first) {
        return first + " " + phone.substring(5);
    }

    /** NotificationActivity lists a comment and a group notification and opens that story and that group. */
    @Test
    public void notificationActivityOpensTheStoryAndTheGroup() throws Exception {
        // omar holds the other user's full display name so rows can be matched as "<name>
        // commented on your story".
        String phone = newPhone(), omar = name(newPhone(), "Omar");
        long me = newUser(phone, name(phone, "Nia")), other = newUser(newPhone(), omar);
        long group = newGroup(other, "Circle " + phone, me);
        long story = post(me, "My walk " + phone, group);
        // The comment by the other user produces the second notification; adding me to the group
        // produced the first.
        api("POST", "/feed/story/comments/add", json("user_id", other, "story_id", story, "content", "Nice"));
        logIn(me, name(phone, "Nia"));
        NotificationActivity screen = start(NotificationActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.list_notif);
        waitFor("both rows", () -> row(list, omar + " commented on your story") != null
                && row(list, omar + " added you to Circle " + phone) != null);
        // Exactly two rows are expected, so my own post into the group does not notify me.
        assertEquals(2, list.getAdapter().getItemCount());

        // The story id extra is read through getExtras().get, which returns a boxed value, hence
        // the comparison with Long.valueOf.
        row(list, "commented").performClick();
        Intent storyIntent = opened(FeedFullActivity.class);
        assertEquals(Long.valueOf(story), storyIntent.getExtras().get("story_id"));
        // Starting the story screen with the very intent the row produced checks that the passed
        // id actually loads that story.
        FeedFullActivity full = start(FeedFullActivity.class, storyIntent);
        TextView content = full.findViewById(R.id.txt_post_content);
        waitFor("the story", () -> content.getText().toString().equals("My walk " + phone));

        row(list, "added you").performClick();
        Intent groupIntent = opened(GroupFeedActivity.class);
        // 0 is only the fallback for a missing extra, so a real group id must come through.
        assertEquals(group, groupIntent.getLongExtra("group_id", 0));
        GroupFeedActivity feed = start(GroupFeedActivity.class, groupIntent);
        waitFor("the group's story", () -> texts(feed).contains("My walk " + phone));
    }

    /** NotificationActivity: a story posted in my group (type 4) opens that story, as in NotificationFragment. */
    @Test
    public void notificationActivityOpensTheStoryOfAPostInMyGroup() throws Exception {
        String phone = newPhone();
        long me = newUser(phone, "Ila"), other = newUser(newPhone(), "Jai");
        long story = post(other, "Posted " + phone, newGroup(other, "Ring " + phone, me));
        logIn(me, "Ila");
        RecyclerView list = start(NotificationActivity.class, new Intent()).findViewById(R.id.list_notif);
        waitFor("the row", () -> row(list, "Jai shared a story in Ring " + phone) != null);
        row(list, "shared a story").performClick();
        assertEquals(story, opened(FeedFullActivity.class).getLongExtra("story_id", 0));
    }

    /**
     * True only when the server returns exactly 12 notifications and every one has is_read 1.
     * Twelve is the total in the tab test: the first group, ten stories and the Fresh group. An
     * empty list gives false because 0 is not 12.
     */
    private static boolean allRead(long userId) throws Exception {
        JSONArray all = api("GET", "/notifs/all?user_id=" + userId, null).getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("is_read") != 1) {
                return false;
            }
        }
        return all.length() == 12;
    }

    /** NotificationFragment in LandingActivity: badge, each opening reloads, paging to the end before and after a reload, story and group taps, seen on the server. */
    @Test
    public void notificationTabPagesOpensMarksSeenAndReloads() throws Exception {
        String phone = newPhone();
        long me = newUser(phone, "Lata"), other = newUser(newPhone(), "Kiran");
        long group = newGroup(other, "Pages " + phone, me);
        // Keeps the id of the last story posted, which the test expects right below the Fresh row.
        long newest = 0;
        for (int i = 1; i <= 10; i++) {
            newest = post(other, "Page " + i, group);
        }
        logIn(me, "Lata");
        LandingActivity landing = start(LandingActivity.class, new Intent());
        RecyclerView list = landing.notificationFragment.getView().findViewById(R.id.list_notif);
        View badge = landing.findViewById(R.id.txt_notif_badge);
        // Eleven notifications exist at this point but only 10 rows load, so the first page holds
        // ten; the badge shows that unread ones exist.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 10 && badge.getVisibility() == View.VISIBLE);
        List<Integer> answers = new ArrayList<>();
        // Records the item count at each full data change, so the list of answers shows when a
        // page or a reload arrived and how large the list was then.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                answers.add(list.getAdapter().getItemCount());
            }
        });
        // Created after the first page loaded, so it can only appear once opening the tab reloads
        // the list.
        long fresh = newGroup(other, "Fresh " + phone, me);

        landing.findViewById(R.id.ll_tab_notif).performClick();
        // The badge hides immediately on opening, before the server has marked anything read.
        assertEquals(View.GONE, badge.getVisibility());
        waitFor("all read on the server", () -> allRead(me));
        // A bound holder at position 1 means at least two rows; the new group must be on top.
        waitFor("the new one on top at the first opening", () -> list.findViewHolderForAdapterPosition(1) != null
                && texts(list.findViewHolderForAdapterPosition(0).itemView).contains("added you to Fresh " + phone));
        // The click goes to the inner layout, not to itemView.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_parent_inner).performClick();
        assertEquals(fresh, opened(GroupFeedActivity.class).getLongExtra("group_id", 0));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_parent_inner).performClick();
        assertEquals(newest, opened(FeedFullActivity.class).getLongExtra("story_id", 0));

        // Each scroll may request the next page. The last two answers both being 12 mean the
        // second page added the two remaining rows and a further request brought nothing new.
        waitFor("the second page, then an empty one", () -> {
            scrollUpAndDown(list);
            return answers.size() > 1 && answers.get(answers.size() - 1) == 12 && answers.get(answers.size() - 2) == 12;
        });
        // Leaving the tab and coming back triggers a reload.
        landing.findViewById(R.id.ll_tab_feed).performClick();
        landing.findViewById(R.id.ll_tab_notif).performClick();
        // Scrolling while the reload is still pending; the count must still return to 10 and
        // paging must reach 12 again afterwards.
        scrollUpAndDown(list); // before the reload's answer
        waitFor("the first page again", () -> answers.get(answers.size() - 1) == 10);
        waitFor("paging after the reload", () -> {
            scrollUpAndDown(list);
            return list.getAdapter().getItemCount() == 12;
        });
    }

    /** NotificationFragment: a tab that first had no notifications shows a new one after reload(). */
    @Test
    public void notificationTabShowsANewOneAfterItWasEmpty() throws Exception {
        String phone = newPhone();
        long me = newUser(phone, "Rhea"), other = newUser(newPhone(), "Sam");
        logIn(me, "Rhea");
        LandingActivity landing = start(LandingActivity.class, new Intent());
        View tab = landing.findViewById(R.id.ll_tab_notif), page = landing.notificationFragment.getView();
        View none = page.findViewById(R.id.rlNoContent);
        tab.performClick();
        // Polled until the no-content view is shown for the empty list.
        waitFor("no notifications yet", none::isShown);
        // This notification is created on the server only after the empty first load.
        newGroup(other, "Late " + phone, me);
        landing.findViewById(R.id.ll_tab_feed).performClick();
        tab.performClick();
        RecyclerView list = page.findViewById(R.id.list_notif);
        waitFor("the new one", () -> row(list, "Sam added you to Late " + phone) != null);
        // After the reload shows a row, the no-content view must be hidden again.
        assertFalse(none.isShown());
    }

    /**
     * Calls getView with a null convertView for every position, so it reads each row's data even
     * when nothing is laid out on screen.
     */
    private static List<String> subjects(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.txt_contact_name)).getText().toString());
        }
        return out;
    }

    /** MainActivity lists my feed's stories with names; SuggestedGroupsActivity lists only groups I am not in. */
    @Test
    public void mainListsTheFeedAndSuggestionsLeaveMyGroupsOut() throws Exception {
        // uma and dev carry phone suffixes so feed rows can be matched by name.
        String phone = newPhone(), uma = name(phone, "Uma"), dev = name(newPhone(), "Dev");
        long me = newUser(phone, uma), other = newUser(newPhone(), dev), third = newUser(newPhone(), "Tara");
        long mine = newGroup(me, "Mine " + phone, other);
        post(me, "Uma says " + phone, mine);
        post(other, "Dev says " + phone, mine);
        newGroup(other, "Theirs " + phone, third);
        logIn(me, uma);

        RecyclerView feed = start(MainActivity.class, new Intent()).findViewById(R.id.list_feed);
        // A bound holder at position 1 means at least two feed rows.
        waitFor("two rows", () -> feed.findViewHolderForAdapterPosition(1) != null);
        String first = texts(feed.findViewHolderForAdapterPosition(0).itemView);
        String second = texts(feed.findViewHolderForAdapterPosition(1).itemView);
        // Dev's later story must come first, with the poster's name shown next to the text.
        assertTrue(first, first.contains(dev) && first.contains("Dev says " + phone));
        assertTrue(second, second.contains(uma) && second.contains("Uma says " + phone));
        // The top story belongs to another user, so its delete icon must not be shown.
        assertFalse("no delete icon", feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_del_post).isShown());

        SuggestedGroupsActivity suggested = start(SuggestedGroupsActivity.class, new Intent());
        ListView groups = suggested.findViewById(R.id.list_groups);
        waitFor("their group", () -> subjects(groups).contains("Theirs " + phone));
        assertFalse(subjects(groups).contains("Mine " + phone));
        // The group named "Zentavan" must not be suggested either.
        assertFalse(subjects(groups).contains("Zentavan"));
        // Submit is pressed without choosing any group, and the toast still reports the request as
        // sent.
        suggested.findViewById(R.id.btn_select_groups_submit).performClick();
        assertEquals("Joining request sent", ShadowToast.getTextOfLatestToast());
    }
}
