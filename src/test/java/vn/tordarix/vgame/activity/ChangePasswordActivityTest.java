/*
 * Robolectric tests of changing the password against the test portal. One test checks that the new
 * password logs in and the old one is refused. The other walks through each input check on the
 * client, the server's refusal of a wrong current password, and an expired session that sends the
 * user to the login screen. Each test restarts the portal, signs in as the portal user 0911111111,
 * whose password the tests take to be 123456, and reaches the screen through the profile.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;

/** Job 10: changing the password from the profile's change-password link. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    /**
     * Restarts before each test so that users, tokens, the EventBus and cached answers from an
     * earlier test cannot leak in.
     */
    @Before
    public void startPortal() throws Exception {
        Portal.restart();
    }

    static Activity openChangePassword() throws Exception {
        // Sign-in must happen before launch so that the profile opens for a logged-in user.
        Portal.signIn("0911111111");
        Activity profile = UserProfileTest.openProfile(MainActivityStartTest.launch());
        return EditProfileActivityTest.tapOnProfile(profile, R.id.tvChangePassword);
    }

    /**
     * Fills the three fields in the order old, new, confirm, then presses the button. A check that
     * fails on the client shows its toast at once, while a server answer needs waitToast.
     */
    static void change(Activity screen, String old, String neu, String re) {
        LoginActivityTest.type(screen, R.id.edtOldPassword, old);
        LoginActivityTest.type(screen, R.id.edtNewPassword, neu);
        LoginActivityTest.type(screen, R.id.edtRePassword, re);
        screen.findViewById(R.id.btnChangePassword).performClick();
    }

    @Test
    public void newPasswordWorksAtNextLoginAndOldFails() throws Exception {
        Activity screen = openChangePassword();
        change(screen, "123456", "654321", "654321");
        LoginActivityTest.waitToast("Password changed");

        // A fresh login screen shows that the server stored the change, not just the client.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.logIn(login, "0911111111", "123456");
        LoginActivityTest.waitToast("Wrong phone number or password");
        LoginActivityTest.logIn(login, "0911111111", "654321");
        LoginActivityTest.waitFinishing(login);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordChecksServerRefusalAndExpiredSession() throws Exception {
        final Activity screen = openChangePassword();
        // Each of these checks fails before any request is sent, so the toast can be asserted at
        // once. The order shows which check wins when several fields are bad: with both old and
        // new empty, the result is change_password_fail.
        change(screen, "", "", "654321");
        assertEquals(screen.getString(R.string.change_password_fail), ShadowToast.getTextOfLatestToast());
        change(screen, "123456", "", "654321");
        assertEquals(screen.getString(R.string.new_password_fail), ShadowToast.getTextOfLatestToast());
        change(screen, "", "654321", "654321");
        assertEquals(screen.getString(R.string.old_password_fail), ShadowToast.getTextOfLatestToast());
        change(screen, "123456", "654321", "");
        assertEquals(screen.getString(R.string.re_password_fail), ShadowToast.getTextOfLatestToast());
        change(screen, "123456", "654321", "654322");
        assertEquals(screen.getString(R.string.NewPassWordsDoNotMatch), ShadowToast.getTextOfLatestToast());
        // Five characters is one short of the 6 to 20 character rule.
        change(screen, "123456", "65432", "65432");
        assertEquals(screen.getString(R.string.PleaseChooseAPasswordBetween6_20Characters), ShadowToast.getTextOfLatestToast());
        // This passes every client check, so the refusal of the wrong current password comes from
        // the server.
        change(screen, "111111", "654321", "654321");
        LoginActivityTest.waitToast("The current password is wrong");

        // Dropping every token makes the stored session invalid, so the next request is refused.
        Portal.server().tokens.clear();
        change(screen, "123456", "654321", "654321");
        // The redirect happens only after the asynchronous answer arrives, so the main looper runs
        // until a started activity appears.
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The portal's password is unchanged, so the refused request had no effect.
        assertEquals("123456", Portal.server().users.get("0911111111").password);
    }
}
