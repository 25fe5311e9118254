/*
 * Buys and manages apps from the more-apps list opened from an app's details, using helpers shared
 * from DetailAppItalledActivityTest. The test signs in, marks one package as installed, opens the
 * details and taps the more link. It then builds MoreAppActivity and waits for the list. Each row
 * is handled through its popup menu: a priced app is confirmed and the server's payment message is
 * awaited, a free one is confirmed and its download is run until installation is offered, and an
 * installed one is opened and uninstalled, each checked through the intent it starts.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.answer;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.detail;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.install;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.installOffered;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.popup;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.runDownload;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.started;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.waitToast;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;

/**
 * Jobs 24 and 25 from the details' more-apps list: a paid app ends in the server's message, a
 * free one downloads, and an installed one opens or uninstalls.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppActivityBuyTest {

    /**
     * The rule from DetailAppItalledActivityTest gives this class the same starting state as those
     * tests.
     */
    @Rule
    public final TestRule fresh = DetailAppItalledActivityTest.fresh();

    @Test
    public void moreAppsPopupInstallsOpensAndUninstalls() throws Exception {
        Portal.signIn("0933333333");
        // Installing this package beforehand is what makes its row's menu offer open and
        // uninstall.
        install("vn.portal.game.ninjarush");
        DetailAppItalledActivity detail = DetailAppItalledActivityTest.openDetail(1, "Shadow Blade");
        detail(detail, R.id.tvMore).performClick();
        final MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class, started(null)).setup().get();
        final View list = activity.findViewById(R.id.lstMoreApps);
        // The list loads asynchronously, so the test waits for a known row before acting on rows.
        Portal.waitUntil(() -> MainActivityStartTest.texts(list, R.id.tvAppName).contains("Jungle Run"));

        popup(list, "Sky Raiders", activity.getString(R.string.install_app));
        // The dialog text must match exactly, price included; the positive answer asks the server
        // to charge, and the test then waits for the refusal toast.
        answer("Sky Raiders costs 15.000 VND. Buy and download it?", DialogInterface.BUTTON_POSITIVE);
        waitToast("Payment required: your carrier account could not be charged for Sky Raiders.");
        popup(list, "Jungle Run", activity.getString(R.string.install_app));
        answer(activity.getString(R.string.download_app_free), DialogInterface.BUTTON_POSITIVE);
        // A free app skips payment; after confirmation its download is run from the given path and
        // must end by offering installation.
        runDownload("/download/3.apk");
        installOffered("Jungle Run");

        popup(list, "Ninja Rush", activity.getString(R.string.open_app));
        // Opening is checked by the launch intent's package, and uninstalling by a delete intent
        // whose data is the package URI.
        assertEquals("vn.portal.game.ninjarush", started(Intent.ACTION_MAIN).getComponent().getPackageName());
        popup(list, "Ninja Rush", activity.getString(R.string.unistall));
        assertEquals("package:vn.portal.game.ninjarush", started(Intent.ACTION_DELETE).getDataString());
    }
}
