/*
 * Drives LandingActivity and its feed through clicks and menu calls against data seeded on the
 * server. Each test checks the visible rows, the server's state after each action, and the
 * activities the screen starts. The row and text helpers see only laid-out children of the feed
 * list and read hidden views as empty strings, so the tests wait and then fetch a row again after
 * each change instead of keeping a view. Paging is observed through an adapter observer that
 * counts onChanged calls. The last test runs the whole activity lifecycle while answers are held
 * back, then lets them arrive.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.fragments.FeedFragment;
import com.zentavan.sangharsha.zentavan.fragments.ProfileDialogFragment;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** LandingActivity's tabs, badge, menu and header; FeedFragment's story actions. */
public class LandingAndFeedTest extends AppTestBase {

    /**
     * Searches only the children the RecyclerView has laid out, not the whole adapter, for a story
     * whose visible content text matches. Returns null when none does, which the tests use to tell
     * that a story is gone.
     */
    private static View row(LandingActivity landing, String text) {
        RecyclerView list = landing.findViewById(R.id.list_feed);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(text(list.getChildAt(i), R.id.txt_post_content))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns the text only when the view is shown; a hidden view reads as "", so an expected
     * empty value also covers a hidden count line.
     */
    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    /**
     * Returns once the adapter has reported one more onChanged than before the scroll, or once
     * atMostMs has passed without one. A call at the true end therefore times out quietly instead
     * of failing.
     */
    private static void scrollToEnd(RecyclerView list, AtomicInteger answers, long atMostMs) throws Exception {
        int before = answers.get();
        long until = System.currentTimeMillis() + atMostMs;
        scrollUpAndDown(list);
        waitFor("the feed's answer", () -> answers.get() > before || System.currentTimeMillis() > until);
    }

    /**
     * Takes the first fragment held by the activity's fragment manager as the feed, so this relies
     * on the feed fragment being added first.
     */
    private static FeedFragment feed(LandingActivity landing) {
        return (FeedFragment) landing.getSupportFragmentManager().getFragments().get(0);
    }

    /** Both groups' stories and both groups show, notifications mark their tab, create_group works, a share adds the header. */
    @Test
    public void landingShowsFeedGroupsNotificationsMenuAndShare() throws Exception {
        String u = newPhone();
        long me = newUser(u, "Lena " + u);
        long other = newUser(newPhone(), "Omar " + u);
        // Two groups each get a story, and the other user comments on the first story; that
        // comment is the notification the badge should mark.
        long storyA = post(me, "first " + u, newGroup(me, "Alpha " + u, other));
        post(me, "second " + u, newGroup(me, "Beta " + u, other));
        api("POST", "/feed/story/comments/add", json("user_id", other, "story_id", storyA, "content", "nice"));
        logIn(me, "Lena " + u);
        LandingActivity landing = start(LandingActivity.class, new Intent());

        waitFor("both stories", () -> row(landing, "first " + u) != null && row(landing, "second " + u) != null);
        TextView badge = landing.findViewById(R.id.txt_notif_badge);
        // The badge must be visible and also laid out wide enough for its left padding plus the
        // measured width of the dot.
        waitFor("the notifications tab marked, with room for the mark",
                () -> badge.isShown() && badge.getWidth() >= badge.getPaddingLeft() + badge.getPaint().measureText("●"));
        // One MenuBuilder is filled again after the tab change, so create_group must appear only
        // when the groups tab is current.
        MenuBuilder menu = new MenuBuilder(landing);
        landing.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNull("no create_group on the feed tab", menu.findItem(R.id.create_group));

        landing.findViewById(R.id.ll_tab_groups).performClick();
        View groups = landing.findViewById(R.id.list_groups);
        waitFor("both groups", () -> texts(groups).contains("Alpha " + u) && texts(groups).contains("Beta " + u));
        landing.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        landing.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.create_group));
        assertEquals(SelectContactActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        landing.findViewById(R.id.ll_tab_notif).performClick();
        // Opening the notifications tab hides the badge at once, and the server later lists no
        // notification with is_read 0.
        assertFalse(badge.isShown());
        waitFor("read on the server", () -> !api("GET", "/notifs/all?user_id=" + me, null).toString().contains("\"is_read\":0"));
        waitFor("the notification shown", () -> texts(landing.findViewById(R.id.list_notif)).contains("Omar " + u + " commented on your story"));

        landing.findViewById(R.id.ll_tab_feed).performClick();
        waitFor("the feed again", () -> row(landing, "first " + u) != null);
        row(landing, "first " + u).findViewById(R.id.ll_react_share).performClick();
        // Sharing writes the story image to the path that getImgStoragePath gives. Its height must
        // equal the row's content plus the landing header: with a 60-pixel header and 300 pixels
        // of content, the image is 360 pixels high.
        Bitmap image = BitmapFactory.decodeFile(feed(landing).getImgStoragePath(storyA));
        assertNotNull("the shared image is written", image);
        int header = landing.findViewById(R.id.ll_header).getHeight();
        assertTrue(header > 0);
        assertEquals(row(landing, "first " + u).findViewById(R.id.ll_inner_content).getHeight() + header, image.getHeight());
        // The share ends in a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(landing).getNextStartedActivity().getAction());
    }

