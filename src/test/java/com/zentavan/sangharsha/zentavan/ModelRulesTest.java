/*
 * Checks the rules that the models, the session store and SelectContactActivity follow, mostly
 * without a screen. It covers FeedPost's reaction texts for given counts, JSON round trips of each
 * model, MyPreferenceManager's defaults and clear(), and the contact clean-up and merge. The two
 * SelectContactActivity tests start the activity and reach its private methods through call(),
 * which invokes them by name via reflection. A renamed method therefore breaks those tests at run
 * time rather than at compile time.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zentavan.sangharsha.zentavan.helper.MyPreferenceManager;
import com.zentavan.sangharsha.zentavan.models.Contact;
import com.zentavan.sangharsha.zentavan.models.FeedPost;
import com.zentavan.sangharsha.zentavan.models.Group;
import com.zentavan.sangharsha.zentavan.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Rules the screens rest on: FeedPost's texts and JSON, the models' JSON hand-overs, the session store, SelectContactActivity's contacts. */
public class ModelRulesTest extends AppTestBase {

    /**
     * Builds a story by user 3 with a fixed id and time. The reacted flag is set only for a
     * nonzero reaction, so reaction 0 means no reaction of my own. rCount1 holds the high fives
     * and rCount2 the other reaction.
     */
    private static FeedPost story(int reaction, long highFives, long others) {
        FeedPost post = new FeedPost(7, "Hello", new User(3, "Asha", "http://h/dp/user/3.jpg"), 1700000000000L);
        post.setUserReaction(reaction);
        post.setUserReacted(reaction != 0);
        post.setrCount1(highFives);
        post.setrCount2(others);
        return post;
    }

    /** getReactionText: 1 is a like, any other value the second reaction. */
    @Test
    public void reactionTextFollowsTheOwnReaction() {
        // Reactions 2 and 0 give the same text, so only 1 counts as a like.
        assertEquals("You like this.", story(1, 1, 0).getReactionText());
        assertEquals("You don't give a fuck about this.", story(2, 0, 1).getReactionText());
        assertEquals("You don't give a fuck about this.", story(0, 0, 0).getReactionText());
    }

    /** getReactionCountText: singular, plural, both joined, neither. */
    @Test
    public void reactionCountTextCoversEachCountMix() {
        // Singular counts use "Person" and plural counts "People". When both counts are set, the
        // two clauses are joined with a comma: 3 likes and 1 of the other reaction give the joined
        // text.
        assertEquals("Be the first to react.", story(0, 0, 0).getReactionCountText());
        assertEquals("1 Person likes this.", story(0, 1, 0).getReactionCountText());
        assertEquals("2 People don't give a fuck.", story(0, 0, 2).getReactionCountText());
        assertEquals("3 People like this, 1 Person doesn't give a fuck.", story(0, 3, 1).getReactionCountText());
    }

    /** getHighFiveCountText: my own high five is taken out of the count. */
    @Test
    public void highFiveCountTextTakesMeOutOfTheCount() {
        // With my own high five the count includes me: 1 gives "You high fived", 4 gives "You and
        // 3 others" (4 minus me), and 0 gives "". Without my own reaction the count is shown as it
        // is, singular at 1 and plural above 1.
        assertEquals("", story(1, 0, 0).getHighFiveCountText());
        assertEquals("You high fived", story(1, 1, 0).getHighFiveCountText());
        assertEquals("You and 1 other high fived", story(1, 2, 0).getHighFiveCountText());
        assertEquals("You and 3 others high fived", story(1, 4, 0).getHighFiveCountText());
        assertEquals("", story(0, 0, 0).getHighFiveCountText());
        assertEquals("1 Person high fived", story(0, 1, 0).getHighFiveCountText());
        assertEquals("4 People high fived", story(0, 4, 0).getHighFiveCountText());
    }

