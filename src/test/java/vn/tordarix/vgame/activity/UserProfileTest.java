/*
 * Exercises the profile screen opened from the drawer's account row: own fields, bought packages,
 * tabs, logout, a friend's profile, the paged history tab and recovery from an expired session.
 * openProfile, waitText, tab and rows are small helpers that click or poll until the UI reaches a
 * given state. Server data is seeded through Portal before the screen opens, and times are built
 * with afternoon so that displayed clock times can be checked exactly.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.event.EditProfileSucessEvent;
import vn.tordarix.vgame.fragment.UserInfoFragment;
import vn.tordarix.vgame.view.PackageView;

/** Jobs 7, 8, 11 and 12: the profile opened from the drawer's account row. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Before
    public void startPortal() throws Exception {
        // A fresh server per test, so packages and transactions added by one test do not leak into
        // another.
        Portal.restart();
    }

    /** Signed in as user 1, the drawer's account row opens the own profile; waits for its fields. */
    static Activity openProfile(MainActivity main) throws Exception {
        // With a user signed in, tapAccountRow leads to the profile rather than the login screen.
        final Activity profile = LoginActivityTest.tapAccountRow(main);
        // The name arrives from the server asynchronously, so once it shows, the other fields are
        // loaded too.
        waitText(profile, R.id.tvFullName, "Nguyen Van An");
        return profile;
    }

    /**
     * Polls until the TextView under root shows exactly text. root can be any view, so a
     * fragment's view works as well, as the own-profile check later uses.
     */
    static void waitText(final View root, final int id, final String text) throws Exception {
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) root.findViewById(id)).getText().toString());
            }
        });
    }

    static void waitText(Activity activity, int id, String text) throws Exception {
        // The decor view covers the whole window, so any id on the screen can be found.
        waitText(activity.getWindow().getDecorView(), id, text);
    }

    /** Taps tab index of the profile's TabPageIndicator and returns the page shown. */
    static View tab(Activity profile, int index) {
        // The indicator's first child holds one child per tab, in tab order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.titleTabIndicator)).getChildAt(0);
        tabs.getChildAt(index).performClick();
        ViewPager pager = (ViewPager) profile.findViewById(R.id.viewPager);
        // Confirms that the click actually moved the pager to that page.
        assertEquals(index, pager.getCurrentItem());
        return pager.getChildAt(index);
    }

    static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts adapter items rather than attached children, so rows that are off screen
                // still count.
                return list.getAdapter().getItemCount() == count;
            }
        };
    }

    @Test
    public void ownProfileShowsFieldsPackagesAndTabs() throws Exception {
        Portal.signIn("0911111111");
        // Package 2 expires five days ahead at 15:04:05, which lets the displayed time be checked
        // exactly.
        Portal.server().users.get("0911111111").packages.put(2, afternoon(5));
        Activity profile = openProfile(MainActivityStartTest.launch());
        assertEquals("0911111111", ((TextView) profile.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("an@mail.example", ((TextView) profile.findViewById(R.id.tvEmail)).getText().toString());
        assertEquals("Tordarix", ((TextView) profile.findViewById(R.id.tvCompany)).getText().toString());
        assertEquals("0911111111", ((TextView) profile.findViewById(R.id.tvPhone)).getText().toString());
        LinearLayout packages = (LinearLayout) profile.findViewById(R.id.linearBoughtPackage);
        assertEquals(1, packages.getChildCount());
        assertEquals("VIP Week", ((PackageView) packages.getChildAt(0)).tvNamePackage.getText().toString());
        // Only the time part is checked, so the test does not depend on the date format.
        assertTrue(((PackageView) packages.getChildAt(0)).tvExpiredDatePackage.getText().toString().endsWith(" 15:04:05"));

        ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.findViewById(R.id.titleTabIndicator)).getChildAt(0);
        // Tab 1 must be history and tab 2 friends; tab 0 is the info page the test returns to.
        assertEquals(profile.getString(R.string.history), ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(profile.getString(R.string.friend), ((TextView) tabs.getChildAt(2)).getText().toString());
        tab(profile, 2);
        tab(profile, 0);

        // issue 22: a reload lists each package once; the factory without arguments shows the own profile
        Portal.server().users.get("0911111111").packages.put(1, System.currentTimeMillis() / 1000 + 86400);
        EventBus.getDefault().post(new EditProfileSucessEvent());
        Portal.waitUntil(() -> {
            boolean day = false;
            for (int i = 0; i < packages.getChildCount(); i++) {
                day |= "VIP Day".equals(((PackageView) packages.getChildAt(i)).tvNamePackage.getText().toString());
            }
            return day;
        });
        assertEquals(2, packages.getChildCount());
        // getNewInstance without arguments is added into FLFriend, and it must show the signed-in
        // user's name.
        Fragment own = UserInfoFragment.getNewInstance();
        ((UserProfile) profile).getSupportFragmentManager().beginTransaction().add(R.id.FLFriend, own).commitNow();
        waitText(own.getView(), R.id.tvFullName, "Nguyen Van An");
    }

    @Test
    public void logoutClearsSessionAndDrawer() throws Exception {
        String token = Portal.signIn("0911111111");
        MainActivity main = MainActivityStartTest.launch();
        Activity profile = openProfile(main);
        profile.findViewById(R.id.btnLogout).performClick();
        LoginActivityTest.waitFinishing(profile);
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertEquals("", VGameApplication.access_token);
        // Both the static field and the stored preference are cleared, so the session is not
        // restored from storage.
        assertEquals("", VGameApplication.sharedPreferences.getString("access_token", ""));
        assertEquals(main.getString(R.string.login), MainActivityMsisdnTest.accountRow(main));
        // The server has dropped the token as well.
        assertTrue(!Portal.server().tokens.containsKey(token));
    }

    @Test
    public void friendRowOpensFriendProfile() throws Exception {
        Portal.signIn("0911111111");
        Activity profile = openProfile(MainActivityStartTest.launch());
        RecyclerView friends = (RecyclerView) tab(profile, 2).findViewById(R.id.rvListContact);
        // This user has exactly one friend.
        Portal.waitUntil(rows(friends, 1));
        friends.getChildAt(0).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        // The friend's profile is a second UserProfile built from the intent fired by the row.
        UserProfile friend = Robolectric.buildActivity(UserProfile.class, next).setup().get();
        waitText(friend, R.id.tvEmail, "binh@mail.example");
        // The title and name hold a name with Vietnamese characters, written as Unicode escapes.
        assertEquals("Tr\u1ea7n Th\u1ecb B\u00ecnh", friend.getSupportActionBar().getTitle());
        assertEquals("Tr\u1ea7n Th\u1ecb B\u00ecnh", ((TextView) friend.findViewById(R.id.tvFullName)).getText().toString());
        // The logout button and own-profile section are hidden when viewing someone else's
        // profile.
        assertEquals(View.GONE, friend.findViewById(R.id.btnLogout).getVisibility());
        assertEquals(View.GONE, friend.findViewById(R.id.lnMysefl).getVisibility());
    }

    @Test
    public void historyTabPagesOnScroll() throws Exception {
        PortalServer.User user = Portal.server().users.get("0911111111");
        // Adds eight transactions between 40 and 47 days old. The first is then moved to yesterday
        // at 15:04:05, which makes it the newest row.
        for (int i = 0; i < 8; i++) {
            PortalServer.Transaction t = new PortalServer.Transaction();
            t.id = 900 + i;
            t.type = "3";
            t.cost = 10000;
            t.package_name = "VIP Week";
            t.time = System.currentTimeMillis() / 1000 - (40 + i) * 86400L;
            user.transactions.add(t);
        }
        user.transactions.get(0).time = afternoon(-1);
        Portal.signIn("0911111111");
        Activity profile = openProfile(MainActivityStartTest.launch());
        RecyclerView history = (RecyclerView) tab(profile, 1).findViewById(R.id.lstTransaction);
        // The seeded 7 plus these 8 give 15 transactions: a first page of 10, and 5 more after
        // scrolling.
        Portal.waitUntil(rows(history, 10));
        // the newest row's time, on a 24-hour clock
        assertTrue(((TextView) history.getChildAt(0).findViewById(R.id.tv_time)).getText().toString().endsWith(" 15:04:05"));
        history.scrollBy(0, 100000);
        Portal.waitUntil(rows(history, 15));

        // Setting the server's msisdn and switching to mobile data makes the app detect the
        // number, and the history reloads back to its first page of 10.
        Portal.server().msisdn = "0911111111";
        MainActivityMsisdnTest.switchTo(ConnectivityManager.TYPE_MOBILE);
        Portal.waitUntil(rows(history, 10));
    }

    /** 15:04:05 on the day days from today, in seconds. */
    private static long afternoon(int days) {
        // Uses the default time zone, so the local time shown matches 15:04:05.
        Calendar c = Calendar.getInstance();
        // The date is shifted before the time is fixed; for example, afternoon(-1) gives yesterday
        // at 15:04:05.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, 15);
        c.set(Calendar.MINUTE, 4);
        c.set(Calendar.SECOND, 5);
        // The result is in seconds, the unit the server stores.
        return c.getTimeInMillis() / 1000;
    }

    /** An expired session on the profile leads to the login screen; logging in reloads profile and history. */
    @Test
    public void expiredSessionLeadsToLoginAndLoginReloadsHistory() throws Exception {
        Portal.signIn("0911111111");
        MainActivity main = MainActivityStartTest.launch();
        // Tokens are cleared after launch, so the main screen still treats the user as signed in
        // while the profile's requests are refused.
        Portal.server().tokens.clear();
        final Activity profile = LoginActivityTest.tapAccountRow(main);
        final View history = tab(profile, 1);
        // Waits for both effects: the login screen has been requested, and the history tab shows
        // its error view.
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(profile).peekNextStartedActivity();
                return next != null && history.findViewById(R.id.error).getVisibility() == View.VISIBLE;
            }
        });
        // Opens the login screen from the intent the profile fired.
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertEquals("", VGameApplication.access_token);
        LoginActivityTest.logIn(login, "0911111111", "123456");
        LoginActivityTest.waitFinishing(login);
        waitText(profile, R.id.tvFullName, "Nguyen Van An");
        // After logging in, the same profile reloads and history shows the 7 seeded rows, with the
        // main view replacing the error view.
        Portal.waitUntil(rows((RecyclerView) history.findViewById(R.id.lstTransaction), 7));
        assertEquals(View.VISIBLE, history.findViewById(R.id.main).getVisibility());
    }
}
