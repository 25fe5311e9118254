/*
 * Robolectric tests that open the drawer's my-games screens from the main activity and check their
 * lists against the users held by Portal.server(). Each test signs in through Portal, or stays
 * signed out, then launches the main activity and taps a drawer row. It then reads the visible
 * rows through the shared helpers of the other activity tests. In these tests, screen index 0
 * holds favourites, 1 purchased and 2 downloaded. Changes are made straight on the server's user
 * record, or read back from it, to show that the app's requests reached the portal.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.USER;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.popup;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.started;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.waitToast;
import static vn.tordarix.vgame.activity.MainActivityGetAppsTest.rows;
import static vn.tordarix.vgame.activity.MainActivityGetAppsTest.screen;
import static vn.tordarix.vgame.activity.MainActivityGetAppsTest.tapDrawer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivityTest;
import vn.tordarix.vgame.activity.LoginActivity;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;

/** Jobs 28 and 29: the drawer's my-games rows (favourites, purchased, downloaded). */
@RunWith(RobolectricTestRunner.class)
public class ManagerFragmentTest {

    /**
     * Per-test rule taken from the details-screen tests, so these tests share that class's setup
     * around each test.
     */
    @Rule
    public final TestRule fresh = DetailAppItalledActivityTest.fresh();

    @Test
    public void favouritesListAndRemoveOneFromItsPopup() throws Exception {
        // The sign-in must happen before launch so that the first list request carries this user's
        // session.
        Portal.signIn(USER);
        MainActivity main = MainActivityStartTest.launch();
        tapDrawer(main, main.getString(R.string.favorite));
        // Compared as sets because only which favourites appear matters here, not their order.
        assertEquals(new HashSet<>(Arrays.asList("Shadow Blade", "Sky Raiders", "Street Drift")),
                new HashSet<>(rows(main, 0, R.id.rvListApp, R.id.tvAppName)));

        final RecyclerView list = (RecyclerView) screen(main, 0).getView().findViewById(R.id.rvListApp);
        // Opens the row's popup menu for that name and picks the remove item by its visible label.
        popup(list, "Sky Raiders", main.getString(R.string.remove_favorite));
        waitToast("Removed from favourites");
        // Content id 2 is the removed game's id; reading the server's record proves the removal
        // reached the portal and was not only local.
        assertFalse(Portal.server().users.get(USER).favorites.contains(2));
        // Three favourites minus the removed one leaves two items in the adapter.
        assertEquals(2, list.getAdapter().getItemCount());

        // removed on a game's details screen, it leaves the list too
        DetailAppItalledActivityTest.detail(DetailAppItalledActivityTest.openDetail(1, "Shadow Blade"), R.id.btn_favorite).performClick();
        // The favourites list learns of a removal made on the details screen only later, so the
        // test polls for the count instead of asserting at once; two removals leave one item.
        Portal.waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(Portal.server().users.get(USER).favorites.contains(1));
    }

    @Test
    public void purchasedAndDownloadedRowsListMyGames() throws Exception {
        Portal.signIn(USER);
        MainActivity main = MainActivityStartTest.launch();
        tapDrawer(main, main.getString(R.string.damua));
        // Purchased games are expected newest first, and the downloaded list at the end must show
        // the same order.
        List<String> newestFirst = Arrays.asList("Block Master", "Shadow Blade", "Gem Cascade");
        assertEquals(newestFirst, rows(main, 1, R.id.rvListApp, R.id.tvAppName));
        // The adapter is expected to report four items while rows yields three names, so the
        // adapter count is checked separately.
        assertEquals(4, ((RecyclerView) screen(main, 1).getView().findViewById(R.id.rvListApp)).getAdapter().getItemCount());
        tapDrawer(main, main.getString(R.string.downloaded));
        assertEquals(newestFirst, rows(main, 2, R.id.rvListApp, R.id.tvAppName));
    }

    @Test
    public void signedOutMyGamesAskToLogIn() throws Exception {
        // No sign-in here, so every my-games tab should show the error panel instead of a list.
        final MainActivity main = MainActivityStartTest.launch();
        tapDrawer(main, main.getString(R.string.favorite));
        // Tab 1 is reached without tapping its drawer row; each of the two tabs must show the
        // no-login text, and its retry button must start the login activity.
        for (final int tab : new int[]{0, 1}) {
            // The fragment, its view and the error panel may each still be missing while tabs are
            // created, so each is null-checked before the visibility test.
            Portal.waitUntil(() -> screen(main, tab) != null && screen(main, tab).getView() != null
                    && screen(main, tab).getView().findViewById(R.id.error).getVisibility() == View.VISIBLE);
            View error = screen(main, tab).getView().findViewById(R.id.error);
            assertEquals(main.getString(R.string.nologin), ((TextView) error.findViewById(R.id.error_subtitle)).getText().toString());
            error.findViewById(R.id.error_retry).performClick();
            assertEquals(LoginActivity.class.getName(), started(null).getComponent().getClassName());
        }
        // coming back keeps the favourites' login panel
        HomeFragmentTest.pauseAndResume(main);
        // After a pause and resume, the favourites tab must keep showing the login panel rather
        // than reload into an empty list.
        assertEquals(View.VISIBLE, screen(main, 0).getView().findViewById(R.id.error).getVisibility());
    }

    @Test
    public void favouritesPageOnceAndLeavingBeforeAnEmptyAnswerIsSafe() throws Exception {
        Portal.signIn(USER);
        // Every catalogue id becomes a favourite, so the list is long enough to need more than one
        // page.
        Portal.server().users.get(USER).favorites.addAll(Portal.server().contents.keySet());
        MainActivity main = MainActivityStartTest.launch();
        tapDrawer(main, main.getString(R.string.favorite));
        rows(main, 0, R.id.rvListApp, R.id.tvAppName);
        RecyclerView list = (RecyclerView) screen(main, 0).getView().findViewById(R.id.rvListApp);
        HomeFragmentTest.nudgeAtEnd(list);
        // The full catalogue size is passed as the number of rows that scrolling to the end should
        // reach.
        HomeFragmentTest.scrollToEnd(list, Portal.server().contents.size());

        main.onBackPressed();
        // Favourites are emptied before reopening, so the next list answer is empty.
        Portal.server().users.get(USER).favorites.clear();
        tapDrawer(main, main.getString(R.string.favorite));
        // Runs the pending fragment transaction now, so the container's layout on the next line
        // reaches the new tabs and they send their list requests.
        main.getSupportFragmentManager().executePendingTransactions();
        HomeFragmentTest.layout(main.findViewById(R.id.container)); // its tabs ask for their lists
        // Leaves before the empty answer arrives; the test passes only if nothing throws, since
        // nothing is asserted afterwards.
        HomeFragmentTest.backAndSettle(main);
    }
}