    /** A story survives getJsonString -> new FeedPost, as the lists hand it to FeedFullActivity and back. */
    @Test
    public void feedPostSurvivesItsJson() {
        FeedPost post = story(1, 4, 2);
        post.setPostImageUrl("http://h/dp/story/7.jpg");
        post.setCommentCount(5);
        // The JSON strings are compared after the round trip, so any field that is written but not
        // read back fails here.
        FeedPost back = new FeedPost(post.getJsonString());
        assertEquals(post.getJsonString(), back.getJsonString());
        assertEquals("Asha", back.getUser().getName());
        assertEquals("You and 3 others high fived", back.getHighFiveCountText());
        assertEquals(5, back.getCommentCount());
        assertEquals("http://h/dp/story/7.jpg", back.getPostImageUrl());
    }

    /** Contact (server and phone), User and Group through their JSON; Group keeps only id, subject and picture. */
    @Test
    public void contactUserAndGroupSurviveTheirJson() {
        // The server contact also carries the group selection flag, while the phone contact has
        // only a number, a name and a photo Uri. Each must come back with identical JSON.
        Contact server = new Contact(4, "Ravi", "http://h/dp/user/4.jpg", "9000000004");
        server.setSelectedForGroup(true);
        Contact phone = new Contact("9000000009", "Zoya", "content://contacts/9/photo");
        for (Contact contact : Arrays.asList(server, phone)) {
            Contact back = new Contact(contact.getJsonString());
            assertEquals(contact.getJsonString(), back.getJsonString());
        }
        Contact back = new Contact(phone.getJsonString());
        // A phone contact stays local after its JSON trip and has user id 0.
        assertTrue(back.isLocal());
        assertEquals("9000000009", back.getPhone());
        assertEquals(0, back.getUserId());

        User user = new User(3, "Asha", "http://h/dp/user/3.jpg");
        user.setSelectedForGroup(true);
        assertEquals(user.getJsonString(), new User(user.getJsonString()).getJsonString());

        Group group = new Group(12, "Hikers", "http://h/dp/group/12.jpg");
        group.setCntUnseen(3);
        group.setLastMsg("Asha shared a story");
        // Group JSON drops the unseen count and the last message: they come back as 0 and the
        // default "You created this group" line.
        Group handed = new Group(group.getJsonString());
        assertEquals(12, handed.getGroupId());
        assertEquals("Hikers", handed.getSubject());
        assertEquals("http://h/dp/group/12.jpg", handed.getProfilePicUrl());
        assertEquals(0, handed.getCntUnseen());
        assertEquals("You created this group", handed.getLastMsg());
    }

    /** Session store: defaults -1 and 1, typed putDetails, pipe-joined notifications. */
    @Test
    public void sessionStoreDefaultsTypesAndNotifications() {
        MyPreferenceManager prefs = new MyPreferenceManager(RuntimeEnvironment.getApplication());
        // For missing keys, getNullableInt and getLong give -1, while getInt gives 1.
        assertEquals(-1, prefs.getNullableInt("absent"));
        assertEquals(-1, prefs.getLong("absent"));
        assertEquals(1, prefs.getInt("absent"));

        HashMap<String, Object> details = new HashMap<>();
        details.put("s", "text");
        details.put("i", 5);
        details.put("b", true);
        details.put("l", 7L);
        details.put("d", 2.5);
        details.put("n", null);
        // putDetails keeps strings, ints, booleans and longs by their type; the double and the
        // null value both read back as "" through getString.
        prefs.putDetails(details);
        assertEquals("text", prefs.getString("s"));
        assertEquals(5, prefs.getInt("i"));
        assertTrue(prefs.getBoolean("b"));
        assertEquals(7L, prefs.getLong("l"));
        assertEquals("", prefs.getString("d"));
        assertEquals("", prefs.getString("n"));

        // With no notifications the result is null; added ones are joined with | in the order they
        // were added.
        assertNull(prefs.getNotifications());
        prefs.addNotification("a");
        prefs.addNotification("b");
        assertEquals("a|b", prefs.getNotifications());
    }

