/*
 * Drives FeedFullActivity under Robolectric against the server reached through AppTestBase's
 * helpers. It seeds two users, a shared group, a story and a comment through the API, logs in, and
 * then opens the activity with three kinds of intent extras. Each time it waits until the views
 * show the story. On the last screen it posts comments through the UI, high fives and deletes. It
 * checks the views, the result intent and the server's data. The steps reuse the same ids, so
 * their order matters: the delete has to come after the comment and high five checks.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.models.FeedPost;
import com.zentavan.sangharsha.zentavan.models.User;


import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** FeedFullActivity opened three ways; comments, high five and delete against the server. */
public class StoryTest extends AppTestBase {

    /**
     * Joins every comment's content with a trailing '|', so comments "a" then "b" give "a|b|" and
     * none give "". Callers compare with equals, so both order and count are checked.
     */
    private static String comments(long userId, long storyId) throws Exception {
        JSONArray list = api("POST", "/feed/story/comments", json("user_id", userId, "story_id", storyId)).getJSONArray("comments");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            out.append(list.getJSONObject(i).getString("content")).append('|');
        }
        return out.toString();
    }

    /**
     * Reads the current text of the view with this id, cast to TextView.
     */
    private static String text(FeedFullActivity full, int id) {
        return ((TextView) full.findViewById(id)).getText().toString();
    }

    /** Opened by story_id, by a push's data and from the list; two comments (an empty one ignored), a high five, delete my own. */
    @Test
    public void storyOpensByIdByPushAndFromTheListThenTakesCommentsHighFiveAndDelete() throws Exception {
        // The phone number is added to every name and text, so the text checks below match only
        // this run's data.
        String u = newPhone();
        long me = newUser(u, "Sara " + u);
        long other = newUser(newPhone(), "Olga " + u);
        // Both users are in this group, so the other user's story posted there should be visible
        // to the logged-in user.
        long group = newGroup(me, "Delta " + u, other);
        long theirs = post(other, "tale " + u, group);
        api("POST", "/feed/story/comments/add", json("user_id", other, "story_id", theirs, "content", "hello " + u));
        logIn(me, "Sara " + u);

        FeedFullActivity byId = start(FeedFullActivity.class, new Intent().putExtra("story_id", theirs));
        waitFor("the story and its comment", () -> texts(byId).contains("tale " + u) && texts(byId).contains("hello " + u));
        // The delete icon must stay hidden on a story written by someone else.
        assertFalse("not mine: no delete", byId.findViewById(R.id.img_del_post).isShown());
        // The push extra is a JSON string whose payload object holds the story_id.
        String push = json("payload", json("story_id", theirs)).toString();
        FeedFullActivity byPush = start(FeedFullActivity.class, new Intent().putExtra("data", push));
        waitFor("the pushed story", () -> texts(byPush).contains("tale " + u) && texts(byPush).contains("hello " + u));

        long mine = post(me, "mine " + u, group);
        User author = new User(me, "Sara " + u, SERVER.baseUrl() + "/dp/user/" + me + ".jpg");
        // This is the story JSON the list would pass on. Its content is asserted at once below,
        // without waiting for the server.
        String story = new FeedPost(mine, "mine " + u, author, System.currentTimeMillis()).getJsonString();
        // Index 2 has no meaning of its own; it must come back unchanged in the result intent.
        FeedFullActivity full = start(FeedFullActivity.class, new Intent().putExtra("cur_story_json", story).putExtra("parent_list_index", 2));
        assertEquals("mine " + u, text(full, R.id.txt_post_content));
        RecyclerView list = full.findViewById(R.id.rv_comments);
        waitFor("the comments loaded", list::isShown);
        EditText input = full.findViewById(R.id.input_post_comment);
        // The first click has empty input and must add nothing, which is why the adapter is
        // expected to hold exactly 2 items.
        full.findViewById(R.id.btn_submit_comment).performClick();
        input.setText("one " + u);
        full.findViewById(R.id.btn_submit_comment).performClick();
        input.setText("two " + u);
        full.findViewById(R.id.btn_submit_comment).performClick();
        waitFor("both comments on the server", () -> comments(me, mine).equals("one " + u + "|two " + u + "|"));
        waitFor("both comments shown", () -> texts(list).contains("one " + u) && texts(list).contains("two " + u));
        assertEquals("the empty one is not added", 2, list.getAdapter().getItemCount());
        // A null latest toast means no toast has been shown at all up to this point.
        assertNull("nothing refused by the server", ShadowToast.getTextOfLatestToast());

        full.findViewById(R.id.ll_react_high_five).performClick();
        // The labels change right away on click; only the server's count needs waiting for.
        assertEquals("High fived", text(full, R.id.txt_react_high_five));
        assertEquals("You high fived", text(full, R.id.txt_react_high_five_count));
        waitFor("the server's count", () -> serverStory(me, mine).getLong("r_count1") == 1);

        // Delete first shows a confirmation dialog; its positive button confirms.
        full.findViewById(R.id.img_del_post).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the story closed", full::isFinishing);
        // The result tells the caller to remove the item at the index it passed in.
        Intent result = shadowOf(full).getResultIntent();
        assertTrue(result.getBooleanExtra("is_remove", false));
        assertEquals(2, result.getIntExtra("parent_list_index", -1));
        waitFor("gone from the server", () -> serverStory(me, mine) == null);

        // Try-with-resources closes the handle that offline() returns at the end of the block,
        // even when an assertion fails.
        try (AutoCloseable off = offline()) {
            // The count is taken before the activity starts, so any new toast shows up as a larger
            // count.
            int toasts = ShadowToast.shownToastCount();
            FeedFullActivity unloaded = start(FeedFullActivity.class, new Intent().putExtra("story_id", theirs));
            waitFor("the story failing", () -> ShadowToast.shownToastCount() > toasts);
            // With no story loaded, clicking high five must leave the label at its default text.
            unloaded.findViewById(R.id.ll_react_high_five).performClick();
            assertEquals("no story: no high five", "High five", text(unloaded, R.id.txt_react_high_five));
        }
    }
}
