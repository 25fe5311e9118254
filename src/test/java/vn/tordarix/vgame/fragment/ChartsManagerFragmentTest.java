/*
 * A Robolectric test that opens the charts screen from the drawer and walks every page of its
 * ViewPager. For each page it collects the tab title, the type and period stored in the tab's
 * arguments, and the name in its first row. Each tab fragment is found by the tag
 * FragmentPagerAdapter gives it: android:switcher, then the pager id, then the position. The loop
 * waits for that tab's list to fill before reading it. The first tab's top row is checked against
 * the server content with the highest download count, and clicking that row must start the details
 * screen with that content's id.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;

/** Job 15: the five chart tabs, each with its type and period. */
@RunWith(RobolectricTestRunner.class)
public class ChartsManagerFragmentTest {

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    @Test
    public void fiveTabsEachShowTheirChart() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        ChartsManagerFragment charts = HomeFragmentTest.tapDrawer(activity, "Charts", ChartsManagerFragment.class, R.id.rvCharts);
        ViewPager pager = (ViewPager) charts.getView().findViewById(R.id.viewPager);
        List<String> titles = new ArrayList<>();
        List<String> typeAndPeriod = new ArrayList<>();
        List<String> firstRows = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Selecting the page makes the pager create that tab's fragment before the tag lookup.
            pager.setCurrentItem(i);
            titles.add(pager.getAdapter().getPageTitle(i).toString());
            // tab is final so the Callable below can read it.
            final Fragment tab = charts.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
            Portal.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((RecyclerView) tab.getView().findViewById(R.id.rvCharts)).getChildCount() > 0;
                }
            });
            typeAndPeriod.add(tab.getArguments().getInt("type") + "/" + tab.getArguments().getInt("period"));
            firstRows.add(MainActivityStartTest.texts(tab.getView().findViewById(R.id.rvCharts), R.id.tvAppName).get(0));
        }
        assertEquals(Arrays.asList("Top downloads", "New this week", "New this month", "Top rated this week",
                "Top rated this month"), titles);
        // Each entry is type/period; for example, the second tab yields 1/7 and the fourth 3/7.
        assertEquals(Arrays.asList("2/0", "1/7", "1/30", "3/7", "3/30"), typeAndPeriod);
        PortalServer.Content mostDownloaded = null;
        for (PortalServer.Content c : Portal.server().contents.values()) {
            // The strict greater-than keeps the first content met among equal counts, so a tie is
            // decided by the map's iteration order.
            mostDownloaded = mostDownloaded == null || c.download_count > mostDownloaded.download_count ? c : mostDownloaded;
        }
        assertEquals(mostDownloaded.name, firstRows.get(0));
        // The second tab's first row must be the content named VGame.
        assertEquals("VGame", firstRows.get(1));

        RecyclerView top = (RecyclerView) charts.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0")
                .getView().findViewById(R.id.rvCharts);
        // Row 0 of the first tab, whose name was asserted above to be the most-downloaded content.
        top.getChildAt(0).performClick();
        assertEquals(mostDownloaded.id, shadowOf(activity).getNextStartedActivity().getIntExtra("content_id", 0));
    }
}
