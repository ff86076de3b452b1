/*
 * Tests writing a story and posting it to chosen groups. The editor checks that there is text or a
 * picture, reads a picked image from a content URI, stores it Base64 in preferences under
 * img_post, and passes the text and the anonymity flag to group selection as intent extras. The
 * group list then posts the story to the ticked groups, and the test reads it back from the
 * server. The helpers fake a gallery pick by registering JPEG bytes under a unique content URI and
 * replaying the chooser result, and they find and tick a group's row by its id.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.helper.MyPreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Write a story (FullScreenEditorActivity), choose groups and post it (SelectGroupsActivity). */
public class PostStoryTest extends AppTestBase {

    /**
     * Read to check the img_post value the editor writes and later clears.
     */
    private final MyPreferenceManager prefs = MyApplication.getInstance().getPrefManager();

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Builds a red JPEG of the given size and registers its bytes with the shadow content
     * resolver. The URI is made unique with nanoTime so repeated calls do not collide.
     */
    private Uri picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        return uri;
    }

    /**
     * Asserts that the button launched an image chooser, then delivers the given result code and
     * URI as the gallery's answer. The URI is attached even on cancel, so the editor has to check
     * the result code itself.
     */
    private void pick(FullScreenEditorActivity editor, int resultCode, Uri uri) {
        editor.findViewById(R.id.btn_pick_image).performClick();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(editor).receiveResult(chooser, resultCode, new Intent().setData(uri));
    }

    /**
     * Returns null when the editor started nothing, which is how the tests assert that it stayed
     * put.
     */
    private Intent next(FullScreenEditorActivity editor) {
        editor.findViewById(R.id.btn_next).performClick();
        return nextStarted();
    }

    private ListView groupsList(Intent intent) throws Exception {
        ListView list = start(SelectGroupsActivity.class, intent).findViewById(R.id.list_groups);
        waitFor("my groups", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Returns the position of the group with that id, or -1, by casting to GroupAdapter to read
     * its items.
     */
    private int row(ListView list, long groupId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SelectGroupsActivity.GroupAdapter) list.getAdapter()).getItem(i).getGroupId() == groupId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ticks a group by building its row with getView and clicking the inner layout, so no layout
     * pass or scrolling is needed.
     */
    private void tap(ListView list, long groupId) {
        list.getAdapter().getView(row(list, groupId), null, list).findViewById(R.id.ll_parent_inner).performClick();
    }

    @Test
    public void anonymousStoryWithPictureShowsInBothChosenGroups() throws Exception {
        String phone = newPhone();
        long me = newUser(phone, "Writer " + phone);
        long friend = newUser(newPhone(), "Friend " + phone);
        long hills = newGroup(me, "Hills " + phone, friend);
        long rivers = newGroup(me, "Rivers " + phone, friend);
        logIn(me, "Writer " + phone);

        FullScreenEditorActivity editor = start(FullScreenEditorActivity.class, new Intent());
        // With no text and no picture, Next starts nothing and shows a toast.
        assertNull("nothing written: stays", next(editor));
        assertEquals("Please write something or add a picture", ShadowToast.getTextOfLatestToast());

        pick(editor, Activity.RESULT_OK, picture(60, 40));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.img_story_preview).getVisibility());
        ((EditText) editor.findViewById(R.id.input_story)).setText("Sunrise over " + phone);
        ((CheckBox) editor.findViewById(R.id.check_anon)).setChecked(true);
        Intent toGroups = next(editor);
        assertEquals(SelectGroupsActivity.class.getName(), toGroups.getComponent().getClassName());
        assertEquals("Sunrise over " + phone, toGroups.getStringExtra("textContent"));
        assertEquals(1, toGroups.getIntExtra("isAnon", -1));
        // The picture travels through preferences, not the intent; a decoded width of 60 shows
        // that a small picture is kept at its size.
        byte[] stored = Base64.decode(prefs.getString("img_post"), Base64.DEFAULT);
        assertEquals(60, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());

        ListView list = groupsList(toGroups);
        // With isAnon set to 1, the group with id 1 is not offered.
        assertEquals("anonymous: group 1 left out", -1, row(list, 1));
        // Submitting before any group is ticked only shows a toast.
        list.getRootView().findViewById(R.id.btn_select_groups_submit).performClick();
        assertEquals("Please select at least one group", ShadowToast.getTextOfLatestToast());
        tap(list, hills);
        tap(list, rivers);
        list.getRootView().findViewById(R.id.btn_select_groups_submit).performClick();
        // The array lets the polling lambda keep the intent it found.
        Intent[] landing = new Intent[1];
        waitFor("home", () -> (landing[0] = nextStarted()) != null);
        assertEquals(LandingActivity.class.getName(), landing[0].getComponent().getClassName());
        // After posting, img_post is emptied.
        assertEquals("img_post cleared", "", prefs.getString("img_post"));

        for (long group : new long[] {hills, rivers}) {
            JSONObject story = api("GET", "/feed/group?group_id=" + group + "&user_id=" + friend, null).getJSONArray("stories").getJSONObject(0);
            assertEquals("Sunrise over " + phone, story.getString("text_content"));
            // Anonymous stories come back with user_id 0 and the name "Anonymous".
            assertEquals(0, story.getLong("user_id"));
            assertEquals("Anonymous", story.getString("name"));
            // The stored picture URL must serve a JPEG with status 200.
            HttpURLConnection picture = (HttpURLConnection) new URL(story.getString("post_img_url")).openConnection();
            assertEquals(200, picture.getResponseCode());
            assertEquals("image/jpeg", picture.getContentType());
        }
    }

    @Test
    public void pictureIsScaledDownAndTextOnlyStoryDropsTheEarlierPicture() throws Exception {
        String phone = newPhone();
        long me = newUser(phone, "Painter " + phone);
        logIn(me, "Painter " + phone);
        FullScreenEditorActivity editor = start(FullScreenEditorActivity.class, new Intent());
        // A cancelled pick stores nothing, so Next still refuses.
        pick(editor, Activity.RESULT_CANCELED, picture(50, 50));
        assertNull("gallery cancelled: still nothing", next(editor));
        // This URI was never registered, so reading fails with a toast and nothing is stored.
        pick(editor, Activity.RESULT_OK, Uri.parse("content://media/missing/" + phone));
        assertEquals("Could not read this picture", ShadowToast.getTextOfLatestToast());
        assertNull(next(editor));

        // A 2048x512 picture comes back as 1024x256, halved on both sides so the 4:1 ratio is
        // kept.
        pick(editor, Activity.RESULT_OK, picture(2048, 512));
        Intent toGroups = next(editor);
        // Empty text is accepted when a picture is present.
        assertEquals("", toGroups.getStringExtra("textContent"));
        assertEquals(0, toGroups.getIntExtra("isAnon", -1));
        byte[] stored = Base64.decode(prefs.getString("img_post"), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(1024, scaled.getWidth());
        assertEquals(256, scaled.getHeight());
        // Without anonymity, group 1 is offered.
        assertTrue("not anonymous: group 1 offered", row(groupsList(toGroups), 1) >= 0);

        // A fresh editor with only text must clear the img_post left by the previous story.
        FullScreenEditorActivity again = start(FullScreenEditorActivity.class, new Intent());
        ((EditText) again.findViewById(R.id.input_story)).setText("Just words");
        assertEquals("Just words", next(again).getStringExtra("textContent"));
        assertFalse("no picture this time", prefs.getString("img_post").length() > 0);
    }
}
