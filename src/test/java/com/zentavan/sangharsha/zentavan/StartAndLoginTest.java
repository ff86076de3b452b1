/*
 * Covers the app's entry path: the intro pager and its exit dialog, and the redirect from the
 * intro depending on whether a user is stored in preferences. It also covers phone-plus-OTP login
 * against the test server and sign-up for an unknown phone. requestOtp and enterOtp drive the
 * login screen's two steps. The expected OTP is read straight from the server stub, so tests can
 * send both wrong and right codes.
 */
package com.zentavan.sangharsha.zentavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentavan.sangharsha.zentavan.app.MyApplication;
import com.zentavan.sangharsha.zentavan.helper.MyPreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and intro, log in by phone + OTP, sign up. */
public class StartAndLoginTest extends AppTestBase {

    /**
     * Consumes the next recorded activity start, or returns null if there is none.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsIntroThenLaterLaunchesSkipIt() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        IntroActivity intro = start(IntroActivity.class, new Intent());
        ViewPager pager = intro.findViewById(R.id.intro_viewPager);
        // The intro has five pages, and the current page's dot is drawn with a larger text size.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue("the first page's dot starts big", ((TextView) intro.findViewById(R.id.textDot1)).getTextSize()
                > ((TextView) intro.findViewById(R.id.textDot2)).getTextSize());
        // Moving to the third page must make its dot larger than the second page's.
        pager.setCurrentItem(2);
        float big = ((TextView) intro.findViewById(R.id.textDot3)).getTextSize();
        float small = ((TextView) intro.findViewById(R.id.textDot2)).getTextSize();
        assertTrue("the page's dot grows", big > small);

        // Back on the intro asks for confirmation in a dialog instead of closing.
        intro.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals("Really Exit?", ((TextView) exit.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        intro.findViewById(R.id.btn_get_started).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A later launch skips the pager: it goes to login while no user is stored, and to home
        // once logIn has stored one.
        start(IntroActivity.class, new Intent());
        assertEquals("not logged in: login", LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        logIn(7, "Asha");
        start(IntroActivity.class, new Intent());
        assertEquals("logged in: home", LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Typing the number with a dash leaves 9 digits because the field does not take the dash, so
     * the button stays disabled until the full number is set. This needs a phone of at least nine
     * characters. The wait ends once the server has issued an OTP and the screen has recorded
     * curPhone.
     */
    private LoginActivity requestOtp(String phone) throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        Button submit = login.findViewById(R.id.btn_submit);
        EditText inputPhone = login.findViewById(R.id.input_phone);
        inputPhone.getText().append(phone.substring(0, 5) + "-" + phone.substring(5, 9));
        assertFalse("9 digits, the dash not taken, keep the button disabled", submit.isEnabled());
        inputPhone.setText(phone);
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitFor("the OTP", () -> SERVER.otp(phone) != null && login.curPhone != null);
        return login;
    }

    private void enterOtp(LoginActivity login, String otp) throws Exception {
        ((EditText) login.findViewById(R.id.input_phone_verification_code)).setText(otp);
        login.findViewById(R.id.btn_phone_verification_done).performClick();
    }

    @Test
    public void knownPhoneLogsInWithTheRightOtpOnly() throws Exception {
        String phone = newPhone();
        long id = newUser(phone, "Ravi");
        LoginActivity offline = start(LoginActivity.class, new Intent());
        // try-with-resources brings the network back even if the wait fails; while offline, the
        // submit ends in a toast.
        try (AutoCloseable off = offline()) {
            ((EditText) offline.findViewById(R.id.input_phone)).setText(phone);
            offline.findViewById(R.id.btn_submit).performClick();
            waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        }
        // The phone field still being shown means the screen stayed on its first step.
        assertTrue("no OTP was sent: the phone stays to send again", offline.findViewById(R.id.input_phone).isShown());
        LoginActivity login = requestOtp(phone);
        // Picks a code that is guaranteed to differ from the real one.
        String wrong = SERVER.otp(phone).equals("000000") ? "111111" : "000000";
        enterOtp(login, wrong);
        waitFor("the refusal", () -> "Invalid otp!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());

        login.findViewById(R.id.txt_resend_otp).performClick();
        // Resending shows a dialog; once it closes, the new code has been issued and SERVER.otp
        // returns it.
        waitFor("the new OTP", () -> !ShadowDialog.getLatestDialog().isShowing());
        enterOtp(login, SERVER.otp(phone));
        waitFor("home", () -> nextStarted() != null);
        MyPreferenceManager prefs = MyApplication.getInstance().getPrefManager();
        assertTrue(prefs.isLoggedIn());
        assertEquals(id, prefs.getCurUser().getUserId());
        assertEquals("Ravi", prefs.getCurUser().getName());
        // The login screen finishes itself after reaching home.
        assertTrue("back from home does not lead to the login", login.isFinishing());
    }

    @Test
    public void newPhoneSignsUpThenLogsInStraightAway() throws Exception {
        String phone = newPhone();
        LoginActivity login = requestOtp(phone);
        enterOtp(login, SERVER.otp(phone));
        // The array lets the polling lambda keep the intent it found.
        Intent[] next = new Intent[1];
        waitFor("sign-up", () -> (next[0] = nextStarted()) != null);
        assertEquals(SignupActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(phone, next[0].getStringExtra("phone"));

        SignupActivity signup = start(SignupActivity.class, next[0]);
        // An empty name is refused with a toast before any request is made.
        signup.findViewById(R.id.btn_signup).performClick();
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        ((EditText) signup.findViewById(R.id.input_name)).setText("  Meera ");
        signup.findViewById(R.id.btn_signup).performClick();
        waitFor("home", () -> (next[0] = nextStarted()) != null);
        assertEquals(LandingActivity.class.getName(), next[0].getComponent().getClassName());
        MyPreferenceManager prefs = MyApplication.getInstance().getPrefManager();
        assertEquals("Meera", prefs.getString("cur_user_name"));
        long id = prefs.getLong("cur_user_id");
        // The server now knows the phone as a user.
        assertEquals(phone, api("POST", "/user/login?", json("phone", phone)).getString("phone"));

        // Clearing preferences logs out; logging in again with the same phone must go straight
        // home with the same user id.
        prefs.clear();
        LoginActivity again = requestOtp(phone);
        enterOtp(again, SERVER.otp(phone));
        waitFor("home", () -> (next[0] = nextStarted()) != null);
        assertEquals(LandingActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(id, prefs.getLong("cur_user_id"));
    }
}
