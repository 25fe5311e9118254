/*
 * Runs MainActivity's start as the launcher would, against the local Portal server, and checks
 * what it shows. launch is the entry point other test classes share: it sets a Wi-Fi connection,
 * builds the activity from a launcher intent, broadcasts connectivity, then polls until the home
 * list has rows and any stored session has been checked. texts and row read rows from a
 * RecyclerView's attached children only, so rows scrolled off screen are not seen. The first test
 * also prints the screen and writes a PNG screenshot.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.ChartsManagerFragment;

/**
 * The app's start as the launcher runs it, against the stand-in portal: it prints what the
 * screen shows and saves a screenshot (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    @Before
    public void startPortal() throws Exception {
        // The tests sign in and clear server tokens, so each one starts from a restarted portal.
        Portal.restart();
    }

    /**
     * Starts MainActivity from the launcher, on Wi-Fi, and waits for the home list and, with a
     * stored session, for the start's user info (which stores the phone number or signs out).
     */
    public static MainActivity launch() throws Exception {
        // Read before the activity starts, because the start itself may clear the token; read
        // later, a rejected session would look like no session and the wait would skip the user
        // check.
        final boolean signedIn = !VGameApplication.access_token.isEmpty();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi keeps the start away from mobile-data number detection; MainActivityMsisdnTest
        // switches to mobile afterwards when it needs that.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Sent after setup() and kept sticky, so a receiver registered while the activity was
        // created still gets it.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the home list shows a name and then: with no stored session, at once;
                // with one, when the start has either saved phone_number or emptied the token.
                return texts(activity.findViewById(R.id.rvListApp), R.id.tvAppName).size() > 0 && (!signedIn
                        || VGameApplication.sharedPreferences.contains("phone_number") || VGameApplication.access_token.isEmpty());
            }
        });
        return activity;
    }

    /** The text of each shown row's view textId, in order. */
    public static List<String> texts(View list, int textId) {
        // Only attached children are walked, so a long list yields what is laid out rather than
        // the whole adapter. Rows with a missing or non-VISIBLE view are skipped, so an index into
        // the result matches the child index only when nothing was skipped.
        List<String> texts = new ArrayList<>();
        RecyclerView rv = (RecyclerView) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            // The cast assumes the textId view is a TextView.
            TextView text = (TextView) rv.getChildAt(i).findViewById(textId);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The shown row of list whose view textId reads text, or null. */
    public static View row(View list, int textId, String text) {
        RecyclerView rv = (RecyclerView) list;
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = (TextView) rv.getChildAt(i).findViewById(textId);
            // Unlike texts, this ignores visibility and returns the first match; text must not be
            // null, since equals is called on it.
            if (tv != null && text.equals(tv.getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void startShowsDrawerAndHomeGames() throws Exception {
        MainActivity activity = launch();
        List<String> drawer = texts(activity.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle);
        List<String> games = texts(activity.findViewById(R.id.rvListApp), R.id.tvAppName);

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + drawer);
        System.out.println("Home games: " + games);
        View decor = activity.getWindow().getDecorView();
        // Drawing the decor view into an ARGB_8888 bitmap relies on the class's NATIVE graphics
        // mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/screenshot-home.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // With no session, the first drawer row is the login label.
        assertEquals("Log in", drawer.get(0));
        assertTrue(drawer.contains(activity.getString(R.string.gamestore)));
        assertTrue(games.contains("Shadow Blade"));
    }

    @Test
    public void startBringsStoredSessionUpToDate() throws Exception {
        // A stored session makes launch also wait for the start's user check.
        Portal.signIn("0922222222");
        // The name is changed on the server after sign-in, so the drawer showing it proves the
        // start refreshed the account from the server.
        Portal.server().users.get("0922222222").full_name = "Trần Thị Bình Minh";
        final MainActivity activity = launch();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Trần Thị Bình Minh".equals(MainActivityMsisdnTest.accountRow(activity));
            }
        });
        assertEquals("Hanoi Social", VGameApplication.sharedPreferences.getString("company", ""));

        // a stored token that the stand-in does not know
        Portal.server().tokens.clear();
        // With every server token cleared, the stored token is unknown, so this start must sign
        // out. The drawer returns to the login label and every preference is removed.
        final MainActivity again = launch();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getString(R.string.login).equals(MainActivityMsisdnTest.accountRow(again));
            }
        });
        assertTrue(VGameApplication.sharedPreferences.getAll().isEmpty());
    }

    @Test
    public void drawerRowTapOpensItsScreen() throws Exception {
        final MainActivity activity = launch();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.navigation_drawer);
        List<String> rows = texts(drawer, R.id.tvDrawerTitle);
        // rows.indexOf is used as a child index, which holds only while texts skips no drawer row.
        drawer.getChildAt(rows.indexOf(activity.getString(R.string.charts))).performClick();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChartsManagerFragment;
            }
        });
        assertEquals(activity.getString(R.string.charts), activity.getSupportActionBar().getTitle());
        assertEquals(3, VGameApplication.getInstance().currentPosition);
    }
}
