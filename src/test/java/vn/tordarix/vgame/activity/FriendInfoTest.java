/*
 * A Robolectric test that FriendInfo, started by an explicit intent with FRIEND_ID and FRIEND_NAME
 * extras, shows the name unchanged, non-ASCII letters included, as its action bar title.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 42: FriendInfo, started by its intent, is titled with the FRIEND_NAME extra as given. */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoTest {

    @Test
    public void friendInfoOpensWithTheFriendsName() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendInfo.class)
                .putExtra("FRIEND_ID", 2).putExtra("FRIEND_NAME", "Trần Thị Bình");
        FriendInfo activity = Robolectric.buildActivity(FriendInfo.class, intent).setup().get();
        assertEquals("Trần Thị Bình", activity.getSupportActionBar().getTitle().toString());
    }
}
