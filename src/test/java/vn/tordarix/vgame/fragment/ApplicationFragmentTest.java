/*
 * Robolectric tests for the store screen opened from the drawer. They cover its category list,
 * paging through categories, opening one category's apps, starting the details screen from an app
 * row, and the error panel when the portal gives no answer. openCategory is the shared step: it
 * clicks a category row, waits for the container to hold an AppByTypeFragment that shows rows or
 * its error panel, and checks the action bar title. The portal is restarted before each test. One
 * test adds categories to the server before the activity launches, so they are there from the
 * first request.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityGetAppsTest;
import vn.tordarix.vgame.activity.MainActivityStartTest;

/** Job 14: the drawer's store row, its categories, and a category's apps. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFragmentTest {

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    /**
     * Two waits are needed: the fragment swap happens asynchronously, and the list fills only
     * after the network answers. Accepting either rows or a visible error panel lets the
     * empty-category case return too.
     */
    private static AppByTypeFragment openCategory(final MainActivity activity, View categories, String name) throws Exception {
        MainActivityStartTest.row(categories, R.id.tvCategoryName, name).performClick();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppByTypeFragment;
            }
        });
        // Read after the first wait so it is the new fragment's view; final so the anonymous
        // Callable can use it.
        final View apps = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((RecyclerView) apps.findViewById(R.id.rvListApp)).getChildCount() > 0
                        || apps.findViewById(R.id.error).getVisibility() == View.VISIBLE;
            }
        });
        // The category name becomes the action bar title.
        assertEquals(name, activity.getSupportActionBar().getTitle());
        return (AppByTypeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void storeShowsGameCategoriesThenACategorysApps() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        View categories = HomeFragmentTest.tapDrawer(activity, "Game store", ApplicationFragment.class, R.id.rvCategoryList)
                .getView().findViewById(R.id.rvCategoryList);
        assertEquals("Game store", activity.getSupportActionBar().getTitle());
        // Arrays.asList equality checks order, so the four seeded categories must appear in
        // exactly this sequence.
        assertEquals(Arrays.asList("Action", "Puzzle", "Racing", "Sports"),
                MainActivityStartTest.texts(categories, R.id.tvCategoryName));

        View apps = openCategory(activity, categories, "Racing").getView().findViewById(R.id.rvListApp);
        // The adapter holds five items, while only the first three rows' names are compared
        // through subList(0, 3).
        assertEquals(5, ((RecyclerView) apps).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Jungle Run", "Street Drift", "Moto Hero"),
                MainActivityStartTest.texts(apps, R.id.tvAppName).subList(0, 3));
        MainActivityStartTest.row(apps, R.id.tvAppName, "Street Drift").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The click starts the details activity with the row's content id and price as extras; the
        // price is read as a double and compared with zero tolerance.
        assertEquals(11, intent.getIntExtra("content_id", 0));
        assertEquals(20000, intent.getDoubleExtra("content_price", 0), 0);
    }

    @Test
    public void failedStoreKeepsItsErrorPanelOnComingBack() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        // The server is stopped before the drawer tap, so the store's first category request
        // fails.
        Portal.server().stop();
        MainActivityGetAppsTest.tapDrawer(activity, "Game store");
        // Runs the pending fragment transaction now, so the new fragment and its view exist before
        // the error view is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        final View error = MainActivityGetAppsTest.screen(activity, -1).getView().findViewById(R.id.error);
        // The error view is final so the lambda can read it.
        Portal.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        HomeFragmentTest.pauseAndResume(activity);
        // After a pause and resume, the same panel view must still be visible.
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void categoriesPageAndAnEmptyCategoryShowsNoData() throws Exception {
        // Adds eight categories, ids 9 through 16 named Extra 9 to Extra 16, before launch so the
        // server holds them from the first request.
        for (int id = 9; id <= 16; id++) {
            Portal.server().categories.put(id, new PortalServer.Category(id, 2, "Extra " + id));
        }
        MainActivity activity = MainActivityStartTest.launch();
        RecyclerView categories = (RecyclerView) HomeFragmentTest.tapDrawer(activity, "Game store",
                ApplicationFragment.class, R.id.rvCategoryList).getView().findViewById(R.id.rvCategoryList);
        // Scrolling to the end loads the later category pages, so the Extra 16 row exists for
        // openCategory to click.
        HomeFragmentTest.scrollToEnd(categories, 12);

        View apps = openCategory(activity, categories, "Extra 16").getView();
        // Extra 16 has no apps, so the category screen shows its error panel containing the nodata
        // string.
        assertEquals(View.VISIBLE, apps.findViewById(R.id.error).getVisibility());
        assertNotNull(HomeFragmentTest.find(apps, activity.getString(R.string.nodata)));
    }
}
