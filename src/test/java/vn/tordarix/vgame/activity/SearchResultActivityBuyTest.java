/*
 * Opens search results for a paid app as a signed-in user and follows its install action through
 * the price prompt to the server's refusal. The server-reset rule and the popup, answer and toast
 * helpers all come from DetailAppItalledActivityTest, so this test starts from the same server
 * state those tests use.
 */
package vn.tordarix.vgame.activity;

import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.USER;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.answer;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.popup;
import static vn.tordarix.vgame.activity.DetailAppItalledActivityTest.waitToast;

import android.app.SearchManager;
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

/** Job 24 from the search results: the named price, and a paid app ends in the server's message. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityBuyTest {

    /**
     * The rule is the one the detail-screen tests use, which keeps each test here independent of
     * earlier ones.
     */
    @Rule
    public final TestRule fresh = DetailAppItalledActivityTest.fresh();

    @Test
    public void pricedResultAsksWithNameAndPriceAndEndsInServerMessage() throws Exception {
        Portal.signIn(USER);
        // Builds the same kind of intent the search box sends: ACTION_SEARCH with the query extra,
        // aimed at the results screen.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra(SearchManager.QUERY, "Tank");
        final SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
        // Results load asynchronously, so the test waits until the named row is bound before
        // opening its popup.
        Portal.waitUntil(() -> MainActivityStartTest.texts(activity.findViewById(R.id.rvListApp), R.id.tvAppName).contains("Tank Assault"));
        popup(activity.findViewById(R.id.rvListApp), "Tank Assault", activity.getString(R.string.install_app));
        // The prompt names both the app and its price. Answering with the positive button goes on
        // to payment, which the server refuses for this app, and the server's message reaches the
        // toast.
        answer("Tank Assault costs 10.000 VND. Buy and download it?", DialogInterface.BUTTON_POSITIVE);
        waitToast("Payment required: your carrier account could not be charged for Tank Assault.");
    }
}
