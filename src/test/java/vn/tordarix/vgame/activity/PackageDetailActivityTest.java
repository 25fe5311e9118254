/*
 * Opens a package's games the way a device does and checks paging, installing through a row's
 * menu, and the empty, rejected-session and no-answer cases. openPackage taps the package row in
 * the VIP zone, pauses MainActivity and builds PackageDetailActivity from the intent it started,
 * keeping the controller so later steps can pause and resume the screen. waitForGames polls the
 * adapter count, while list and panel look up the games list and the error panel afresh on each
 * call. tapMenuItem searches every window root for a menu list and clicks the item with the given
 * title, failing the test if none matches.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tordarix.vgame.activity.MainActivityStartTest.row;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.HomeFragmentTest;
import vn.tordarix.vgame.fragment.VipZoneFragmentTest;
import vn.tordarix.vgame.utils.MyDownloadService;

/**
 * Job 34: a package row of the VIP zone opens the package's games, page by page, with the
 * install item of a row's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageDetailActivityTest {
    /**
     * Kept so a test can pause and resume the screen, as returning from another screen would.
     */
    private ActivityController<PackageDetailActivity> controller;
    private PackageDetailActivity screen;

    @Before
    public void startPortal() throws Exception {
        Portal.restart();
    }

    /** Taps the VIP zone's row of the package, then opens the screen it starts as the device does. */
    private void openPackage(String name) throws Exception {
        MainActivity main = VipZoneFragmentTest.openVipZone(name);
        row(main.findViewById(R.id.rvListPackage), R.id.tvPackageName, name).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // MainActivity is paused before the new screen is built, as the system does when one
        // activity starts another.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        controller = Robolectric.buildActivity(PackageDetailActivity.class, next).setup();
        screen = controller.get();
    }

    /**
     * Counts adapter items, not attached children, so rows off screen count too.
     */
    private void waitForGames(final int count) throws Exception {
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list().getAdapter().getItemCount() == count;
            }
        });
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.rvListApp);
    }

    private View panel() {
        return screen.findViewById(R.id.error);
    }

    /** Taps the item titled title in the shown popup menu. */
    private static void tapMenuItem(String title) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // A popup menu opens in a window of its own, so the search covers every window root rather
        // than the activity's views.
        for (String name : windows.getViewRootNames()) {
            AdapterView<?> menu = find(windows.getRootView(name));
            // The menu != null check in the loop condition skips roots that hold no menu.
            for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
                if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                    menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
                    // Idling runs the work the click posts before the method returns.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Searches depth-first and returns the first AdapterView whose first item is a MenuItem; views
     * without an adapter, or with an empty one, are passed over.
     */
    private static AdapterView<?> find(View view) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null
                && ((AdapterView<?>) view).getAdapter().getCount() > 0 && ((AdapterView<?>) view).getAdapter().getItem(0) instanceof MenuItem) {
            return (AdapterView<?>) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void packageGamesPageByPageAndInstall() throws Exception {
        Portal.signIn("0911111111");
        // With three more games the package reaches 13, and the test expects 10 on the first load,
        // so the rest must come from a further page.
        Portal.server().packages.get(3).games.addAll(Arrays.asList(1, 3, 5));
        openPackage("VIP Month");
        assertEquals("VIP Month", screen.getTitle().toString());
        waitForGames(10);
        assertEquals("Sky Raiders", ((TextView) list().getChildAt(0).findViewById(R.id.tvAppName)).getText().toString());

        HomeFragmentTest.nudgeAtEnd(list());
        HomeFragmentTest.scrollToEnd(list(), 13);
        assertTrue(row(list(), R.id.tvAppName, "Ninja Rush") != null);

        // Sky Raiders is mine: install downloads it at once
        list().scrollToPosition(0);
        // Scrolling back and idling lays the first rows out again, since row only sees attached
        // children.
        shadowOf(Looper.getMainLooper()).idle();
        row(list(), R.id.tvAppName, "Sky Raiders").findViewById(R.id.btnOption).performClick();
        tapMenuItem(screen.getString(R.string.install_app));
        // The download service starts asynchronously; peek leaves the intent queued for
        // getNextStartedService below.
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(screen).peekNextStartedService() != null;
            }
        });
        Intent download = shadowOf(screen).getNextStartedService();
        assertEquals(MyDownloadService.class.getName(), download.getComponent().getClassName());
        // The service intent carries the game's id and a URL whose path names that game's APK.
        assertEquals(2, download.getIntExtra("content_id", 0));
        assertTrue(download.getStringExtra("download_url").contains("/download/2.apk"));
    }

    @Test
    public void emptyStaleSessionAndNoAnswer() throws Exception {
        Portal.signIn("0911111111");
        // With the package emptied, the first load shows the error panel with the no-data text.
        Portal.server().packages.get(1).games.clear();
        openPackage("VIP Day");
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return panel().getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(screen.getString(R.string.nodata), ((TextView) panel().findViewById(R.id.error_subtitle)).getText().toString());

        // the portal has dropped the session: a toast and the login screen
        Portal.server().packages.get(1).games.add(2);
        // A game is put back so the retry has data to fetch, while dropping every token makes the
        // server reject the session.
        Portal.server().tokens.clear();
        panel().findViewById(R.id.error_retry).performClick();
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.getString(R.string.requide_login).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A rejected session sends the user to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // back from the login screen with no answer: page 1 shows the error panel, whose retry loads it
        Portal.server().stop();
        controller.pause().resume();
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return panel().getVisibility() == View.VISIBLE;
            }
        });
        // The server is back before the retry, which must then show three games.
        Portal.restart();
        panel().findViewById(R.id.error_retry).performClick();
        waitForGames(3);
    }
}
