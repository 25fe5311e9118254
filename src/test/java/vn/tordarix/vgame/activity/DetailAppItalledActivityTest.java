/*
 * Robolectric tests that drive the app's details screen through sign-in, confirm dialogs, the
 * download service and the package manager, with helpers that other test classes import. Each test
 * starts from Portal.restart, run by the fresh rule. It then opens DetailAppItalledActivity either
 * directly by content id or from a row on Home, and waits until the details tab shows the expected
 * app name. A download is followed in order: answer the confirm dialogs, take the service intent
 * the app queued, run MyDownloadService under a ServiceController, then wait for the ACTION_VIEW
 * install intent and check its notification. Several helpers pop entries from the shadow
 * application's queues of started activities and services, so each call uses up what it reads and
 * the order of calls matters.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.DetailFragment;
import vn.tordarix.vgame.utils.MyDownloadService;

/**
 * Jobs 24, 25 and 27 on the details screen: buy and download with progress, cancel and the
 * install offered; open and uninstall an installed app; add and remove a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailAppItalledActivityTest {
    /**
     * The signed-in phone number several tests use; it is also the key into Portal.server().users
     * when they check what the server stored.
     */
    public static final String USER = "0911111111";

    /**
     * As a field rule, its before() runs ahead of every test method, so no test sees state left by
     * another.
     */
    @Rule
    public final TestRule fresh = fresh();

    /** Each test runs as a freshly started app on a fresh stand-in. */
    public static TestRule fresh() {
        // Only before() is overridden, so nothing is torn down after a test; the next test's
        // restart is what resets the server.
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                Portal.restart();
            }
        };
    }

    /**
     * The Robolectric application, used for every shadow query on started activities, services,
     * popups and notifications.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The latest dialog, once its message is message; then its button which is pressed. */
    public static void answer(final String message, int which) throws Exception {
        // Waits for a dialog carrying exactly this message, so an older dialog still on top is
        // never pressed by mistake; String.valueOf turns a null message into "null", which never
        // matches.
        Portal.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling the main looper runs the work the click posted, such as showing the next dialog
        // or queuing the service, before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitToast(final String text) throws Exception {
        // Compares only the latest toast, and the match must be exact, unlike
        // LoginActivityTest.waitToast, which matches a prefix.
        Portal.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Pops started activities until one with action (null: none) is found, waiting for it. */
    public static Intent started(final String action) throws Exception {
        // A one-element array lets the lambda hand its result back, since a captured local must be
        // effectively final.
        final Intent[] found = new Intent[1];
        Portal.waitUntil(() -> {
            Intent i;
            // Every non-matching started activity is taken off the queue and lost, so a later call
            // cannot find it. A null action matches intents with no action, such as the explicit
            // intent that opens LoginActivity.
            while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (Objects.equals(action, i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Set by the predicate in the same pass that returned true.
        return found[0];
    }

    /** Runs the MyDownloadService the app started, as the system would. */
    public static ServiceController<MyDownloadService> runDownload(String url) throws Exception {
        // peek leaves the intent queued; the next line takes it off the queue.
        Portal.waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(MyDownloadService.class.getName(), intent.getComponent().getClassName());
        // contains lets a query follow the path, as in "/download/2.apk?ticket=", and the URL
        // doubles as the failure message.
        assertTrue(intent.getStringExtra("download_url"), intent.getStringExtra("download_url").contains(url));
        assertNotNull(intent.getParcelableExtra("receiver"));
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, using the very intent
        // the app built, so the service reports to the receiver the app passed in.
        return Robolectric.buildService(MyDownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the install offered at the end of a download, runs the answers sent before it, and checks its notification. */
    public static void installOffered(String title) throws Exception {
        // Drains any earlier started activities until the install intent turns up.
        Intent install = started(Intent.ACTION_VIEW);
        // Without this idle, the progress and finish updates that the service posted before the
        // install would not yet have reached the UI that callers check next.
        shadowOf(Looper.getMainLooper()).idle(); // the answers the service sent before the install
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Takes the first notification posted, so it must be the download's.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete", n.extras.getString(Notification.EXTRA_TEXT));
    }

    /** Makes pkg an installed app with a launcher activity. */
    public static void install(String pkg) throws Exception {
        // Registers the package, then adds pkg.Main with a MAIN/LAUNCHER filter so that a lookup
        // for the package's launcher activity finds it; installedAppOpensAndUninstalls also uses a
        // package without one.
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** The shown row of list whose app name is name. */
    public static View row(View list, String name) {
        // A null row means no shown row has that name; the error lists the names that are shown,
        // to help locate the failure.
        View row = MainActivityStartTest.row(list, R.id.tvAppName, name);
        if (row == null) {
            throw new AssertionError(name + " not in " + MainActivityStartTest.texts(list, R.id.tvAppName));
        }
        return row;
    }

    /** Opens the row's popup menu and picks the item titled item. */
    public static void popup(View list, String name, String item) {
        // Tapping the row's option button opens a popup; the latest PopupWindow is taken to be
        // that one.
        row(list, name).findViewById(R.id.btnOption).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        ListAdapter adapter = menu.getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a MenuItem; titles that don't match are collected for the
            // failure message.
            String title = ((MenuItem) adapter.getItem(i)).getTitle().toString();
            if (title.equals(item)) {
                // The view is passed as null; the item listener gets the position and id, as a
                // real tap would give.
                menu.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
            shown.append(title).append(' ');
        }
        fail(item + " not in the popup: " + shown);
    }

    public static DetailAppItalledActivity openDetail(int contentId, final String name) throws Exception {
        // The extras come from the activity's own getNewInstanceBundle, so the test builds the
        // same bundle the app does.
        Intent intent = new Intent(app(), DetailAppItalledActivity.class)
                .putExtras(DetailAppItalledActivity.getNewInstanceBundle(contentId));
        // setup() creates, starts, resumes and shows the activity; loaded then waits for the
        // server data.
        return loaded(Robolectric.buildActivity(DetailAppItalledActivity.class, intent).setup().get(), name);
    }

    public static DetailAppItalledActivity loaded(final DetailAppItalledActivity activity, final String name) throws Exception {
        // The name is filled in only after the content loads, so asserting before this wait would
        // see an empty field.
        Portal.waitUntil(() -> name.equals(text(activity, R.id.tvAppName)));
        return activity;
    }

    /** A view of the details tab (the other tabs have views with the same ids). */
    public static View detail(AppCompatActivity activity, int id) {
        // The first DetailFragment found wins; if the fragments are not attached yet, the loop
        // finds none and the method throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DetailFragment) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no details tab");
    }

    public static String text(AppCompatActivity activity, int id) {
        // The id must be a TextView or a subclass of one; buttons qualify.
        return ((TextView) detail(activity, id)).getText().toString();
    }

    // ---- the jobs

    @Test
    public void aLinkOpensTheContentItNames() throws Exception {
        // Both the web game link and the API detail URL must lead to content 6, "Block Master"; no
        // sign-in is needed just to view it.
        for (String link : new String[]{"http://portal.example/game/6", Portal.server().apiHost() + "api?r=content/detail&content_id=6"}) {
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
            loaded(Robolectric.buildActivity(DetailAppItalledActivity.class, intent).setup().get(), "Block Master");
        }
    }

    @Test
    public void freeAppFromHomeDownloadsWithProgressAndOffersInstall() throws Exception {
        // Downloaded as a user other than USER, so the downloaded map checked at the end starts
        // without this app.
        Portal.signIn("0922222222");
        MainActivity main = MainActivityStartTest.launch();
        row(main.findViewById(R.id.rvListApp), "Shadow Blade").performClick();
        // The activity Home asked for is taken from MainActivity's started queue and then really
        // built.
        final DetailAppItalledActivity activity = loaded(Robolectric.buildActivity(DetailAppItalledActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get(), "Shadow Blade");

        // btnOptionTwo is the buy, download or open button, depending on the app's state.
        detail(activity, R.id.btnOptionTwo).performClick();
        // A free app shows two dialogs in this order: confirm the free download, then report the
        // purchase.
        answer(activity.getString(R.string.download_app_free), DialogInterface.BUTTON_POSITIVE);
        answer(activity.getString(R.string.buy_sucess), DialogInterface.BUTTON_POSITIVE);
        runDownload("/download/1.apk");
        installOffered("Shadow Blade");
        // Progress above zero shows the receiver got updates; once the install is offered, the
        // download panel is hidden and the option buttons are back.
        assertTrue(((NumberProgressBar) detail(activity, R.id.number_progress_bar)).getProgress() > 0);
        assertEquals(View.GONE, detail(activity, R.id.linearDownload).getVisibility());
        assertEquals(View.VISIBLE, detail(activity, R.id.linearOptionButton).getVisibility());
        // The server has recorded content 1 as downloaded for this user.
        assertTrue(Portal.server().users.get("0922222222").downloaded.containsKey(1));
    }

    @Test
    public void pricedAppAsksWithNameAndPriceAndEndsInServerMessageOwnedAppBuysAtOnce() throws Exception {
        Portal.signIn(USER);
        DetailAppItalledActivity paid = openDetail(4, "Tank Assault");
        // The price is shown with a dot as the thousands separator.
        assertEquals("10.000 VND", text(paid, R.id.btnOptionTwo));
        detail(paid, R.id.btnOptionTwo).performClick();
        // The confirm dialog for a priced app names the app and its price.
        answer("Tank Assault costs 10.000 VND. Buy and download it?", DialogInterface.BUTTON_POSITIVE);
        // The server refuses the charge and its message is shown as the toast.
        waitToast("Payment required: your carrier account could not be charged for Tank Assault.");
        // No download service was queued after the refusal.
        assertTrue(shadowOf(app()).getNextStartedService() == null);

        DetailAppItalledActivity owned = openDetail(2, "Sky Raiders");
        // Content 2 is already bought, so the button offers to install and only the
        // purchase-success dialog follows, with no price prompt.
        assertEquals(owned.getString(R.string.install_app), text(owned, R.id.btnOptionTwo));
        detail(owned, R.id.btnOptionTwo).performClick();
        answer(owned.getString(R.string.buy_sucess), DialogInterface.BUTTON_POSITIVE);
        runDownload("/download/2.apk?ticket=");
        installOffered("Sky Raiders");
    }

    @Test
    public void cancelStopsTheDownloadAndAFailedOneIsReported() throws Exception {
        Portal.signIn(USER);
        // 500L << 20 is 524,288,000 bytes. A download this large is still running when the panel
        // appears and Cancel is tapped.
        Portal.server().contents.get(5).file_size = 500L << 20;
        DetailAppItalledActivity activity = openDetail(5, "Ninja Rush");
        detail(activity, R.id.btnOptionTwo).performClick();
        answer(activity.getString(R.string.download_app_free), DialogInterface.BUTTON_POSITIVE);
        answer(activity.getString(R.string.buy_sucess), DialogInterface.BUTTON_POSITIVE);
        ServiceController<MyDownloadService> service = runDownload("/download/5.apk");
        final View panel = detail(activity, R.id.linearDownload);
        Portal.waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        detail(activity, R.id.btnCancelDownload).performClick();
        // Cancel stops the service, which Robolectric records in its queue of stopped services;
        // destroy() then runs onDestroy, as the system would.
        assertEquals(MyDownloadService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Destroying the service clears its notification, and no install is offered afterwards.
        Portal.waitUntil(() -> shadowOf(nm).size() == 0);
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);

        DetailAppItalledActivity failing = openDetail(3, "Jungle Run");
        detail(failing, R.id.btnOptionTwo).performClick();
        // The first activity's getString reads the same resources as failing's would.
        answer(activity.getString(R.string.download_app_free), DialogInterface.BUTTON_POSITIVE);
        answer(activity.getString(R.string.buy_sucess), DialogInterface.BUTTON_POSITIVE);
        // The content is removed on the server after the dialogs but before the service runs, so
        // the service's request for it fails.
        Portal.server().contents.remove(3);
        runDownload("/download/3.apk");
        waitToast(activity.getString(R.string.download_fail));
        // After the failure the option buttons are shown again.
        assertEquals(View.VISIBLE, detail(failing, R.id.linearOptionButton).getVisibility());
    }

    @Test
    public void installedAppOpensAndUninstalls() throws Exception {
        install("vn.portal.game.blockmaster");
        DetailAppItalledActivity activity = openDetail(6, "Block Master");
        // Once the package is installed, the buttons offer Uninstall and Open instead of buying.
        assertEquals(activity.getString(R.string.unistall), text(activity, R.id.btnOptionOne));
        assertEquals(activity.getString(R.string.open_app), text(activity, R.id.btnOptionTwo));

        detail(activity, R.id.btnOptionTwo).performClick();
        assertEquals("vn.portal.game.blockmaster", started(Intent.ACTION_MAIN).getComponent().getPackageName());
        detail(activity, R.id.btnOptionOne).performClick();
        // Uninstall starts ACTION_DELETE on a package: URI and also finishes the details screen.
        assertEquals("package:vn.portal.game.blockmaster", started(Intent.ACTION_DELETE).getDataString());
        assertTrue(activity.isFinishing());

        // issue 22: an installed app with no launcher activity opens nothing
        PackageInfo bare = new PackageInfo();
        bare.packageName = "vn.portal.game.junglerun";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        // Installed without the launcher activity that install() adds; tapping Open must leave the
        // screen as it was, with the label unchanged.
        shadowOf(app().getPackageManager()).installPackage(bare);
        DetailAppItalledActivity jungle = openDetail(3, "Jungle Run");
        detail(jungle, R.id.btnOptionTwo).performClick();
        assertEquals(activity.getString(R.string.open_app), text(jungle, R.id.btnOptionTwo));
    }

    @Test
    public void favouriteButtonAddsAndRemoves() throws Exception {
        Portal.signIn(USER);
        DetailAppItalledActivity activity = openDetail(3, "Jungle Run");
        // The favourite counter is read first, so each toggle can be checked against it.
        int before = Integer.parseInt(text(activity, R.id.tvFavorite));

        detail(activity, R.id.btn_favorite).performClick();
        waitToast("Added to favourites");
        assertTrue(Portal.server().users.get(USER).favorites.contains(3));
        assertEquals(String.valueOf(before + 1), text(activity, R.id.tvFavorite));
        // The button's text is white while the app is a favourite and orange after it is removed.
        assertEquals(activity.getResources().getColor(R.color.white), ((TextView) detail(activity, R.id.btn_favorite)).getCurrentTextColor());

        detail(activity, R.id.btn_favorite).performClick();
        waitToast("Removed from favourites");
        assertFalse(Portal.server().users.get(USER).favorites.contains(3));
        assertEquals(String.valueOf(before), text(activity, R.id.tvFavorite));
        assertEquals(activity.getResources().getColor(R.color.orange), ((TextView) detail(activity, R.id.btn_favorite)).getCurrentTextColor());
    }

    @Test
    public void expiredOrNoSessionAsksToLogIn() throws Exception {
        Portal.signIn(USER);
        DetailAppItalledActivity activity = openDetail(1, "Shadow Blade");
        // Clearing the server's tokens leaves the client holding a token the server no longer
        // accepts.
        Portal.server().tokens.clear();
        detail(activity, R.id.btn_favorite).performClick();
        answer(activity.getString(R.string.requide_login), DialogInterface.BUTTON_POSITIVE);
        // started(null) matches the explicit intent for LoginActivity, which has no action.
        assertEquals(LoginActivity.class.getName(), started(null).getComponent().getClassName());

        // From here on the prompts are the signed-out ones, nologin and login_favorite, not
        // requide_login.
        detail(activity, R.id.btnOptionTwo).performClick();
        answer(activity.getString(R.string.nologin), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), started(null).getComponent().getClassName());
        detail(activity, R.id.btn_favorite).performClick();
        answer(activity.getString(R.string.login_favorite), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), started(null).getComponent().getClassName());
    }
}
