/*
 * Checks the Application instance that Robolectric creates: the singleton, its resources, footer
 * view and tracker, and that SetAccesToken loads the token from the "myPref" preferences.
 */
package vn.tordarix.vgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.tordarix.vgame.R;

@RunWith(RobolectricTestRunner.class)
public class VGameApplicationTest {

    @Test
    public void startsWithItsResourcesAndStoredToken() {
        VGameApplication app = (VGameApplication) RuntimeEnvironment.getApplication();
        assertSame(app, VGameApplication.getInstance());
        assertEquals("VGame", app.getString(R.string.app_name));
        assertNotNull(app.footerView);
        // No token is stored at start, so the static field is empty.
        assertEquals("", VGameApplication.access_token);
        assertNotNull(app.getTracker(VGameApplication.TrackerName.GLOBAL_TRACKER));

        // commit writes synchronously, so SetAccesToken reads "t1" straight away.
        app.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putString("access_token", "t1").commit();
        VGameApplication.SetAccesToken();
        assertEquals("t1", VGameApplication.access_token);
    }
}
