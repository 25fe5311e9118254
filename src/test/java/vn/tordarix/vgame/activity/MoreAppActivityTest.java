/*
 * Checks MoreAppActivity's listing by category. The first test opens an app's details, taps its
 * more link and builds MoreAppActivity from the intent that link started. It then checks the title
 * and the item count against the category's apps, and that tapping the first row opens details for
 * the content whose id travels as content_id. The second test puts every server content in
 * category 3, waits for a first load of 10 items and hands the list to HomeFragmentTest's paging
 * helpers.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.DetailFragmentTest;
import vn.tordarix.vgame.fragment.HomeFragmentTest;

/** Job 17: the details' "more" link lists the other apps of the app's category. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppActivityTest {

    @Before
    public void setUp() throws Exception {
        // The second test changes every content's categories, so the portal is restarted before
        // each test.
        Portal.restart();
    }

    @Test
    public void moreLinkListsTheAppsOfTheAppsCategory() throws Exception {
        DetailAppItalledActivity detail = DetailFragmentTest.open(6, "Block Master", 0);
        DetailFragmentTest.view(detail).findViewById(R.id.tvMore).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(MoreAppActivity.class.getName(), intent.getComponent().getClassName());
        MoreAppActivity more = Robolectric.buildActivity(MoreAppActivity.class, intent).setup().get();
        assertEquals("Puzzle", more.getSupportActionBar().getTitle());
        final RecyclerView list = (RecyclerView) more.findViewById(R.id.lstMoreApps);
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // Row order is not asserted: the adapter must hold exactly these six apps, and the first
        // shown row must be one of them.
        List<String> puzzle = Arrays.asList("Block Master", "Color Link", "Word Quest", "Gem Cascade", "Sudoku Daily", "Badminton Star");
        assertEquals(puzzle.size(), list.getAdapter().getItemCount());
        String first = MainActivityStartTest.texts(list, R.id.tvAppName).get(0);
        assertTrue(first, puzzle.contains(first));
        list.getChildAt(0).performClick();
        // The started intent is read from the application's shadow, not the activity's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailAppItalledActivity.class.getName(), open.getComponent().getClassName());
        // The content_id extra is looked up in the server's contents, and its name must be the
        // tapped row's name.
        assertEquals(Portal.server().contents.get(open.getIntExtra("content_id", 0)).name, first);
    }

    @Test
    public void theNextPageIsAskedForOnce() throws Exception {
        for (PortalServer.Content c : Portal.server().contents.values()) {
            // Adding category 3 to every content makes that category hold all of the server's
            // contents.
            c.categories.add(3);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreAppActivity.class).putExtra("CATEGORY", 3);
        final RecyclerView list = (RecyclerView) Robolectric.buildActivity(MoreAppActivity.class, intent).setup().get()
                .findViewById(R.id.lstMoreApps);
        // The first load must hold exactly 10 items before paging starts.
        Portal.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        HomeFragmentTest.nudgeAtEnd(list);
        // scrollToEnd is given the server's total content count as the number the list should
        // reach.
        HomeFragmentTest.scrollToEnd(list, Portal.server().contents.size());
    }
}