    /** High five on and off, a story changed in FeedFullActivity comes back, delete my own, a name opens the profile. */
    @Test
    public void feedHighFivesDeletesOpensStoriesAndProfiles() throws Exception {
        String u = newPhone();
        long me = newUser(u, "Mina " + u);
        long other = newUser(newPhone(), "Theo " + u);
        long group = newGroup(me, "Gamma " + u, other);
        String mine = "mine " + u, theirs = "theirs " + u;
        long mineId = post(me, mine, group), theirsId = post(other, theirs, group);
        logIn(me, "Mina " + u);
        LandingActivity landing = start(LandingActivity.class, new Intent());
        waitFor("the stories", () -> row(landing, mine) != null && row(landing, theirs) != null);
        assertEquals("High five", text(row(landing, theirs), R.id.txt_react_high_five));
        assertFalse("only my own story can be deleted", row(landing, theirs).findViewById(R.id.img_del_post).isShown());

        // A click toggles the high five: the label and count line change first, then the server's
        // r_count1 goes to 1. A second click brings back "High five", an empty count line and a
        // server count of 0.
        row(landing, theirs).findViewById(R.id.ll_react_high_five).performClick();
        waitFor("high fived", () -> "High fived".equals(text(row(landing, theirs), R.id.txt_react_high_five)));
        assertEquals("You high fived", text(row(landing, theirs), R.id.txt_react_high_five_count));
        waitFor("the server's count", () -> serverStory(me, theirsId).getLong("r_count1") == 1);
        row(landing, theirs).findViewById(R.id.ll_react_high_five).performClick();
        waitFor("taken back", () -> "High five".equals(text(row(landing, theirs), R.id.txt_react_high_five)));
        assertEquals("", text(row(landing, theirs), R.id.txt_react_high_five_count));
        waitFor("the server's count", () -> serverStory(me, theirsId).getLong("r_count1") == 0);

        // Tapping the story opens FeedFullActivity for a result. It carries the story's JSON and
        // its adapter position, so a change made there can be put back in the same row.
        row(landing, theirs).findViewById(R.id.ll_parent_inner).performClick();
        var started = shadowOf(landing).getNextStartedActivityForResult();
        assertEquals(FeedFullActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getStringExtra("cur_story_json").contains(theirs));
        RecyclerView list = landing.findViewById(R.id.list_feed);
        assertEquals(list.getChildAdapterPosition(row(landing, theirs)), started.intent.getIntExtra("parent_list_index", -1));
        FeedFullActivity full = start(FeedFullActivity.class, started.intent);
        // High fiving in the full view and going back produces a result that is fed to the landing
        // screen by hand. The list row must then show the high five, and the server count must be
        // 1.
        full.findViewById(R.id.ll_react_high_five).performClick();
        full.onBackPressed();
        shadowOf(landing).receiveResult(started.intent, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        waitFor("the change back in the list", () -> "High fived".equals(text(row(landing, theirs), R.id.txt_react_high_five)));
        assertEquals("You high fived", text(row(landing, theirs), R.id.txt_react_high_five_count));
        waitFor("the server's count", () -> serverStory(me, theirsId).getLong("r_count1") == 1);

        // Deleting needs the confirm dialog's positive button. Only my story goes, from the list
        // and from the server, where serverStory then gives null.
        row(landing, mine).findViewById(R.id.img_del_post).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("gone from the list", () -> row(landing, mine) == null && row(landing, theirs) != null);
        waitFor("gone from the server", () -> serverStory(me, mineId) == null);

        // Tapping the poster's name shows a ProfileDialogFragment tagged Profile with that user's
        // name.
        row(landing, theirs).findViewById(R.id.txt_post_user_name).performClick();
        waitFor("the profile", () -> landing.getSupportFragmentManager().findFragmentByTag("Profile") instanceof ProfileDialogFragment);
        assertEquals("Theo " + u, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_profile_name)).getText().toString());
    }

    /** Pull to refresh starts the list over; scrolling to the end shows each story once. */
    @Test
    public void feedRefreshesAndPagesWithoutRepeats() throws Exception {
        String u = newPhone();
        long me = newUser(u, "Pia " + u);
        long group = newGroup(me, "Paging " + u, newUser(newPhone(), "Ravi " + u));
        // Eleven stories, page 0 to page 10; the newest, page 10, is on the first page.
        for (int i = 0; i < 11; i++) {
            post(me, "page " + i + " " + u, group);
        }
        logIn(me, "Pia " + u);
        LandingActivity landing = start(LandingActivity.class, new Intent());
        RecyclerView list = landing.findViewById(R.id.list_feed);
        waitFor("the first page", () -> row(landing, "page 10 " + u) != null);
        // After a 12th story and a refresh, the first page holds page 11 and exactly ten items, so
        // the refresh replaced the list instead of adding to it.
        post(me, "page 11 " + u, group);
        feed(landing).onRefresh();
        waitFor("the refreshed first page", () -> row(landing, "page 11 " + u) != null);
        assertEquals(10, list.getAdapter().getItemCount());

        // Counts the adapter's onChanged calls, which scrollToEnd waits on as the sign that a page
        // answer arrived.
        AtomicInteger answers = new AtomicInteger();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                answers.incrementAndGet();
            }
        });
        // The server's full story list gives the expected total. The loop scrolls until the
        // adapter holds that many, allowing up to a minute for each page.
        int total = api("GET", "/feed/all?user_id=" + me, null).getJSONArray("stories").length();
        while (list.getAdapter().getItemCount() < total) {
            scrollToEnd(list, answers, 60000);
        }
        // Two more scrolls at the end, each waiting at most two seconds, must add no repeats, so
        // the count still equals the total.
        scrollToEnd(list, answers, 2000);
        scrollToEnd(list, answers, 2000);
        assertEquals("every story once", total, list.getAdapter().getItemCount());
    }

    /** Opens home and leaves it before any of its three loads is answered, then lets the answers land. */
    private static void leaveHomeBeforeItsAnswers() throws Exception {
        synchronized (SERVER) { // the stand-in answers each call holding its own lock
            // The activity is created, set up and destroyed while the lock is held, so every
            // request it sent is still unanswered when it is gone; the answers get through only
            // after the block.
            Robolectric.buildActivity(LandingActivity.class).setup().pause().stop().destroy();
        }
        letLateAnswersLand();
    }

    /** Answers that come after home was left are dropped: with an unread notification, and with the session refused. */
    @Test
    public void answersAfterHomeWasLeftAreDropped() throws Exception {
        // The test has no assertions: it passes as long as handling the late answers raises
        // nothing. The first run has a group created by Ben with me in it; the second uses a user
        // id the server does not know.
        String u = newPhone();
        long me = newUser(u, "Ada " + u);
        newGroup(newUser(newPhone(), "Ben " + u), "Early " + u, me);
        logIn(me, "Ada " + u);
        leaveHomeBeforeItsAnswers();
        logIn(999999999L, "Gone " + u); // unknown to the server: "Please login to continue"
        leaveHomeBeforeItsAnswers();
    }
}
