/*
 * Tests suggesting one friend to another. A friend row's suggest button opens
 * SuggestFriendActivity for that friend, a tap there sends the suggestion, and the recipient then
 * sees it among incoming requests and can send a request from it. The second test fills the list
 * past one screen and checks that a suggestion answered after scrolling removes exactly the tapped
 * row. Both tests read and seed server state through Portal.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.FriendManagerFragmentTest;
import vn.tordarix.vgame.fragment.ListFriendsFragment;
import vn.tordarix.vgame.fragment.ListRequestFriendsFragment;

/** Job 40: a friend row's suggest button, the suggestion, and the other friend's incoming list. */
@RunWith(RobolectricTestRunner.class)
public class SuggestFriendActivityTest {

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    @Test
    public void suggestFriendShowsInTheOtherFriendsRequests() throws Exception {
        // Signs in as the user who will make the suggestion.
        Portal.signIn("0922222222");
        MainActivity main = MainActivityStartTest.launch();
        View friends = FriendManagerFragmentTest.openPage(main, R.string.friendlist, ListFriendsFragment.class);
        FriendManagerFragmentTest.row(friends.findViewById(R.id.rvListContact), "Pham Thi Dung").findViewById(R.id.btnSuggest).performClick();
        // The suggest button fires an intent rather than opening anything in place; the activity
        // is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SuggestFriendActivity.class.getName(), intent.getComponent().getClassName());

        SuggestFriendActivity activity = Robolectric.buildActivity(SuggestFriendActivity.class, intent).setup().get();
        assertEquals("Suggest a friend to: Pham Thi Dung", ((TextView) activity.findViewById(R.id.txtsuggestto)).getText().toString());
        View list = activity.findViewById(R.id.rvListFriend);
        View an = FriendManagerFragmentTest.row(list, "Nguyen Van An");
        // The candidate list holds exactly one row.
        assertEquals(Arrays.asList("Nguyen Van An"), MainActivityStartTest.texts(list, R.id.tvname));
        assertEquals("You suggested Nguyen Van An to Pham Thi Dung", FriendManagerFragmentTest.tap(an.findViewById(R.id.btnSuggest)));

        // Switching the session to the other number makes the same main screen load that user's
        // incoming requests.
        Portal.signIn("0944444444");
        View requests = FriendManagerFragmentTest.openPage(main, R.string.DuocMoiKetBan, ListRequestFriendsFragment.class);
        View row = FriendManagerFragmentTest.row(requests.findViewById(R.id.rvListRequestFriend), "Nguyen Van An");
        // The row credits the suggester by display name.
        assertEquals("Suggested by Trần Thị Bình", ((TextView) row.findViewById(R.id.tvsuggest)).getText().toString());
        assertEquals("Friend request sent to Nguyen Van An", FriendManagerFragmentTest.tap(row.findViewById(R.id.btnAcceptFriend)));
        // Accepting sends a new friend request from id 4 to id 1, stored at index 1 of the
        // server's list.
        PortalServer.FriendRequest sent = Portal.server().friendRequests.get(1);
        assertEquals(Arrays.asList(4, 1), Arrays.asList(sent.from, sent.to));
    }

    /** A suggestion answered after its row was scrolled away removes that row only (issue 20). */
    @Test
    public void suggestAnsweredAfterTheRowScrolledAwayRemovesItsRow() throws Exception {
        // The loop makes ids 101 to 107 friends of the signed-in user, so together with the
        // existing friend the list has the 8 rows checked below.
        FriendManagerFragmentTest.extras(Portal.server(), 7);
        for (int i = 1; i <= 7; i++) {
            Portal.server().users.get("0922222222").friends.add(100 + i);
        }
        Portal.signIn("0922222222");
        // The activity is started directly with the friend's id and the name that the first test
        // sees in the header.
        Intent intent = new Intent().putExtra("FRIEND_ID", 4).putExtra("FRIEND_NAME", "Pham Thi Dung");
        View list = Robolectric.buildActivity(SuggestFriendActivity.class, intent).setup().get().findViewById(R.id.rvListFriend);
        // Waits until the row is bound before the full set of rows is snapshotted.
        FriendManagerFragmentTest.row(list, "Nguyen Van An");
        Map<String, String> rows = FriendManagerFragmentTest.rows(list);
        assertEquals(8, rows.size());
        // The 100000-pixel offset moves the list far past the tapped row while the suggestion is
        // still in flight.
        assertEquals("You suggested Nguyen Van An to Pham Thi Dung", FriendManagerFragmentTest.tapAway(list, "Nguyen Van An", R.id.btnSuggest, 100000));
        rows.remove("Nguyen Van An");
        // Comparing the whole map shows that no other row was removed or changed.
        assertEquals(rows, FriendManagerFragmentTest.rows(list));
    }
}
