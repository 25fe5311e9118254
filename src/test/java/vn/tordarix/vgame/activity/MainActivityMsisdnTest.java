/*
 * Drives MainActivity through network changes and checks how the app reacts to the phone number
 * the portal server reports. switchTo sets an active connection of a given type through
 * Robolectric's ConnectivityManager shadow and sends the connectivity broadcast. detected polls
 * the application's msisdnDectect state. launchOnMobileData chains these steps: it sets the
 * server's number, launches on Wi-Fi through MainActivityStartTest.launch, switches to mobile data
 * and waits for the expected detection result.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.models.MsisdnGetter;

/** Job 1: MainActivity's connectivity receiver signs in by the carrier's number and out on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMsisdnTest {

    @Before
    public void startPortal() throws Exception {
        // The tests change server fields such as msisdn, so the portal is restarted before each
        // test.
        Portal.restart();
    }

    /** The device switches to network type (ConnectivityManager.TYPE_*) and broadcasts the change. */
    static void switchTo(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast so that whatever handles
        // CONNECTIVITY_ACTION reads the new type; setting it afterwards would report the previous
        // connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // A sticky broadcast is also delivered to receivers that register after it was sent.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static Callable<Boolean> detected(final MsisdnGetter state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The state is read again on each poll, so waitUntil returns as soon as detection
                // reaches the expected state.
                return VGameApplication.getInstance().msisdnDectect == state;
            }
        };
    }

    /** Launches MainActivity on Wi-Fi, then moves to mobile data where the carrier reports msisdn. */
    static MainActivity launchOnMobileData(String msisdn, MsisdnGetter expected) throws Exception {
        // The number must be on the server before the switch to mobile data, because the detection
        // it triggers is what reads it.
        Portal.server().msisdn = msisdn;
        MainActivity activity = MainActivityStartTest.launch();
        switchTo(ConnectivityManager.TYPE_MOBILE);
        Portal.waitUntil(detected(expected));
        return activity;
    }

    static String accountRow(MainActivity activity) {
        // The first drawer row holds the account name when signed in and the login label
        // otherwise; get(0) throws if no drawer row is shown.
        return MainActivityStartTest.texts(activity.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle).get(0);
    }

    @Test
    public void mobileDataSignsInKnownNumberAndWifiSignsOut() throws Exception {
        MainActivity activity = launchOnMobileData("0911111111", MsisdnGetter.CAN_DETECT_EXIST_PHONE);
        // Idling the main looper runs the UI work posted by detection, so the toast and the drawer
        // row are current before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Signed in as 0911111111", ShadowToast.getTextOfLatestToast());
        assertEquals("Nguyen Van An", accountRow(activity));
        assertFalse(VGameApplication.access_token.isEmpty());

        // Moving back to Wi-Fi must clear the session in three places: the drawer row, the stored
        // access_token preference and the in-memory token.
        switchTo(ConnectivityManager.TYPE_WIFI);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login), accountRow(activity));
        assertEquals("", VGameApplication.sharedPreferences.getString("access_token", ""));
        assertEquals("", VGameApplication.access_token);
    }

    @Test
    public void unknownOrUndetectedNumberLeavesRegisterPathOpen() throws Exception {
        MainActivity activity = launchOnMobileData("0900000002", MsisdnGetter.CAN_DETECT_NOT_EXIST_PHONE);
        // A number the server does not know is detected but signs no one in, so the drawer still
        // offers login.
        assertEquals(activity.getString(R.string.login), accountRow(activity));

        // With no number on the server, the same switch to mobile data ends in CANNOT_DETECT and a
        // toast instead.
        Portal.server().msisdn = null;
        switchTo(ConnectivityManager.TYPE_MOBILE);
        Portal.waitUntil(detected(MsisdnGetter.CANNOT_DETECT));
        assertEquals("Your phone number cannot be detected on this network", ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.login), accountRow(activity));
    }
}
