/*
 * Robolectric tests for the VIP zone opened from the main activity's drawer. openVipZone launches
 * the activity, taps the drawer row and waits for a named package row. pkg, text and press then
 * find a row, read its labels and answer the confirmation dialogs. The tests cover buying and
 * cancelling a package after confirmation, a signed-out user and a dropped session. They also
 * cover a server that has stopped, a failed next page, and a buy answer that arrives after the
 * zone is gone. The field main is set by each test before pkg is used.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.LoginActivity;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;

/**
 * Job 33: the VIP zone from the drawer, its packages, and buying or cancelling one after its
 * confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class VipZoneFragmentTest {
    /**
     * Activity of the current test; pkg searches its package list, so each test must set this
     * before calling pkg.
     */
    private MainActivity main;

    @Before
    public void startPortal() throws Exception {
        Portal.restart();
    }

    static String text(View row, int id) {
        // Reads the text of a TextView child of a row, including a button's label.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Presses a dialog button; the dialog hands the press to its listener through the looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling the looper, the dialog's listener would not have run yet when the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Predicate for Portal.waitUntil; it is false while no toast has shown, since equals with null
     * gives false.
     */
    static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Opens the VIP zone from the drawer and waits until it shows the package name. */
    public static MainActivity openVipZone(final String name) throws Exception {
        final MainActivity main = MainActivityStartTest.launch();
        MainActivityStartTest.row(main.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle, main.getString(R.string.vip_zone)).performClick();
        // The package list exists only once the fragment's view is created, so it is null-checked
        // before searching rows.
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View list = main.findViewById(R.id.rvListPackage);
                return list != null && MainActivityStartTest.row(list, R.id.tvPackageName, name) != null;
            }
        });
        return main;
    }

    private View pkg(String name) {
        // Gives null when no row shows that name, which is why callers that poll test for null.
        return MainActivityStartTest.row(main.findViewById(R.id.rvListPackage), R.id.tvPackageName, name);
    }

    @Test
    public void buyAndCancelAfterConfirmation() throws Exception {
        Portal.signIn("0911111111");
        main = openVipZone("VIP Month");
        assertEquals(main.getString(R.string.vip_zone), main.getSupportActionBar().getTitle());
        // Only the start of the price is checked: the confirm message shows this price as "2.000
        // VND", so the row's text may carry a currency suffix.
        assertTrue(text(pkg("VIP Day"), R.id.tvPackagePrice).startsWith("2.000"));
        assertEquals("Free downloads: 3", text(pkg("VIP Day"), R.id.tvPeriod));
        // The signed-in user holds no day package, so its button offers to register; the week
        // package is already held, so it offers to unsubscribe.
        assertEquals("Register", text(pkg("VIP Day"), R.id.btnBuyPackage));
        assertEquals("Unsubscribe", text(pkg("VIP Week"), R.id.btnBuyPackage));

        pkg("VIP Day").findViewById(R.id.btnBuyPackage).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Buy the VIP Day package for 2.000 VND?", shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        // Buying is refused by the carrier charge, so a toast is shown and the server records no
        // day package for the user.
        Portal.waitUntil(toast("Payment required: your carrier account could not be charged for the VIP Day package."));
        assertFalse(Portal.server().users.get("0911111111").packages.containsKey(1));

        pkg("VIP Week").findViewById(R.id.btnBuyPackage).performClick();
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the button of a held package asks to drop it rather than to buy it.
        assertEquals(main.getString(R.string.drop_package_message), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The result of the cancellation arrives as a new dialog; its absence is checked
                // first, because no dialog may exist yet.
                return ShadowAlertDialog.getLatestAlertDialog() != null && "The VIP Week package was cancelled".equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            }
        });
        assertFalse(Portal.server().users.get("0911111111").packages.containsKey(2));
        // Dismissing the result dialog comes before the row refreshes, so the test then polls
        // until the week row's button reads "Register".
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View row = pkg("VIP Week");
                return row != null && "Register".equals(text(row, R.id.btnBuyPackage));
            }
        });
    }

    @Test
    public void signedOutBuyAsksToLogIn() throws Exception {
        main = openVipZone("VIP Day");
        // Signed out, even the week package offers "Register", since no package can be shown as
        // held.
        assertEquals("Register", text(pkg("VIP Week"), R.id.btnBuyPackage));
        pkg("VIP Day").findViewById(R.id.btnBuyPackage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.nologin), shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void staleSessionAndNoAnswer() throws Exception {
        Portal.signIn("0911111111");
        main = openVipZone("VIP Day");
        // the portal drops the session: buying answers 401, so a toast and the login prompt
        Portal.server().tokens.clear();
        // The session's token was cleared on the server, so the buy request is rejected as
        // unauthorised.
        pkg("VIP Day").findViewById(R.id.btnBuyPackage).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The rejection shows a toast and then a login prompt with the same text.
        Portal.waitUntil(toast(main.getString(R.string.requide_login)));
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.requide_login), shadowOf(login).getMessage().toString());
        // The negative button closes the prompt without starting the login screen.
        press(login, DialogInterface.BUTTON_NEGATIVE);

        // no answer at all
        Portal.server().stop();
        // With the server stopped, the buy gets no answer and the connection-error toast is
        // expected.
        pkg("VIP Day").findViewById(R.id.btnBuyPackage).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Portal.waitUntil(toast(main.getString(R.string.error_connect)));
    }

    /** Issue 22: a next page with no answer keeps the packages; a buy answered after the zone is gone. */
    @Test
    public void failedNextPageKeepsPackagesAndLateBuyAnswerIsDropped() throws Exception {
        // Ten more packages make the list long enough that scrolling to its end asks for a further
        // page.
        for (int i = 0; i < 10; i++) {
            PortalServer.Pkg p = new PortalServer.Pkg();
            p.id = 100 + i;
            p.name = "Extra " + i;
            p.description = "";
            p.days = 1;
            Portal.server().packages.put(p.id, p);
        }
        Portal.signIn("0911111111");
        main = openVipZone("VIP Day");
        final Fragment zone = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The server is stopped before scrolling, so the next-page request gets no answer.
        Portal.server().stop();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rvListPackage);
        list.scrollBy(0, 100000);
        Portal.waitUntil(toast(main.getString(R.string.error_connect)));
        // After the failed page, the zone's main content stays visible, so the packages already
        // loaded are kept.
        assertEquals(View.VISIBLE, zone.getView().findViewById(R.id.main).getVisibility());

        list.getChildAt(0).findViewById(R.id.btnBuyPackage).performClick();
        // The looper is not idled here, so the confirm's listener is still queued; the back step
        // posted next runs after it, before any answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the user goes back right after confirming, before the answer
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                main.getSupportFragmentManager().popBackStackImmediate();
            }
        });
        final long end = System.currentTimeMillis() + 1000;
        // One second of waiting gives a late buy answer time to arrive after the zone has left.
        Portal.waitUntil(() -> System.currentTimeMillis() > end);
        // The zone must be detached once the back step has run, while the test itself finishing
        // without an exception shows the late answer was dropped.
        assertFalse(zone.isAdded());
    }

    @Test
    public void listWithStaleSessionShowsLoginPanel() throws Exception {
        Portal.signIn("0911111111");
        main = MainActivityStartTest.launch();
        // The token is cleared after launch but before opening the zone, so the package request
        // itself is rejected.
        Portal.server().tokens.clear();
        MainActivityStartTest.row(main.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle, main.getString(R.string.vip_zone)).performClick();
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View vip = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
                return vip.findViewById(R.id.rvListPackage) != null && vip.findViewById(R.id.error).getVisibility() == View.VISIBLE;
            }
        });
        View error = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.error);
        // The panel shows the no-login text, and its retry button is relabelled as a login button.
        assertEquals(main.getString(R.string.nologin), text(error, R.id.error_subtitle));
        assertEquals(main.getString(R.string.login), text(error, R.id.error_retry));
        error.findViewById(R.id.error_retry).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // After the rejection, the drawer's first title changes to the login label, meaning the
        // app now treats the user as signed out.
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.getString(R.string.login).equals(
                        MainActivityStartTest.texts(main.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle).get(0));
            }
        });
    }
}