    /** clear() ends the session but keeps the first-time flag; getCurUser then falls back to -1 and "". */
    @Test
    public void clearKeepsTheFirstTimeFlag() {
        MyPreferenceManager prefs = new MyPreferenceManager(RuntimeEnvironment.getApplication());
        // A fresh store reports a first-time user. After setKeyFirstTimeUser(true), a session and
        // a notification, clear leaves isFirstTimeUser false, so the flag was not reset to its
        // default.
        assertTrue(prefs.isFirstTimeUser());
        prefs.setKeyFirstTimeUser(true);
        HashMap<String, String> details = new HashMap<>();
        details.put("cur_user_name", "Asha");
        details.put("cur_user_profile_pic", "http://h/dp/user/3.jpg");
        prefs.createUserSession(3, details);
        prefs.addNotification("a");
        prefs.clear();
        assertFalse(prefs.isFirstTimeUser());
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getNotifications());
        // With the session gone, getCurUser still returns a User, with id -1 and an empty name and
        // picture.
        User nobody = prefs.getCurUser();
        assertEquals(-1, nobody.getUserId());
        assertEquals("", nobody.getName());
        assertEquals("", nobody.getProfilePicUrl());
    }

    /**
     * Looks only at the methods declared on the object's own class and takes the first one with
     * the given name, whatever its parameter types. It makes that method accessible, passes args
     * through, and throws NoSuchMethodException when no name matches.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** SelectContactActivity: phone numbers lose spaces and a 3-character prefix unless they are 10 digits. */
    @Test
    public void phoneNumbersAreCleanedUp() throws Exception {
        SelectContactActivity screen = start(SelectContactActivity.class, new Intent());
        assertEquals("9876", call(screen, "removeSpaces", "  98 76 "));
        // Each form of the same ten digits comes out equal: spaces, brackets, the dash and a
        // leading +91 or 0 are all removed. For example, "+91 98765 43210" becomes 9876543210.
        assertEquals("9876543210", call(screen, "getPhoneNumber", " 98765 43210 "));
        assertEquals("9876543210", call(screen, "getPhoneNumber", "+91 98765 43210"));
        assertEquals("9876543210", call(screen, "getPhoneNumber", "+919876543210"));
        assertEquals("9876543210", call(screen, "getPhoneNumber", "(98765) 432-10"));
        assertEquals("9876543210", call(screen, "getPhoneNumber", "098765 43210"));
    }

    /** SelectContactActivity: phone contacts join the server's, duplicates by number dropped, sorted with empty names first. */
    @Test
    public void serverAndPhoneContactsMergeWithoutDuplicates() throws Exception {
        SelectContactActivity screen = start(SelectContactActivity.class, new Intent());
        // The list fields are set directly before the merge runs: Ravi from the server plus five
        // phone entries.
        screen.contactList = new ArrayList<>(Arrays.asList(new Contact(4, "Ravi", "http://h/dp/user/4.jpg", "9000000004")));
        screen.localContacts = new ArrayList<>(Arrays.asList(new Contact("9000000009", "zoya", null),
                new Contact(" 9000000004 ", "Ravi home", null), new Contact("9000000007", "", null),
                new Contact("9000000008", "Amit", null), new Contact("9000000008", "Amit 2", null)));
        call(screen, "populateUniqueContacts");
        List<String> names = new ArrayList<>();
        for (Contact contact : screen.contactList) {
            names.add(contact.getName());
        }
        // Ravi home matches Ravi's number once its spaces go, and Amit 2 repeats Amit's number, so
        // both are dropped. The expected order puts the server's Ravi ahead of the phone entries,
        // which follow with the empty name before Amit and zoya. The adapter count of 4 shows that
        // the list view received the merged list.
        assertEquals(Arrays.asList("Ravi", "", "Amit", "zoya"), names);
        assertEquals(4, screen.listViewContacts.getAdapter().getCount());
    }
}
