/*
 * Robolectric tests for editing one's own profile, which is reached from Home through the profile
 * screen. A successful edit must be saved on the server, close the edit screen, and show the new
 * name both in the drawer's account row and on the profile screen. A refused edit keeps the screen
 * open. A save after the server's tokens are cleared leads to LoginActivity and leaves
 * access_token empty.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;

/** Job 9: editing the own profile from the profile's edit button. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @Before
    public void startPortal() throws Exception {
        // Each test starts from a restarted server and a fresh app.
        Portal.restart();
    }

    /** Taps view id on the profile and starts the screen it opens. */
    static Activity tapOnProfile(Activity profile, int id) {
        profile.findViewById(id).performClick();
        // Takes the activity the tap asked for off the queue and builds it fully, whatever class
        // that is.
        Intent next = shadowOf(profile).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivityTest.classOf(next), next).setup().get();
    }

    @Test
    public void editedNameIsSavedAndShown() throws Exception {
        Portal.signIn("0911111111");
        MainActivity main = MainActivityStartTest.launch();
        Activity profile = UserProfileTest.openProfile(main);
        Activity edit = tapOnProfile(profile, R.id.btnEditProfile);
        // Typing waits until the form is filled from the server, with the company field as the
        // sign that it is, so the loaded values don't replace the typed ones.
        UserProfileTest.waitText(edit, R.id.edtCompany, "Tordarix");
        LoginActivityTest.type(edit, R.id.edtFullName, "An Nguyen");
        edit.findViewById(R.id.btnEditProfile).performClick();
        // A successful save finishes the edit screen, and only then are the toast and server
        // checked.
        LoginActivityTest.waitFinishing(edit);
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        assertEquals("An Nguyen", Portal.server().users.get("0911111111").full_name);
        // The drawer's account row already shows the new name.
        assertEquals("An Nguyen", MainActivityMsisdnTest.accountRow(main));
        // The profile screen that stayed open reloads and shows the name too.
        UserProfileTest.waitText(profile, R.id.tvFullName, "An Nguyen");
    }

    @Test
    public void refusedEditStaysOpenAndExpiredSessionLeadsToLogin() throws Exception {
        Portal.signIn("0911111111");
        Activity profile = UserProfileTest.openProfile(MainActivityStartTest.launch());
        Activity edit = tapOnProfile(profile, R.id.btnEditProfile);
        UserProfileTest.waitText(edit, R.id.edtCompany, "Tordarix");
        LoginActivityTest.type(edit, R.id.edtEmail, "not-an-email");
        edit.findViewById(R.id.btnEditProfile).performClick();
        // The invalid email is refused with this toast and the screen stays open.
        LoginActivityTest.waitToast("Please enter a valid email address");
        assertFalse(edit.isFinishing());

        // With the server's tokens gone, the next save is refused as a lapsed session.
        Portal.server().tokens.clear();
        LoginActivityTest.type(edit, R.id.edtEmail, "an@mail.example");
        edit.findViewById(R.id.btnEditProfile).performClick();
        LoginActivityTest.waitToast("Please log in");
        assertEquals(LoginActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The lapsed session also empties the in-memory token.
        assertEquals("", VGameApplication.access_token);
    }
}
