/*
 * Robolectric tests for getting apps from MainActivity's lists: installing from the Home popup,
 * opening and uninstalling from the Home, category and charts popups, and the app's own update
 * offered at start. They reuse the helpers and fresh rule of DetailAppItalledActivityTest. They
 * reach screens through the drawer and read lists through a fragment lookup that handles both
 * plain screens and tabs in a ViewPager. Lists fill in as the server answers, so rows waits for
 * rows to appear before any popup is opened.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.USER;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.answer;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.installOffered;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.popup;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.runDownload;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.started;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.waitToast;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;

/**
 * Jobs 24, 25 and 26 from the lists of MainActivity (Home, category, charts): install through
 * its BuyEvent, open and uninstall from the popups, and the app's own update at start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityGetAppsTest {

    /**
     * Reuses the restart-per-test rule from the details tests.
     */
    @Rule
    public final TestRule fresh = DetailAppItalledActivityTest.fresh();

    /** Taps the drawer row titled title, scrolling the drawer to it. */
    public static void tapDrawer(MainActivity main, String title) {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.navigation_drawer);
        // Tries each position in turn, because the row may not yet be laid out.
        for (int pos = 0; pos < drawer.getAdapter().getItemCount(); pos++) {
            ((LinearLayoutManager) drawer.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
            // RecyclerView builds children only on layout, so each scroll is followed by an
            // explicit measure and layout before the children are searched.
            drawer.measure(View.MeasureSpec.makeMeasureSpec(drawer.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(drawer.getHeight(), View.MeasureSpec.EXACTLY));
            drawer.layout(drawer.getLeft(), drawer.getTop(), drawer.getRight(), drawer.getBottom());
            for (int i = 0; i < drawer.getChildCount(); i++) {
                // Rows without a drawer title, such as the account row, give null and are skipped.
                TextView row = (TextView) drawer.getChildAt(i).findViewById(R.id.tvDrawerTitle);
                if (row != null && title.equals(row.getText().toString())) {
                    drawer.getChildAt(i).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The top screen of MainActivity's container, or its tab tab when tab >= 0. */
    public static Fragment screen(MainActivity main, int tab) {
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // A tab is found by the tag the support FragmentPagerAdapter gives it, "android:switcher:"
        // then the pager's id and the position.
        return tab < 0 ? top : top.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab);
    }

    /** Waits until the list listId of the screen (see screen) shows rows; their textId texts. */
    public static List<String> rows(final MainActivity main, final int tab, final int listId, final int textId) throws Exception {
        Portal.waitUntil(() -> {
            Fragment f = screen(main, tab);
            // Waits until the fragment, its view and at least one row text all exist.
            return f != null && f.getView() != null && !MainActivityStartTest.texts(f.getView().findViewById(listId), textId).isEmpty();
        });
        return MainActivityStartTest.texts(screen(main, tab).getView().findViewById(listId), textId);
    }

    static View list(MainActivity main, int tab, int listId) {
        return screen(main, tab).getView().findViewById(listId);
    }

    static String packageOf(String name) {
        // Searches the server's contents by name and returns the first match's package; a missing
        // name fails with that name.
        for (PortalServer.Content c : Portal.server().contents.values()) {
            if (c.name.equals(name)) {
                return c.package_id;
            }
        }
        throw new AssertionError(name);
    }

    /** Signed in as user, installs the free app name from the Home popup, up to the service start. */
    static MainActivity installFromHome(String user, String name) throws Exception {
        Portal.signIn(user);
        final MainActivity main = MainActivityStartTest.launch();
        // Picks Install from the row's popup; a signed-in user with a free app gets only the
        // free-download confirm here.
        popup(main.findViewById(R.id.rvListApp), name, main.getString(R.string.install_app));
        answer(main.getString(R.string.download_app_free), DialogInterface.BUTTON_POSITIVE);
        // Only peeks, so the queued service is still there for runDownload to take.
        Portal.waitUntil(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        return main;
    }

    @Test
    public void installFromHomePopupDownloadsAndOffersInstall() throws Exception {
        installFromHome("0922222222", "Block Master");
        runDownload("/download/6.apk");
        installOffered("Block Master");
        // The server has recorded content 6 as downloaded for this user.
        assertEquals(true, Portal.server().users.get("0922222222").downloaded.containsKey(6));
    }

    @Test
    public void failedDownloadFromAListIsReported() throws Exception {
        MainActivity main = installFromHome(USER, "Shadow Blade");
        // Removed after the service was queued but before it runs, so the download fails.
        Portal.server().contents.remove(1);
        runDownload("/download/1.apk");
        waitToast(main.getString(R.string.download_fail));
    }

    @Test
    public void signedOutListAsksToLogInSignedInPricedAppEndsInServerMessage() throws Exception {
        MainActivity main = MainActivityStartTest.launch();
        popup(main.findViewById(R.id.rvListApp), "Shadow Blade", main.getString(R.string.install_app));
        // The negative button dismisses the login prompt; the test then signs in and goes on in
        // the same MainActivity.
        answer(main.getString(R.string.nologin), DialogInterface.BUTTON_NEGATIVE);

        Portal.signIn(USER);
        tapDrawer(main, main.getString(R.string.charts));
        // Waits for the charts tab, tab 0, to show rows before reading it.
        rows(main, 0, R.id.rvCharts, R.id.tvAppName);
        View charts = list(main, 0, R.id.rvCharts);
        List<String> names = MainActivityStartTest.texts(charts, R.id.tvAppName);
        List<String> prices = MainActivityStartTest.texts(charts, R.id.tvAppStatus);
        int paid = 0;
        // Finds the first row whose status ends in "VND", meaning a priced app; the charts must
        // contain one.
        while (!prices.get(paid).endsWith("VND")) {
            paid++;
        }
        String name = names.get(paid);
        popup(charts, name, main.getString(R.string.install_app));
        // The confirm text is built from the name and price shown in the list.
        answer(name + " costs " + prices.get(paid) + ". Buy and download it?", DialogInterface.BUTTON_POSITIVE);
        waitToast("Payment required: your carrier account could not be charged for " + name + ".");
    }

    @Test
    public void homeCategoryAndChartsPopupsOpenAndUninstall() throws Exception {
        // Installs the package of every content except 22, the one the update test downloads as
        // the app itself, so that each popup offers Open and Uninstall.
        for (PortalServer.Content c : Portal.server().contents.values()) {
            if (c.id != 22) {
                DetailAppItalledActivityTest.install(c.package_id);
            }
        }
        MainActivity main = MainActivityStartTest.launch();
        View home = main.findViewById(R.id.rvListApp);
        popup(home, "Block Master", main.getString(R.string.open_app));
        assertEquals(packageOf("Block Master"), started(Intent.ACTION_MAIN).getComponent().getPackageName());
        popup(home, "Block Master", main.getString(R.string.unistall));
        assertEquals("package:" + packageOf("Block Master"), started(Intent.ACTION_DELETE).getDataString());

        tapDrawer(main, main.getString(R.string.gamestore));
        List<String> categories = rows(main, -1, R.id.rvCategoryList, R.id.tvCategoryName);
        View categoryList = list(main, -1, R.id.rvCategoryList);
        ((RecyclerView) categoryList).getChildAt(categories.indexOf("Puzzle")).performClick();
        // Waits for the category's app list and takes its first app.
        String name = rows(main, -1, R.id.rvListApp, R.id.tvAppName).get(0);
        popup(list(main, -1, R.id.rvListApp), name, main.getString(R.string.unistall));
        assertEquals("package:" + packageOf(name), started(Intent.ACTION_DELETE).getDataString());

        tapDrawer(main, main.getString(R.string.charts));
        // Takes the first charts app; all of them are installed here.
        name = rows(main, 0, R.id.rvCharts, R.id.tvAppName).get(0);
        popup(list(main, 0, R.id.rvCharts), name, main.getString(R.string.unistall));
        assertEquals("package:" + packageOf(name), started(Intent.ACTION_DELETE).getDataString());
    }

    @Test
    public void updateOfferedAtStartDownloadsTheNewVersion() throws Exception {
        MainActivity main = MainActivityStartTest.launch();
        // The update prompt appears at launch; accepting it downloads content 22 and offers it
        // under the app's own name.
        answer(main.getString(R.string.update_message), DialogInterface.BUTTON_POSITIVE);
        runDownload("/download/22.apk");
        installOffered(main.getString(R.string.app_name));
    }
}
