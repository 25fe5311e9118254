/*
 * Covers searching: a query submitted from MainActivity's SearchView, the results screen's title,
 * count toast and paging, and a query with no hits under a session the server no longer accepts.
 * submit finds the SearchView, gives it SearchableInfo read through reflection, submits, and
 * returns the intent that was fired. That intent then builds SearchResultActivity. The expected
 * count is computed from the server's content map, so it follows the seeded data.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.HomeFragmentTest;

/** Job 18: the action bar's search box, the results, their paging, and a search that finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    /**
     * Searches the view tree depth-first and returns the first SearchView found, or null if there
     * is none. A view that is not a ViewGroup ends the loop at once through the instanceof check
     * in its condition.
     */
    private static SearchView searchView(View root) {
        if (root instanceof SearchView) {
            return (SearchView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Types query into MainActivity's search box and submits it. The host's part: the search
     * settings a device's SearchManager reads from the manifest's searchable meta-data.
     */
    static Intent submit(MainActivity activity, String query) throws Exception {
        SearchView box = searchView(activity.getWindow().getDecorView());
        XmlResourceParser xml = activity.getResources().getXml(R.xml.searchable);
        // getActivityMetaData is a hidden static method, so it is reached by reflection. The
        // ComponentName makes a submit start SearchResultActivity.
        Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData",
                android.content.Context.class, XmlPullParser.class, ComponentName.class);
        read.setAccessible(true);
        box.setSearchableInfo((SearchableInfo) read.invoke(null, activity, xml,
                new ComponentName(activity, SearchResultActivity.class)));
        // Passing true submits the query as well as setting the text.
        box.setQuery(query, true);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void searchBoxShowsCountAndResultsAndPages() throws Exception {
        MainActivity main = MainActivityStartTest.launch();
        Intent intent = submit(main, "a");
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("a", intent.getStringExtra(SearchManager.QUERY));
        // Counts the contents whose lowercased name contains "a"; this is the number the results
        // toast must report.
        int found = 0;
        for (PortalServer.Content c : Portal.server().contents.values()) {
            found += c.name.toLowerCase().contains("a") ? 1 : 0;
        }
        SearchResultActivity search = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.rvListApp);
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        assertEquals("a", search.getSupportActionBar().getTitle());
        assertEquals(found + " results found", ShadowToast.getTextOfLatestToast());
        // More than 20 hits means at least three pages of 10, so paging is actually exercised.
        assertTrue(found > 20);
        // a next page that gets no answer is asked for again on the next scroll
        Portal.server().stop();
        list.scrollBy(0, 100000);
        final View loading = search.findViewById(R.id.prbLoading);
        // Waiting for the spinner to hide shows the unanswered request has ended before the server
        // comes back.
        Portal.waitUntil(() -> loading.getVisibility() == View.GONE);
        Portal.restart();
        // A one-pixel scroll back leaves room for the next scroll to reach the end again.
        // scrollToEnd is then given the expected total.
        list.scrollBy(0, -1);
        HomeFragmentTest.scrollToEnd(list, found);
    }

    @Test
    public void aSearchThatFindsNothingSaysSoAndA401SignsOut() throws Exception {
        Portal.signIn("0911111111");
        // Clearing the server's tokens invalidates the session that was just signed in, so the
        // search request is refused and the client signs out.
        Portal.server().tokens.clear();
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz");
        Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "No results found".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The empty token shows that the sign-out happened alongside the no-results toast.
        assertEquals("", VGameApplication.access_token);
    }
}
