/*
 * Opens PackageDetailActivity directly with a package id and name, signed in as USER, and waits
 * for its three games. A priced game's install asks a question naming the game and its price,
 * which the test declines. A game the user already holds starts its download at once, and that
 * download is run until installation is offered.
 */
package vn.tordarix.vgame.activity;

import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.USER;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.answer;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.installOffered;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.popup;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.runDownload;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;

/** Job 24 from a package's games: the named price, and an owned game downloads at once. */
@RunWith(RobolectricTestRunner.class)
public class PackageDetailActivityBuyTest {

    /**
     * The shared rule from DetailAppItalledActivityTest sets up the same fresh state for this
     * class.
     */
    @Rule
    public final TestRule fresh = DetailAppItalledActivityTest.fresh();

    @Test
    public void pricedGameAsksWithNameAndPriceOwnedGameDownloads() throws Exception {
        Portal.signIn(USER);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PackageDetailActivity.class)
                .putExtra("PACKAGE_ID", 1).putExtra("PACKAGE_NAME", "VIP Day");
        final PackageDetailActivity activity = Robolectric.buildActivity(PackageDetailActivity.class, open).setup().get();
        Portal.waitUntil(() -> MainActivityStartTest.texts(activity.findViewById(R.id.rvListApp), R.id.tvAppName).size() == 3);
        popup(activity.findViewById(R.id.rvListApp), "Tank Assault", activity.getString(R.string.install_app));
        // The question must name the game and its price exactly; the negative answer closes it
        // with no purchase.
        answer("Tank Assault costs 10.000 VND. Buy and download it?", DialogInterface.BUTTON_NEGATIVE);

        popup(activity.findViewById(R.id.rvListApp), "Sky Raiders", activity.getString(R.string.install_app));
        // No answer comes between the tap and this download, so the owned game needed no question;
        // the expected path carries a ticket query parameter.
        runDownload("/download/2.apk?ticket=");
        installOffered("Sky Raiders");
    }
}
