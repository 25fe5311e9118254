/*
 * Robolectric tests for the gift tab of a game's details screen. giftTab opens details with the
 * extras a home row passes and selects the tab. send fills in the receiver and returns the message
 * the tap produces. The tests check the answer text for paid and free games, the transaction
 * written on the server, the profile's transaction list, and the login prompt when there is no
 * session.
 */
package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.LoginActivity;
import vn.tordarix.vgame.activity.UserProfile;

/** Job 41: the details' gift tab sends a game to a friend through the stand-in's billing. */
@RunWith(RobolectricTestRunner.class)
public class SendGiftFragmentTest {

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    /** Opens the details of content_id as a home row does, and taps the gift tab. */
    static DetailAppItalledActivity giftTab(int contentId) {
        PortalServer.Content c = Portal.server().contents.get(contentId);
        // The extras are built from the server's own content record, so id, name and price match
        // what the portal will charge.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailAppItalledActivity.class)
                .putExtras(DetailAppItalledActivity.getNewInstanceBundle(c.id, c.name, c.price));
        // setup() takes the activity through create, start and resume; the next line clicks the
        // third child of the tab strip, which is the gift tab.
        DetailAppItalledActivity activity = Robolectric.buildActivity(DetailAppItalledActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        return activity;
    }

    static String send(DetailAppItalledActivity activity, String receiver) throws Exception {
        ((EditText) activity.findViewById(R.id.edtReceiver)).setText(receiver);
        // The returned text is whatever FriendManagerFragmentTest.tap reports after clicking send.
        return FriendManagerFragmentTest.tap(activity.findViewById(R.id.btnSendGift));
    }

    @Test
    public void giftIsSentWhenFreeAndUnpaidWhenPaid() throws Exception {
        Portal.signIn("0911111111");
        // Content 4 has a price, so the gift cannot be charged and the answer is the
        // payment-required message.
        assertEquals("Payment required: your carrier account could not be charged for the gift "
                + Portal.server().contents.get(4).name + ".", send(giftTab(4), "0922222222"));
        // Counted after the failed paid gift, so only the free gift's record is measured by the
        // next checks.
        int before = Portal.server().users.get("0911111111").transactions.size();

        assertEquals("Sent", send(giftTab(1), "0922222222"));
        List<PortalServer.Transaction> history = Portal.server().users.get("0911111111").transactions;
        assertEquals(before + 1, history.size());
        PortalServer.Transaction gift = history.get(before);
        // Joining type, content id and receiver lets one assertion check all three fields of the
        // new record; type 4 is the gift type here.
        assertEquals("4 1 0922222222", gift.type + " " + gift.content_id + " " + gift.receiver);

        // The new gift must be the first row of the profile's transaction list, which means that
        // list has to show the newest entry first.
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        final RecyclerView rows = (RecyclerView) profile.findViewById(R.id.lstTransaction);
        Portal.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getChildCount() > 0;
            }
        });
        String first = ((TextView) rows.getChildAt(0).findViewById(R.id.tv_type)).getText().toString();
        assertTrue(first, first.startsWith("Send gift " + Portal.server().contents.get(1).name));
    }

    @Test
    public void giftNeedsAReceiverAndASession() throws Exception {
        Portal.signIn("0911111111");
        DetailAppItalledActivity activity = giftTab(1);
        // A receiver of only a space counts as empty and gives the empty-name message.
        assertEquals(activity.getString(R.string.tenbanbekhongduocderong), send(activity, " "));

        // clearData drops the session, so send now shows a no-login dialog instead of calling the
        // portal.
        activity.clearData();
        activity.findViewById(R.id.btnSendGift).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.nologin), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's listener runs through the main looper, so the looper is idled before
        // checking the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
