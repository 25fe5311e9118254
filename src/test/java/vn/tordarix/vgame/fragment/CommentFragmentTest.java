/*
 * Robolectric tests for an app's comment tab and for posting a review, both from the tab's
 * floating button and from a touch on the details screen's stars. openDetail launches the main
 * activity, clicks a home row by name and builds the details activity from the intent that click
 * started. It stores that activity in the detail field, which the list, text, tapTab and
 * touchStars helpers then read. fill edits whichever alert dialog was shown last, so each test
 * calls it right after the click that opens the comment dialog. Tests compare the server's comment
 * list before and after, and the portal is restarted before each one.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tordarix.vgame.fragment.VipZoneFragmentTest.press;
import static vn.tordarix.vgame.fragment.VipZoneFragmentTest.toast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.iangclifton.android.floatlabel.FloatLabel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.LoginActivity;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;
import vn.tordarix.vgame.models.ListContentItemInfo;

/**
 * Jobs 31 and 32: an app's comment tab, and posting a comment with a rating from the tab's button
 * and from the details' stars.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {
    /**
     * Set by openDetail; every instance helper below reads it, so openDetail must run first.
     */
    private DetailAppItalledActivity detail;

    @Before
    public void startPortal() throws Exception {
        Portal.restart();
    }

    /** Taps the home row of the game name and opens the details screen it starts. */
    private void openDetail(String name) throws Exception {
        MainActivity main = MainActivityStartTest.launch();
        MainActivityStartTest.row(main.findViewById(R.id.rvListApp), R.id.tvAppName, name).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        detail = Robolectric.buildActivity(DetailAppItalledActivity.class, next).setup().get();
        // Waits for both the rating count text and at least one comment row, so a test can read
        // either straight away.
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.id.tvRating_count).length() > 0 && list().getChildCount() > 0;
            }
        });
    }

    private RecyclerView list() {
        return (RecyclerView) detail.findViewById(R.id.lstComment);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** Taps the tab strip's tab i, as a user switches tabs. */
    private void tapTab(int i) {
        // The tab layout's first child holds the tab views, and its child i is the i-th tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(i).performClick();
    }

    /** A touch on the details' own stars at the fraction of their width. */
    private void touchStars(float fraction) {
        View stars = detail.findViewById(R.id.rattingContent);
        // x is the given fraction of the stars' width and y their vertical middle; 0.99 lands near
        // the right end, which the tests expect to give 5 stars.
        float x = stars.getWidth() * fraction, y = stars.getHeight() / 2f;
        // The down and up events share down time t, and the up event comes 50 ms later, forming a
        // tap.
        long t = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper so work posted by the touch, such as showing a dialog, runs before
        // the method returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static AlertDialog fill(String title, String content) {
        // Takes the most recently shown dialog, so it must be called after the dialog to fill has
        // appeared.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((FloatLabel) dialog.findViewById(R.id.title)).getEditText().setText(title);
        ((FloatLabel) dialog.findViewById(R.id.content)).getEditText().setText(content);
        return dialog;
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n NUL characters, and replacing each with c repeats c n times; for
        // example, repeat('t', 3) gives ttt.
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void commentTabListsTheAppsComments() throws Exception {
        openDetail("Shadow Blade");
        tapTab(1);
        // Tapping tab 1 must move the pager to page 1, the comment page.
        assertEquals(1, ((android.support.v4.view.ViewPager) detail.findViewById(R.id.viewPager)).getCurrentItem());
        View first = list().getChildAt(0);
        assertEquals("Good", VipZoneFragmentTest.text(first, R.id.tvTitle));
        assertEquals("Nice levels, a bit hard after stage 10.", VipZoneFragmentTest.text(first, R.id.tvComment));
        assertEquals("0922222222", VipZoneFragmentTest.text(first, R.id.tvUserName));
        assertEquals(4f, ((RatingBar) first.findViewById(R.id.ratingBar)).getRating(), 0);
        View second = list().getChildAt(1);
        assertEquals("Fast action, smooth on my phone. 100% worth it!", VipZoneFragmentTest.text(second, R.id.tvComment));
        // The app starts with exactly two comments on the server.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    /** Issue 22: the factories without a content id make comment screens. */
    @Test
    public void factoriesWithoutAnIdMakeCommentScreens() throws Exception {
        // The info-based factory is only checked for its type; the no-argument factory is then
        // attached to a host activity to show that its view inflates with the comment list.
        assertTrue(CommentFragment.getNewInstance(new ListContentItemInfo()) instanceof CommentFragment);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment none = CommentFragment.getNewInstance();
        // commitNow attaches the fragment synchronously, so getView is already set on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, none).commitNow();
        assertTrue(none.getView().findViewById(R.id.lstComment) instanceof RecyclerView);
    }

    @Test
    public void buttonPostsCommentPrefilledWithMyRating() throws Exception {
        Portal.signIn("0911111111");
        openDetail("Shadow Blade");
        tapTab(1);
        detail.findViewById(R.id.fab).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final RatingBar stars = (RatingBar) dialog.findViewById(R.id.ratingBar);
        // The dialog's stars are filled in asynchronously with this user's earlier rating of 5,
        // hence the wait.
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return stars.getRating() == 5f;
            }
        });
        fill("Still great", "Level 12 & up is hard");
        // Changing the rating to 3 after the prefill makes the update carry a new rating.
        stars.setRating(3f);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // This user already has a review, so the post updates it and the toast says updated rather
        // than thanks.
        Portal.waitUntil(toast("Your review was updated"));
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Still great".equals(VipZoneFragmentTest.text(list().getChildAt(0), R.id.tvTitle));
            }
        });
        // An update leaves the count at 27, while a first review from another user in the next
        // test makes it 28.
        assertEquals("(27)", text(R.id.tvRating_count));
        // The details' own stars follow the rating just posted.
        assertEquals(3f, ((RatingBar) detail.findViewById(R.id.rattingContent)).getRating(), 0);
        assertEquals("Level 12 & up is hard", VipZoneFragmentTest.text(list().getChildAt(0), R.id.tvComment));
    }

    @Test
    public void touchingTheStarsPostsThatRating() throws Exception {
        Portal.signIn("0933333333");
        openDetail("Shadow Blade");
        touchStars(0.99f);
        AlertDialog dialog = fill("Fun", "Good game");
        // The touch near the right end prefills the dialog with 5 stars.
        assertEquals(5f, ((RatingBar) dialog.findViewById(R.id.ratingBar)).getRating(), 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Portal.waitUntil(toast("Thank you for your review"));
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "(28)".equals(text(R.id.tvRating_count)) && list().getAdapter().getItemCount() == 3;
            }
        });
        assertEquals(5f, ((RatingBar) detail.findViewById(R.id.rattingContent)).getRating(), 0);
        // The newest server comment is the last in its list and carries the title and rating that
        // were sent.
        assertEquals("Fun", Portal.server().comments.get(Portal.server().comments.size() - 1).title);
        assertEquals(5, Portal.server().comments.get(Portal.server().comments.size() - 1).rating);
    }

    @Test
    public void signedOutBothWaysAskToLogIn() throws Exception {
        openDetail("Shadow Blade");
        detail.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // When signed out, the button shows a login prompt instead of the comment dialog, and the
        // prompt's positive button starts LoginActivity.
        assertEquals(detail.getString(R.string.YouNeedToLoginToComment), shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        touchStars(0.99f);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getString(R.string.YouNeedToLoginToComment), shadowOf(dialog).getMessage().toString());
        // Cancelling the prompt must reset the touched stars to 0 rather than keep the touch's
        // rating.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0f, ((RatingBar) detail.findViewById(R.id.rattingContent)).getRating(), 0);
    }

    @Test
    public void checksAndErrorsKeepTheCommentUnsent() throws Exception {
        Portal.signIn("0933333333");
        openDetail("Shadow Blade");
        // The server's comment count before any attempt; none of the attempts below may add to it.
        final int comments = Portal.server().comments.size();
        touchStars(0.99f);
        // An empty title in the dialog opened by the stars is rejected with the data_empty toast,
        // and the stars go back to 0.
        press(fill("", "text"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(detail.getString(R.string.data_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, ((RatingBar) detail.findViewById(R.id.rattingContent)).getRating(), 0);

        tapTab(1);
        // Each case holds a title, a comment and the expected toast: a 257-character title or a
        // 4097-character comment is one over its limit, and an empty comment is refused.
        String[][] cases = {{repeat('t', 257), "text", "The title is too long"}, {"title", repeat('c', 4097), "The comment is too long"},
                {"title", "", "Please enter a title and a comment"}};
        for (String[] c : cases) {
            detail.findViewById(R.id.fab).performClick();
            press(fill(c[0], c[1]), DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(comments, Portal.server().comments.size());

        // a session the portal no longer knows: its 401 message
        Portal.server().tokens.clear();
        detail.findViewById(R.id.fab).performClick();
        // Exactly 256 and 4096 characters sit at the limits, so this passes the dialog's checks
        // and reaches the server, which rejects it because its tokens were cleared.
        press(fill(repeat('t', 256), repeat('c', 4096)), DialogInterface.BUTTON_POSITIVE);
        Portal.waitUntil(toast("Please log in: missing or invalid access token"));

        // no answer
        Portal.server().stop();
        detail.findViewById(R.id.fab).performClick();
        press(fill("title", "text"), DialogInterface.BUTTON_POSITIVE);
        // With the server stopped, the post fails with the connection-error string and nothing is
        // added.
        Portal.waitUntil(toast(detail.getString(R.string.error_connect)));
        assertEquals(comments, Portal.server().comments.size());
    }

    /** Issue 20: comment rows bound again after scrolling away and back show the same text. */
    @Test
    public void rowsBoundAgainShowTheSameText() throws Exception {
        // Ten more comments for content id 1 from user 3, so the comment list grows long enough to
        // scroll.
        for (int i = 0; i < 10; i++) {
            PortalServer.Comment m = new PortalServer.Comment();
            m.contentId = 1;
            m.userId = 3;
            m.title = "More";
            m.content = "Text";
            // The time is in seconds since the epoch: i = 0 dates the comment three days back and
            // i = 9 twelve days back.
            m.updated_at = System.currentTimeMillis() / 1000 - 86400L * (3 + i);
            Portal.server().comments.add(m);
        }
        openDetail("Shadow Blade");
        tapTab(1);
        // Scrolling far down and back makes the list recycle its top rows; after idling, row 1
        // must show its original comment text again.
        list().scrollBy(0, 100000);
        list().scrollBy(0, -100000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Fast action, smooth on my phone. 100% worth it!", VipZoneFragmentTest.text(list().getChildAt(1), R.id.tvComment));
    }
}
