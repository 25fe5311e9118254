/*
 * Robolectric tests for the app-feedback screen, started directly by its explicit intent. Tapping
 * send is first checked on the client, title before content, and then sent to the server, which
 * records the type, title and content; a stopped server gives the connection error.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.fragment.FriendManagerFragmentTest;

/** Job 42: feedback about the app, started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackAppActivityTest {

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so appFeedback.get(0) is this test's feedback.
        Portal.restart();
    }

    static FeedbackAppActivity start() {
        // Started by an explicit intent and fully set up, without going through MainActivity.
        return Robolectric.buildActivity(FeedbackAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackAppActivity.class)).setup().get();
    }

    @Test
    public void feedbackIsCheckedThenSent() throws Exception {
        FeedbackAppActivity activity = start();
        EditText title = (EditText) activity.findViewById(R.id.title);
        EditText content = (EditText) activity.findViewById(R.id.content);
        // Each tap's result, as returned by FriendManagerFragmentTest.tap, is compared with the
        // expected message. The title is checked before the content.
        assertEquals(activity.getString(R.string.title_empty), FriendManagerFragmentTest.tap(activity.findViewById(R.id.btnSendFeedback)));
        title.setText("Games & apps");
        assertEquals(activity.getString(R.string.content_empty), FriendManagerFragmentTest.tap(activity.findViewById(R.id.btnSendFeedback)));
        content.setText("Fast downloads, 100% fun");

        assertEquals("Thank you for your feedback", FriendManagerFragmentTest.tap(activity.findViewById(R.id.btnSendFeedback)));
        PortalServer.AppFeedback sent = Portal.server().appFeedback.get(0);
        // The record is joined as type, title and content, and its type must be 2.
        assertEquals("2 Games & apps: Fast downloads, 100% fun", sent.type + " " + sent.title + ": " + sent.content);
    }

    @Test
    public void feedbackWithoutAnAnswerShowsConnectionError() throws Exception {
        FeedbackAppActivity activity = start();
        ((EditText) activity.findViewById(R.id.title)).setText("Title");
        ((EditText) activity.findViewById(R.id.content)).setText("Text");
        // With the server stopped, the send gets no answer and the connection error is shown.
        Portal.server().stop();
        assertEquals(activity.getString(R.string.error_connect), FriendManagerFragmentTest.tap(activity.findViewById(R.id.btnSendFeedback)));
    }
}
