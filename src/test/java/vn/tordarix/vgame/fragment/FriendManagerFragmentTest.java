/*
 * Robolectric tests that drive the friend manager's pages through the main activity's drawer, and
 * check both the toast each button shows and the friendships, requests and suggestions left in the
 * PortalServer that setUp restarts before every test. openPage taps the drawer row and hands off
 * to page, which waits until the wanted child page has a view and no child page still shows its
 * progress bar. row, tap and errorShown poll through Portal.waitUntil instead of sleeping. rows
 * and tapAway cover answers that arrive after their row has scrolled off screen. Each test seeds
 * the server before Portal.signIn and the launch, so the first load already sees that data.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import com.iangclifton.android.floatlabel.FloatLabel;

import de.greenrobot.event.EventBus;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.LoginActivity;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;
import vn.tordarix.vgame.activity.UserProfile;
import vn.tordarix.vgame.event.AcceptFromFindFriendEvent;
import vn.tordarix.vgame.event.AcceptOrUnfriendEvent;
import vn.tordarix.vgame.event.RejectRequestByMeEvent;
import vn.tordarix.vgame.event.LoginSuccessEvent;
import vn.tordarix.vgame.models.LoginFormModel;
import vn.tordarix.vgame.network.JsonHelper;

/** Jobs 36-39: the friend manager's four tabs, reached from the drawer, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendManagerFragmentTest {
    /**
     * Reassigned in setUp, so each test seeds and inspects a fresh server's users, friendRequests,
     * suggestions and tokens.
     */
    private PortalServer server;

    @Before
    public void setUp() throws Exception {
        // Restarting before every test keeps one test's friendships and requests from carrying
        // into the next.
        server = Portal.restart();
    }

    /** Taps the drawer row titled title and returns the friend manager's page of class page, once shown. */
    public static View openPage(final MainActivity activity, int title, final Class<?> page) throws Exception {
        // The drawer recycles its rows, so each position is scrolled into view and the main looper
        // idled before the titles of the attached children are read.
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.navigation_drawer);
        String text = activity.getString(title);
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            drawer.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            List<String> rows = MainActivityStartTest.texts(drawer, R.id.tvDrawerTitle);
            // texts lists only attached children, so the index of the title is also the child
            // index to click; a title never found means no click is made.
            if (rows.contains(text)) {
                drawer.getChildAt(rows.indexOf(text)).performClick();
                break;
            }
        }
        // Waiting is left to page, so the caller gets a view only after every tab of the manager
        // has finished loading.
        return page(activity, page);
    }

    /**
     * Waits for the shown friend manager's page of class page, and for every page it has made to
     * finish loading (a page left loading would answer after the manager is gone), and returns its view.
     */
    static View page(final MainActivity activity, final Class<?> page) throws Exception {
        // A one-element array lets the anonymous Callable hand its find back, since a captured
        // local must be final.
        final View[] view = new View[1];
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only the fragment in the container is checked; until the drawer's switch has
                // landed it is not a FriendManagerFragment, so nothing is found and the wait goes
                // on.
                Fragment manager = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                boolean loaded = true;
                // getFragments can return null before the child manager holds any page.
                if (manager instanceof FriendManagerFragment && manager.getChildFragmentManager().getFragments() != null) {
                    for (Fragment f : manager.getChildFragmentManager().getFragments()) {
                        if (page.isInstance(f) && f.getView() != null) {
                            view[0] = f.getView();
                        }
                        // A page with no view yet, or without a prbLoading view, counts as loaded;
                        // any visible progress bar keeps the wait going even after the wanted page
                        // has been found.
                        View loading = f.getView() == null ? null : f.getView().findViewById(R.id.prbLoading);
                        loaded &= loading == null || loading.getVisibility() != View.VISIBLE;
                    }
                }
                return view[0] != null && loaded;
            }
        });
        return view[0];
    }

    /** Waits until the list shows a row whose tvname reads name, and returns that row. */
    public static View row(final View list, final String name) throws Exception {
        final View[] found = new View[1];
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView rv = (RecyclerView) list;
                // Only attached children are scanned, so the row has to be on screen; the check
                // repeats until a bind shows the name. Each child is assumed to hold a tvname
                // TextView.
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View child = rv.getChildAt(i);
                    if (name.equals(((TextView) child.findViewById(R.id.tvname)).getText().toString())) {
                        found[0] = child;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Taps button and waits for a new toast, whose text it returns. */
    public static String tap(View button) throws Exception {
        // The count is taken before the click so that an earlier toast cannot end the wait; the
        // latest toast's text is then read.
        final int before = ShadowToast.shownToastCount();
        button.performClick();
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    static List<String> names(View list) throws Exception {
        // Idling first applies the removals and rebinds posted after a toast before the visible
        // names are read.
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivityStartTest.texts(list, R.id.tvname);
    }

    @Test
    public void friendListShowsFriendsAndUnfriends() throws Exception {
        Portal.signIn("0911111111");
        // The friend's row has to show on the profile's contact list before the manager page is
        // opened.
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        row(profile.findViewById(R.id.rvListContact), "Trần Thị Bình");
        View list = openPage(MainActivityStartTest.launch(), R.string.friendlist, ListFriendsFragment.class)
                .findViewById(R.id.rvListContact);
        View binh = row(list, "Trần Thị Bình");

        // The unfriend toast names the removed friend, and the name must then leave the list.
        assertEquals("You are no longer friends with Trần Thị Bình", tap(binh.findViewById(R.id.btnUnfriend)));
        assertFalse(names(list).contains("Trần Thị Bình"));
        // The server is checked from both sides: the signed-in user's friend set is empty, and the
        // other user's set no longer holds 1.
        assertTrue(server.users.get("0911111111").friends.isEmpty());
        assertFalse(server.users.get("0922222222").friends.contains(1));
    }

    @Test
    public void incomingRequestsAcceptAndReject() throws Exception {
        Portal.signIn("0911111111");
        MainActivity activity = MainActivityStartTest.launch();
        View list = openPage(activity, R.string.DuocMoiKetBan, ListRequestFriendsFragment.class)
                .findViewById(R.id.rvListRequestFriend);
        View dung = row(list, "Pham Thi Dung");
        // A suggestion row names who made the suggestion and labels its accept button Add friend.
        assertEquals("Suggested by Trần Thị Bình", ((TextView) dung.findViewById(R.id.tvsuggest)).getText().toString());
        assertEquals("Add friend", ((TextView) dung.findViewById(R.id.btnAcceptFriend)).getText().toString());

        // Accepting a plain request row makes both users friends, which the server record of the
        // other user confirms.
        assertEquals("You are now friends with Le Van Cuong",
                tap(row(list, "Le Van Cuong").findViewById(R.id.btnAcceptFriend)));
        assertTrue(server.users.get("0933333333").friends.contains(1));
        // The accepted friend must also appear on the friend list page; page finds that page among
        // the manager's children without going back to the drawer.
        row(page(activity, ListFriendsFragment.class).findViewById(R.id.rvListContact), "Le Van Cuong");

        assertEquals("Rejected Pham Thi Dung", tap(row(list, "Pham Thi Dung").findViewById(R.id.btnRejectFriend)));
        assertTrue(names(list).isEmpty());
        // Rejecting the last row leaves both the suggestions and the friend requests empty, so
        // this tab was filled from both.
        assertTrue(server.suggestions.isEmpty() && server.friendRequests.isEmpty());
    }

    @Test
    public void sentRequestsCancel() throws Exception {
        Portal.signIn("0933333333");
        View list = openPage(MainActivityStartTest.launch(), R.string.MoiKetBan, RequestByMeFragment.class)
                .findViewById(R.id.rvListRequestByMe);
        View an = row(list, "Nguyen Van An");

        // The cancel button of a sent-request row uses the btnUnfriend id.
        assertEquals("Request to Nguyen Van An cancelled", tap(an.findViewById(R.id.btnUnfriend)));
        assertTrue(names(list).isEmpty());
        assertTrue(server.friendRequests.isEmpty());
    }

    @Test
    public void findPeopleAndActOnEachState() throws Exception {
        // An incoming request from 4 to 1 is seeded before sign-in; the later reject on that row
        // is what leaves friendRequests empty.
        PortalServer.FriendRequest fr = new PortalServer.FriendRequest();
        fr.from = 4;
        fr.to = 1;
        server.friendRequests.add(fr);
        Portal.signIn("0911111111");
        MainActivity activity = MainActivityStartTest.launch();
        View page = openPage(activity, R.string.TimBanMoi, FindFriendFragment.class);
        View search = page.findViewById(R.id.btnSearch);
        // A search with an empty field shows the empty-name message as a toast.
        assertEquals(activity.getString(R.string.tenbanbekhongduocderong), tap(search));

        ((FloatLabel) page.findViewById(R.id.ed_searchfriend)).getEditText().setText(" 09 ");
        search.performClick();
        View list = page.findViewById(R.id.rvFindFriend);
        row(list, "Pham Thi Dung");
        assertEquals(3, names(list).size());

        // One row is walked through unfriend, send request and cancel, so btnRejectFriend and
        // btnAcceptFriend act on whatever state the previous tap left, and each toast confirms
        // that state.
        assertEquals("You are no longer friends with Trần Thị Bình",
                tap(row(list, "Trần Thị Bình").findViewById(R.id.btnRejectFriend)));
        assertFalse(server.users.get("0922222222").friends.contains(1));
        assertEquals("Friend request sent to Trần Thị Bình",
                tap(row(list, "Trần Thị Bình").findViewById(R.id.btnAcceptFriend)));
        assertEquals("Request to Trần Thị Bình cancelled",
                tap(row(list, "Trần Thị Bình").findViewById(R.id.btnRejectFriend)));
        assertEquals("You are now friends with Le Van Cuong",
                tap(row(list, "Le Van Cuong").findViewById(R.id.btnAcceptFriend)));
        assertTrue(server.users.get("0933333333").friends.contains(1));
        assertEquals("Rejected Pham Thi Dung", tap(row(list, "Pham Thi Dung").findViewById(R.id.btnRejectFriend)));
        assertTrue(server.friendRequests.isEmpty());
        // Once accepted, the same row's reject button reads Unfriend.
        assertEquals("Unfriend", ((TextView) row(list, "Le Van Cuong").findViewById(R.id.btnRejectFriend)).getText().toString());

        // an accented and a two-word name reach the stand-in as typed
        ((FloatLabel) page.findViewById(R.id.ed_searchfriend)).getEditText().setText("Bình");
        search.performClick();
        row(list, "Trần Thị Bình");
        assertEquals(1, names(list).size());
        // The last search runs after the signed-in user changes, without reopening the page.
        Portal.signIn("0922222222");
        ((FloatLabel) page.findViewById(R.id.ed_searchfriend)).getEditText().setText("Van Cuong");
        search.performClick();
        row(list, "Le Van Cuong");
        assertEquals(1, names(list).size());
    }

    @Test
    public void friendListsShowEmptyPanelsThenLoginPromptOn401() throws Exception {
        Portal.signIn("0933333333");
        MainActivity activity = MainActivityStartTest.launch();
        // A user with no friends and no incoming requests sees each empty message in the page's
        // error panel.
        assertEquals(activity.getString(R.string.nofriend), errorShown(openPage(activity, R.string.friendlist, ListFriendsFragment.class)));
        assertEquals(activity.getString(R.string.noRequestFriend),
                errorShown(openPage(activity, R.string.DuocMoiKetBan, ListRequestFriendsFragment.class)));

        // With tokens cleared, the saved token is refused, so reopening the page shows the
        // not-logged-in message and its retry button starts LoginActivity.
        server.tokens.clear();
        View page = openPage(activity, R.string.friendlist, ListFriendsFragment.class);
        assertEquals(activity.getString(R.string.nologin), errorShown(page));
        page.findViewById(R.id.error_retry).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Issue 22: pages reloaded after an empty list, and an answer for a page that is gone. */
    @Test
    public void emptyPagesThen401OrNoAnswerKeepTheirButton() throws Exception {
        // Clearing the requests first gives both request pages an empty list.
        server.friendRequests.clear();
        Portal.signIn("0933333333");
        MainActivity activity = MainActivityStartTest.launch();
        final View requests = openPage(activity, R.string.DuocMoiKetBan, ListRequestFriendsFragment.class);
        // The sent-requests page is not opened from the drawer; page finds it among the manager's
        // children.
        final View byMe = page(activity, RequestByMeFragment.class);
        assertEquals(activity.getString(R.string.noRequestFriend), errorShown(requests));
        assertEquals(activity.getString(R.string.nofriend), errorShown(byMe));

        server.tokens.clear();
        // These events make the two pages reload; with tokens gone, each reload must swap the
        // empty message for the login message and keep its retry button shown.
        EventBus.getDefault().post(new AcceptFromFindFriendEvent());
        EventBus.getDefault().post(new RejectRequestByMeEvent());
        final String login = activity.getString(R.string.nologin);
        Portal.waitUntil(() -> login.equals(errorShown(requests)) && login.equals(errorShown(byMe)));
        assertEquals(View.VISIBLE, requests.findViewById(R.id.error_retry).getVisibility());
        assertEquals(View.VISIBLE, byMe.findViewById(R.id.error_retry).getVisibility());

        // the friends page is gone when its 401 answers
        Fragment friends = null;
        // Scans the manager's children for the friend list page; if there are several, the last
        // one wins.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            friends = f instanceof ListFriendsFragment ? f : friends;
        }
        // The reload event is posted before commitNow removes the page, so its answer comes for a
        // page that is gone; the fixed one-second wait lets that answer be handled before the test
        // goes on.
        EventBus.getDefault().post(new AcceptOrUnfriendEvent());
        friends.getFragmentManager().beginTransaction().remove(friends).commitNow();
        final long end = System.currentTimeMillis() + 1000;
        Portal.waitUntil(() -> System.currentTimeMillis() > end);

        // Once the server is stopped, the next reload cannot connect, and the page must then show
        // the connection message with its button reading the retry text.
        server.stop();
        EventBus.getDefault().post(new RejectRequestByMeEvent());
        final String connect = activity.getString(R.string.error_connect);
        Portal.waitUntil(() -> connect.equals(errorShown(byMe)));
        assertEquals(View.VISIBLE, byMe.findViewById(R.id.error_retry).getVisibility());
        assertEquals(activity.getString(R.string.retry), ((TextView) byMe.findViewById(R.id.error_retry)).getText().toString());
    }

    /** Waits for the page's error panel and returns its subtitle. */
    static String errorShown(final View page) throws Exception {
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The panel has to be visible and the progress bar GONE, so a panel that still
                // holds an earlier message while a reload runs is not read.
                return page.findViewById(R.id.error).getVisibility() == View.VISIBLE && page.findViewById(R.id.prbLoading).getVisibility() == View.GONE;
            }
        });
        return ((TextView) page.findViewById(R.id.error_subtitle)).getText().toString();
    }

    // ---- Answers that come after their row was scrolled away act on that row (issue 20)

    /** Adds users 100 + i, named "Extra i", for i from 1 to n, to the stand-in. */
    public static void extras(PortalServer server, int n) {
        // For n = 2 this adds users 101 and 102 named Extra 1 and Extra 2; put replaces any user
        // already under the same key.
        for (int i = 1; i <= n; i++) {
            server.users.put("0955500" + (100 + i), new PortalServer.User(100 + i, "0955500" + (100 + i), "123456", "Extra " + i, i + "@mail.example"));
        }
    }

    /** Scrolls the list by -dy, taps button in the row of name, scrolls by dy before the answer, and returns its toast. */
    public static String tapAway(final View list, String name, int button, int dy) throws Exception {
        // With dy = 100000 the list jumps to the top for the tap and back to the bottom right
        // after it, so the answer arrives while the tapped row is off screen; a negative dy does
        // the reverse.
        list.scrollBy(0, -dy);
        final int before = ShadowToast.shownToastCount();
        row(list, name).findViewById(button).performClick();
        list.scrollBy(0, dy);
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /** Each row's name and the text of its first shown button, read scrolling from the list's top to its bottom. */
    public static Map<String, String> rows(View list) throws Exception {
        // TreeMap sorts by name, so two reads compare equal whatever order rows were seen in; a
        // row seen on two passes just overwrites its entry.
        Map<String, String> rows = new TreeMap<String, String>();
        RecyclerView rv = (RecyclerView) list;
        rv.scrollBy(0, -100000);
        // canScrollVertically is checked before each read, so the pass that reaches the bottom is
        // the last one; half-height steps overlap, so no row is skipped.
        for (boolean more = true; more; rv.scrollBy(0, rv.getHeight() / 2)) {
            more = rv.canScrollVertically(1);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) rv.getChildAt(i);
                String label = "";
                // Children are walked from last to first and each visible Button overwrites label,
                // so the first visible button in child order wins; a row with none maps to the
                // empty string.
                for (int j = row.getChildCount() - 1; j >= 0; j--) {
                    if (row.getChildAt(j) instanceof Button && row.getChildAt(j).getVisibility() == View.VISIBLE) {
                        label = ((Button) row.getChildAt(j)).getText().toString();
                    }
                }
                rows.put(((TextView) row.findViewById(R.id.tvname)).getText().toString(), label);
            }
        }
        // The map must hold one entry per adapter item, so a duplicated or unreached name fails
        // here.
        assertEquals(rv.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    @Test
    public void answersAfterTheRowScrolledAwayActOnItsRow() throws Exception {
        extras(server, 21);
        // Users 101 to 107 become friends of 1, users 108 to 115 get requests from 1, and users
        // 116 to 121 are suggested to 1 by 2; both kinds of time fall as i grows.
        for (int i = 1; i <= 21; i++) {
            if (i < 8) {
                server.users.get("0911111111").friends.add(100 + i);
            } else if (i < 16) {
                PortalServer.FriendRequest fr = new PortalServer.FriendRequest();
                fr.from = 1;
                fr.to = 100 + i;
                fr.time = -i;
                server.friendRequests.add(fr);
            } else {
                PortalServer.Suggestion s = new PortalServer.Suggestion();
                s.by = 2;
                s.to = 1;
                s.suggested = 100 + i;
                s.time = System.currentTimeMillis() / 1000 - i;
                server.suggestions.add(s);
            }
        }
        Portal.signIn("0911111111");
        MainActivity activity = MainActivityStartTest.launch();
        View list = openPage(activity, R.string.friendlist, ListFriendsFragment.class).findViewById(R.id.rvListContact);
        Map<String, String> friends = rows(list);
        // Eight friends: the seven added here plus the one the server already had.
        assertEquals(8, friends.size());
        assertEquals("You are no longer friends with Trần Thị Bình", tapAway(list, "Trần Thị Bình", R.id.btnUnfriend, 100000));
        friends.remove("Trần Thị Bình");
        assertEquals(friends, rows(list));

        list = openPage(activity, R.string.MoiKetBan, RequestByMeFragment.class).findViewById(R.id.rvListRequestByMe);
        Map<String, String> sent = rows(list);
        // Eight sent requests, to users 108 through 115; Extra 8 is user 108.
        assertEquals(8, sent.size());
        assertEquals("Request to Extra 8 cancelled", tapAway(list, "Extra 8", R.id.btnUnfriend, 100000));
        sent.remove("Extra 8");
        assertEquals(sent, rows(list));

        // suggestions first, then Dung's suggestion and Cuong's plain request, which reuses a suggestion's row
        list = openPage(activity, R.string.DuocMoiKetBan, ListRequestFriendsFragment.class).findViewById(R.id.rvListRequestFriend);
        Map<String, String> incoming = rows(list);
        // Eight incoming rows: the six suggestions plus the two rows named in the comment above;
        // the plain request's row reads Accept.
        assertEquals(8, incoming.size());
        assertEquals("Accept", incoming.get("Le Van Cuong"));
        // A negative dy means the tap is made at the bottom and the list returns to the top before
        // the answer.
        assertEquals("You are now friends with Le Van Cuong", tapAway(list, "Le Van Cuong", R.id.btnAcceptFriend, -100000));
        incoming.remove("Le Van Cuong");
        assertEquals(incoming, rows(list));
        assertEquals("Friend request sent to Extra 16", tapAway(list, "Extra 16", R.id.btnAcceptFriend, 100000));
        incoming.remove("Extra 16");
        assertEquals(incoming, rows(list));
        assertEquals("Rejected Extra 17", tapAway(list, "Extra 17", R.id.btnRejectFriend, 100000));
        incoming.remove("Extra 17");
        assertEquals(incoming, rows(list));
    }

    @Test
    public void findAnswersAfterTheRowScrolledAwayActOnItsRow() throws Exception {
        extras(server, 5);
        // User 1 has sent a request to 105 and received one from 104, so their search rows read
        // Request sent and Accept.
        PortalServer.FriendRequest fr = new PortalServer.FriendRequest();
        fr.from = 1;
        fr.to = 105;
        server.friendRequests.add(fr);
        PortalServer.FriendRequest in = new PortalServer.FriendRequest();
        in.from = 104;
        in.to = 1;
        server.friendRequests.add(in);
        Portal.signIn("0911111111");
        View page = openPage(MainActivityStartTest.launch(), R.string.TimBanMoi, FindFriendFragment.class);
        ((FloatLabel) page.findViewById(R.id.ed_searchfriend)).getEditText().setText("09");
        page.findViewById(R.id.btnSearch).performClick();
        View list = page.findViewById(R.id.rvFindFriend);
        row(list, "Trần Thị Bình");
        Map<String, String> found = rows(list);
        assertEquals("Unfriend", found.get("Trần Thị Bình"));
        assertEquals("Request sent", found.get("Extra 5"));
        assertEquals("Accept", found.get("Extra 4"));
        // The query 09 matches eight people: the five extras and three others.
        assertEquals(8, found.size());

        tapAway(list, "Trần Thị Bình", R.id.btnRejectFriend, 100000);
        tapAway(list, "Extra 5", R.id.btnRejectFriend, -100000);
        // After unfriend and cancel, both rows offer Add friend again.
        found.put("Trần Thị Bình", "Add friend");
        found.put("Extra 5", "Add friend");
        assertEquals(found, rows(list));
        tapAway(list, "Trần Thị Bình", R.id.btnAcceptFriend, 100000);
        tapAway(list, "Extra 4", R.id.btnAcceptFriend, -100000);
        // Sending a request and accepting the incoming one turn the rows into Request sent and
        // Unfriend.
        found.put("Trần Thị Bình", "Request sent");
        found.put("Extra 4", "Unfriend");
        assertEquals(found, rows(list));
        assertEquals("Rejected Le Van Cuong", tapAway(list, "Le Van Cuong", R.id.btnRejectFriend, 100000));
        found.put("Le Van Cuong", "Add friend");
        assertEquals(found, rows(list));
    }

    @Test
    public void requestRowsSendTheTokenOfTheUserSignedInNow() throws Exception {
        // A request from 3 to 4 is seeded, aimed at the user who signs in later, not the one shown
        // first.
        PortalServer.FriendRequest fr = new PortalServer.FriendRequest();
        fr.from = 3;
        fr.to = 4;
        server.friendRequests.add(fr);
        Portal.signIn("0911111111");
        View list = openPage(MainActivityStartTest.launch(), R.string.DuocMoiKetBan, ListRequestFriendsFragment.class)
                .findViewById(R.id.rvListRequestFriend);
        row(list, "Pham Thi Dung");
        // Dung logs in while the page stays open: it reloads her requests into the same rows
        EventBus.getDefault().post(new LoginSuccessEvent(JsonHelper.decode("{id:4,username:'0944444444',full_name:'Pham Thi Dung',email:'',"
                + "phone_number:'',company:'',access_token:'" + Portal.signIn("0944444444") + "'}", LoginFormModel.Data.class), false));
        assertEquals("You are now friends with Le Van Cuong", tap(row(list, "Le Van Cuong").findViewById(R.id.btnAcceptFriend)));
        // The accept is checked on the new user's record, not the first user's.
        assertTrue(server.users.get("0944444444").friends.contains(3));
    }
}
