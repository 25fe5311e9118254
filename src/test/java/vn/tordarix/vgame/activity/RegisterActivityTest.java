/*
 * Drives the registration flow through Robolectric against the in-process portal server, from the
 * login screen's register link through the OTP dialog and back to the main screen. Each test
 * starts from a restarted portal. openRegister chains helpers from other test classes to reach
 * RegisterActivity, register fills the three fields and taps the button, and confirm answers
 * whichever alert dialog was shown last. The assertions read both the UI (toasts, dialog fields,
 * started intents) and the server's user and token maps, so each test checks that client and
 * server agree.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.models.MsisdnGetter;

/** Jobs 3 and 4: registering from the login screen's register link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void startPortal() throws Exception {
        // A fresh server for each test means a number registered in one test, such as 0955555555,
        // is not already taken in the next.
        Portal.restart();
    }

    /** On Wi-Fi the number cannot be detected, so the register link opens RegisterActivity. */
    static Activity openRegister() throws Exception {
        // tapAccountRow on a freshly launched main screen leads to the login screen because nobody
        // is signed in after the restart.
        Activity login = LoginActivityTest.tapAccountRow(MainActivityStartTest.launch());
        login.findViewById(R.id.txtRegister).performClick();
        // getNextStartedActivity pops the intent the register link fired, and building the
        // activity from that intent keeps whatever the login screen put into it.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    /**
     * Types the three fields in order and taps register without waiting. Local field checks toast
     * at once, but checks that reach the server need the caller to wait for the toast.
     */
    static void register(Activity register, String phone, String password, String rePassword) {
        LoginActivityTest.type(register, R.id.edtPhoneNumber, phone);
        LoginActivityTest.type(register, R.id.edtPassword, password);
        LoginActivityTest.type(register, R.id.edtRePassword, rePassword);
        register.findViewById(R.id.btnRegister).performClick();
    }

    /** Types code into the OTP dialog and confirms it. */
    static void confirm(String code) {
        // Takes the most recent dialog, so it must run after the OTP dialog has opened and before
        // any other dialog appears.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edKey)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registerThenConfirmOtpSignsIn() throws Exception {
        Activity register = openRegister();
        register(register, "0955555555", "abcdef", "abcdef");
        // Only the prefix is waited for because the code is server state; the full text is
        // compared next against the stored user's otp.
        LoginActivityTest.waitToast("Your verification code is ");
        // Registration stores the user under the phone number, not yet verified until the code is
        // confirmed.
        PortalServer.User user = Portal.server().users.get("0955555555");
        assertEquals("Your verification code is " + user.otp, ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The OTP dialog comes prefilled with the number that was just registered.
        assertEquals("0955555555", ((EditText) dialog.findViewById(R.id.edPhone)).getText().toString());
        confirm(user.otp);
        // Confirming finishes the register screen, and the toast, the verified flag and the
        // started intent are checked only after that.
        LoginActivityTest.waitFinishing(register);
        assertEquals("Your account is verified", ShadowToast.getTextOfLatestToast());
        assertTrue(user.verified);
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP lets the MainActivity already on the stack be reused rather than stacking a
        // second one.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The client's token must map on the server to this user's id, which shows that confirming
        // also signed the user in.
        assertEquals(Portal.server().tokens.get(VGameApplication.access_token), (Integer) user.id);
    }

    @Test
    public void registerFieldChecksAndServerRefusals() throws Exception {
        Activity register = openRegister();
        // The calls below reuse one screen and break one rule each, and each is refused locally
        // with an immediate toast, so no waiting is needed. With both passwords empty the message
        // is please_enter_info rather than password_empty.
        register(register, "0955555555", "", "");
        assertEquals(register.getString(R.string.please_enter_info), ShadowToast.getTextOfLatestToast());
        register(register, "", "abcdef", "abcdef");
        assertEquals(register.getString(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
        register(register, "0955555555", "", "abcdef");
        assertEquals(register.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        register(register, "0955555555", "abcdef", "");
        assertEquals(register.getString(R.string.repassword_empty), ShadowToast.getTextOfLatestToast());
        // "abc" has 3 characters, which is below the 6 to 20 range.
        register(register, "0955555555", "abc", "abc");
        assertEquals(register.getString(R.string.PleaseChooseAPasswordBetween6_20Characters), ShadowToast.getTextOfLatestToast());
        register(register, "0955555555", "abcdef", "abcdeg");
        assertEquals(register.getString(R.string.NewPassWordsDoNotMatch), ShadowToast.getTextOfLatestToast());
        // This number is already seeded on the server, so it passes the local checks and is
        // refused remotely, hence the wait.
        register(register, "0911111111", "abcdef", "abcdef");
        LoginActivityTest.waitToast("This phone number is already registered");

        register(register, "0955555555", "abcdef", "abcdef");
        LoginActivityTest.waitToast("Your verification code is ");
        // Any code other than the stored one is refused, and the access token staying empty shows
        // that nothing signed in.
        confirm("0000000");
        LoginActivityTest.waitToast("Wrong verification code");
        assertEquals("", VGameApplication.access_token);
        // Fails on any EventBus log at ERROR level or above, so an error raised while handling
        // these refusals fails the test even when the toasts look right.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventBus.TAG)) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void detectedUnknownNumberRegistersInOneTap() throws Exception {
        // On mobile data the number is detected and known not to exist, so the register link
        // creates the account directly instead of opening RegisterActivity. The login screen then
        // finishes and the drawer row shows the new number.
        MainActivity main = MainActivityMsisdnTest.launchOnMobileData("0900000009", MsisdnGetter.CAN_DETECT_NOT_EXIST_PHONE);
        Activity login = LoginActivityTest.tapAccountRow(main);
        login.findViewById(R.id.txtRegister).performClick();
        LoginActivityTest.waitFinishing(login);
        assertEquals("Account created for 0900000009", ShadowToast.getTextOfLatestToast());
        assertEquals("0900000009", MainActivityMsisdnTest.accountRow(main));
    }
}
