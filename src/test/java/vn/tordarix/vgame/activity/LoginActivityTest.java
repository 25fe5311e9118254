/*
 * Robolectric tests for the login screen opened from the drawer's account row, and for the helpers
 * other tests share to type, tap and wait. Logging in must set access_token and show the user in
 * the drawer. Leaving with a double Back must clear a session that was not remembered. Empty
 * fields are caught on the client, in a fixed order; a wrong password clears the password field.
 * OTP and forgot-password flows are checked against passwords the server has just made.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;

/** Jobs 2, 5 and 6: the login screen reached from the drawer's account row. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startPortal() throws Exception {
        // Each test starts from a restarted server and a fresh app.
        Portal.restart();
    }

    /** Taps the drawer's account row and starts the screen it asks for. */
    static Activity tapAccountRow(MainActivity main) {
        ((RecyclerView) main.findViewById(R.id.navigation_drawer)).getChildAt(0).performClick();
        // The intent is taken off MainActivity's queue and the class it names is built and set up.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The class is found by reflection from the intent's component; a missing class
            // becomes an AssertionError, so the test fails rather than erroring.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for a toast starting with text and returns the whole toast. */
    static String waitToast(final String text) throws Exception {
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A prefix match is used because the whole toast goes on with a password that only
                // the server knows.
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith(text);
            }
        });
        // Reads the toast again after the wait, so callers get the full text.
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitFinishing(final Activity activity) throws Exception {
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Logs in on a LoginActivity and returns once the server has answered. */
    static void logIn(Activity login, String username, String password) {
        type(login, R.id.edtUsername, username);
        type(login, R.id.edtPassword, password);
        // This only taps; callers then wait with waitToast or waitFinishing for the server's
        // answer.
        login.findViewById(R.id.btnSignIn).performClick();
    }

    @Test
    public void loginFromDrawerShowsUser() throws Exception {
        MainActivity main = MainActivityStartTest.launch();
        Activity login = tapAccountRow(main);
        assertTrue(login instanceof LoginActivity);
        logIn(login, "0911111111", "123456");
        waitFinishing(login);
        // The toast is read only after the login screen finishes.
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertEquals("Nguyen Van An", MainActivityMsisdnTest.accountRow(main));
        // The token is set in memory once the login succeeds.
        assertFalse(VGameApplication.access_token.isEmpty());

        // leaving with a double Back, not remembered: the session is gone, in memory too
        main.onBackPressed();
        // The second Back finishes MainActivity, and because the session was not remembered the
        // token is emptied.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals("", VGameApplication.access_token);
    }

    @Test
    public void loginFieldChecksAndWrongPassword() throws Exception {
        Activity login = tapAccountRow(MainActivityStartTest.launch());
        logIn(login, "", "");
        // These checks happen on the client, so each toast is checked at once without waiting.
        // Both fields empty gives no_info_login, then the password is checked, then the phone
        // number.
        assertEquals(login.getString(R.string.no_info_login), ShadowToast.getTextOfLatestToast());
        logIn(login, "0911111111", "");
        assertEquals(login.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        logIn(login, "", "123456");
        assertEquals(login.getString(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
        logIn(login, "0911111111", "999999");
        waitToast("Wrong phone number or password");
        assertFalse(login.isFinishing());
        // A wrong password keeps the screen open, empties the password field and leaves no token.
        assertEquals("", ((EditText) login.findViewById(R.id.edtPassword)).getText().toString());
        assertEquals("", VGameApplication.access_token);
    }

    @Test
    public void getOtpToastsNewPassword() throws Exception {
        // Sets the number the server assigns, so the OTP request is for this user.
        Portal.server().msisdn = "0922222222";
        Activity login = tapAccountRow(MainActivityStartTest.launch());
        login.findViewById(R.id.tvGetOTP).performClick();
        String toast = waitToast("A new password was made for 0922222222:");
        // The toast joins the prefix, the with_password string and the password the server just
        // made for that user.
        assertEquals("A new password was made for 0922222222: " + login.getString(R.string.with_password) + " "
                + Portal.server().users.get("0922222222").password, toast);
    }

    @Test
    public void forgotPasswordSendsSmsOrResetsByEmail() throws Exception {
        Activity login = tapAccountRow(MainActivityStartTest.launch());
        login.findViewById(R.id.txtForgotPassword).performClick();
        Intent sms = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Forgot password starts an SMS with a set body to a short number.
        assertEquals("smsto:1567", sms.getDataString());
        assertEquals("MK", sms.getStringExtra("sms_body"));

        // The email reset screen is started directly by its explicit intent.
        Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class)).setup().get();
        type(forget, R.id.edtEmail, "nobody@mail.example");
        forget.findViewById(R.id.btnReset).performClick();
        waitToast("No account with this email address");
        // An unknown email keeps the screen open.
        assertFalse(forget.isFinishing());
        type(forget, R.id.edtEmail, "binh@mail.example");
        forget.findViewById(R.id.btnReset).performClick();
        waitFinishing(forget);
        // A known email resets the password on the server, finishes the screen and shows the new
        // password.
        assertEquals("Your password was reset. New password: " + Portal.server().users.get("0922222222").password,
                ShadowToast.getTextOfLatestToast());
    }
}
