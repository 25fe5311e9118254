/*
 * Robolectric tests that drive the free-zone list opened from the main screen's drawer against a
 * local portal. They check its title and row status labels, that rebinding a row clears its icon,
 * that paging to the end and a failed page leave the screen usable, and that a rejected session
 * signs the user out. Each test launches the main activity, opens the zone through the drawer
 * helper and then reads views by id. The portal is restarted before every test, so each test
 * starts from the same server state.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.adapter.AppByTypeAdapter;

/** Job 16: the free zone from the drawer (AppByTypeFragment), its paging and a 401 on it. */
@RunWith(RobolectricTestRunner.class)
public class AppByTypeFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so a test that stops the server or clears its tokens does not
        // affect the next one.
        Portal.restart();
    }

    @Test
    public void freeZoneListsFreeAppsAndStopsPagingAtTheLastPage() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        // tapDrawer returns the opened fragment; its root view is what the lookups below search.
        View zone = HomeFragmentTest.tapDrawer(activity, "Free zone", AppByTypeFragment.class, R.id.rvListApp).getView();
        assertEquals("Free zone", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) zone.findViewById(R.id.rvListApp);
        // Comparing as sets checks that every visible row's status text is Free, whatever the
        // number of rows; a row with any other status would add a second element and fail.
        assertEquals(new HashSet<>(Collections.singletonList("Free")),
                new HashSet<>(MainActivityStartTest.texts(list, R.id.tvAppStatus)));
        // a row reused for an app without a logo drops the icon it showed
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        ((AppByTypeAdapter) list.getAdapter()).getItemAtPostion(1).logos = null;
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(row, 1);
        // Row 0's holder is bound again to item 1 after item 1's logos were nulled, as when a row
        // is recycled; the icon must end up empty rather than keep the drawable from the first
        // bind.
        assertNull(((ImageView) row.itemView.findViewById(R.id.ivAppIcon)).getDrawable());
        HomeFragmentTest.nudgeAtEnd(list);
        HomeFragmentTest.scrollToEnd(list, 19);
        // The main panel is still visible after paging reached the last page.
        assertEquals(View.VISIBLE, zone.findViewById(R.id.main).getVisibility());
    }

    @Test
    public void leavingBeforeAFailedPageAnswersIsSafe() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        View zone = HomeFragmentTest.tapDrawer(activity, "Free zone", AppByTypeFragment.class, R.id.rvListApp).getView();
        // Stopping the server after the first page has loaded makes the next page request fail.
        Portal.server().stop();
        HomeFragmentTest.nudgeAtEnd((RecyclerView) zone.findViewById(R.id.rvListApp));
        // Goes back while that failing request may still be pending; the test passes if no
        // exception is thrown when the failure arrives after the screen is gone.
        HomeFragmentTest.backAndSettle(activity);
    }

    @Test
    public void a401SignsOutAndReloads() throws Exception {
        Portal.signIn("0911111111");
        final MainActivity activity = MainActivityStartTest.launch();
        // Clearing the server's tokens makes the token signed in above unknown to it, so the
        // zone's request is rejected.
        Portal.server().tokens.clear();
        View zone = HomeFragmentTest.tapDrawer(activity, "Free zone", AppByTypeFragment.class, R.id.rvListApp).getView();
        // Waits until the drawer's first title reads Log in, the signed-out state.
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Log in".equals(MainActivityStartTest.texts(activity.findViewById(R.id.navigation_drawer),
                        R.id.tvDrawerTitle).get(0));
            }
        });
        // The sign-out empties both the in-memory token and every stored preference.
        assertEquals("", VGameApplication.access_token);
        assertTrue(VGameApplication.sharedPreferences.getAll().isEmpty());
        // the reload shows page 1 once
        HomeFragmentTest.scrollToEnd((RecyclerView) zone.findViewById(R.id.rvListApp), 19);
    }
}
