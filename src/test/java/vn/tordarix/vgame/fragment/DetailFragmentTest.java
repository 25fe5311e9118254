/*
 * Robolectric tests for an app's details tab and the actions it starts: related apps, full-screen
 * screenshots, sharing, the QR code, e-mail and website. open builds the details activity from an
 * intent carrying id, name and price. It then waits until the name shows and the third related-app
 * card is visible. view finds the DetailFragment among the activity's fragments, and show stores
 * the activity and that view in the fields text reads. Started activities are checked through the
 * shadow's next started intent, and some are built with Robolectric to check what they display.
 * One test fills the network cache by reflection and stops the server, so the details come only
 * from that cached answer.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.DetailAppItalledActivityTest;
import vn.tordarix.vgame.activity.QRCodeActivity;
import vn.tordarix.vgame.activity.ScreenShortView;
import vn.tordarix.vgame.activity.VGameApplication;
import vn.tordarix.vgame.configuration.APIConfig;
import vn.tordarix.vgame.network.NetworkHelpers;

/** Jobs 19-23: an app's details, its screenshots, sharing, its QR code and contacting its developer. */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    private DetailAppItalledActivity activity;
    /**
     * Root view of the DetailFragment; text looks up ids in it.
     */
    private View detail;

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    /** Opens the detail screen with the intent a list row sends, and waits for the details. */
    public static DetailAppItalledActivity open(int id, final String name, double price) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailAppItalledActivity.class);
        // The same extras a list row sends.
        intent.putExtras(DetailAppItalledActivity.getNewInstanceBundle(id, name, price)).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return open(intent, name);
    }

    /** Starts the detail screen with intent and waits until it shows the app name. */
    static DetailAppItalledActivity open(Intent intent, final String name) throws Exception {
        DetailAppItalledActivity activity = Robolectric.buildActivity(DetailAppItalledActivity.class, intent).setup().get();
        final View detail = view(activity);
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Also waiting for cardMore3 means the related apps have loaded as well as the
                // main details.
                return name.equals(((TextView) detail.findViewById(R.id.tvAppName)).getText().toString())
                        && detail.findViewById(R.id.cardMore3).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    /** The view of the screen's details tab. */
    public static View view(DetailAppItalledActivity activity) {
        Fragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The loop keeps the last DetailFragment in the fragment list.
            fragment = f instanceof DetailFragment ? f : fragment;
        }
        return fragment.getView();
    }

    private void show(int id, String name, double price) throws Exception {
        activity = open(id, name, price);
        detail = view(activity);
    }

    String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheAppAndMyRatingAndRelatedApps() throws Exception {
        Portal.signIn("0911111111");
        show(2, "Sky Raiders", -1);
        PortalServer.Content c = Portal.server().contents.get(2);
        assertEquals("Sky Raiders", activity.getTitle().toString());
        assertEquals("Red River Games", text(R.id.tvDeveloperName));
        assertEquals("Version: 2.0.1", text(R.id.tvAppVersion));
        // The size is shown with two decimals and an MB suffix.
        assertEquals("6.00 MB", text(R.id.tvAppSize));
        assertEquals(3.0f, ((RatingBar) detail.findViewById(R.id.ratingBar)).getRating(), 0.01);
        assertEquals("(25)", text(R.id.tvRating_count));
        // The download count must match the server's record for id 2, read above.
        assertEquals("" + c.download_count, text(R.id.tvDownload));
        assertEquals("27", text(R.id.tvFavorite));
        assertEquals(c.description, text(R.id.tvDescription));
        assertEquals("More in Action", text(R.id.tvMoreText));
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.rvScreenShots)).getAdapter().getItemCount());
        // This user's own rating of 5 shows on the separate rattingContent bar, while ratingBar
        // shows the 3.0 average.
        assertEquals(5f, ((RatingBar) detail.findViewById(R.id.rattingContent)).getRating(), 0.01);
        assertEquals("Install", text(R.id.btnOptionTwo));
        // Each related name is checked for membership in the category's apps rather than for
        // position.
        List<String> action = Arrays.asList("Shadow Blade", "Sky Raiders", "Jungle Run", "Tank Assault", "Ninja Rush");
        assertTrue(action.contains(text(R.id.moreAppsName1)));
        assertTrue(action.contains(text(R.id.moreAppsName2)));
        assertTrue(action.contains(text(R.id.moreAppsName3)));
        String related = text(R.id.moreAppsName1);
        detail.findViewById(R.id.cardMore1).performClick();
        // Clicking the first related card must start a details screen that loads that app's name.
        open(shadowOf(activity).getNextStartedActivity(), related);
    }

    @Test
    public void screenshotOpensFullScreenAtItsIndex() throws Exception {
        show(6, "Block Master", 0);
        final RecyclerView shots = (RecyclerView) detail.findViewById(R.id.rvScreenShots);
        // Clicks the second screenshot, at index 1.
        shots.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenShortView.class.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the pager gets all three screenshots and starts at the
        // clicked index.
        final ActivityController<ScreenShortView> shown = Robolectric.buildActivity(ScreenShortView.class, intent).setup();
        ViewPager pager = (ViewPager) shown.get().findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // issue 22: re-created pages still load their screenshot
        shown.recreate();
        // After recreate, the new page fragments must still load an image; loaded becomes true
        // once any page's image view has a drawable, skipping null fragments and views.
        Portal.waitUntil(() -> {
            boolean loaded = false;
            for (Fragment f : shown.get().getSupportFragmentManager().getFragments()) {
                loaded |= f != null && f.getView() != null && ((ImageView) f.getView().findViewById(R.id.imgScreenShot)).getDrawable() != null;
            }
            return loaded;
        });
    }

    @Test
    public void shareSendsTheLinkAndToastsWhenDone() throws Exception {
        show(6, "Block Master", 0);
        detail.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser, and the ACTION_SEND intent it wraps is its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(APIConfig.urlShare(6), send.getStringExtra(Intent.EXTRA_TEXT));
        // Returning RESULT_OK from the chooser makes the screen show the Shared toast.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrCodeDrawsTheContentLink() throws Exception {
        show(6, "Block Master", 0);
        detail.findViewById(R.id.lnQrcode).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The QR payload is the content-detail API URL for id 6 on the local server's host.
        assertEquals(Portal.server().apiHost() + "api?r=content/detail&content_id=6", intent.getStringExtra("qr_code"));
        final ImageView qr = (ImageView) Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get()
                .findViewById(R.id.ivQrcode);
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The code is drawn asynchronously, so the test waits until the image is a
                // BitmapDrawable.
                return qr.getDrawable() instanceof BitmapDrawable;
            }
        });
    }

    /** Issue 22: an answer (here the cached one) with no categories and an empty website. */
    @Test
    @SuppressWarnings("unchecked")
    public void answerWithoutCategoriesOrWebsite() throws Exception {
        // Marks the package as installed, so the button shows the open-app text.
        DetailAppItalledActivityTest.install("vn.portal.game.blockmaster");
        // CACHE is a private static map keyed by request URL; the answer stored under the
        // content-info URL for id 6 is what the screen loads once the server is stopped.
        Field cache = NetworkHelpers.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        ((Map<String, String>) cache.get(null)).put(APIConfig.getContentInfoUrl(6, VGameApplication.access_token),
                "{\"statusCode\":200,\"success\":true,\"data\":{\"name\":\"Block Master\",\"package_id\":\"vn.portal.game.blockmaster\",\"website\":\"\"}}");
        Portal.server().stop();
        activity = DetailAppItalledActivityTest.openDetail(6, "Block Master");
        detail = view(activity);
        assertEquals(activity.getString(R.string.open_app), text(R.id.btnOptionTwo));
        detail.findViewById(R.id.lnvisitWebsite).performClick();
        assertEquals("http://portal.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void contactDeveloperByEmailOrWebsite() throws Exception {
        show(6, "Block Master", 0);
        assertEquals("support@pixelpond.example", text(R.id.txtsendemail));
        detail.findViewById(R.id.lnsendEmail).performClick();
        // The result is again a chooser; the mail intent inside is message/rfc822, with the
        // developer's address and the app name as subject.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@pixelpond.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Block Master", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        detail.findViewById(R.id.lnvisitWebsite).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Here the server's website is opened exactly as given, as an ACTION_VIEW intent.
        assertEquals("http://www.pixelpond.example", web.getDataString());
    }
}
