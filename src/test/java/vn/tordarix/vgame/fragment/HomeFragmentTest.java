package vn.tordarix.vgame.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import portal.PortalServer;
import vn.tordarix.vgame.Portal;
import vn.tordarix.vgame.R;
import vn.tordarix.vgame.activity.DetailAppItalledActivity;
import vn.tordarix.vgame.activity.LoginActivity;
import vn.tordarix.vgame.activity.MainActivity;
import vn.tordarix.vgame.activity.MainActivityStartTest;
import vn.tordarix.vgame.activity.VGameApplication;

/**
 * Job 13: Home's ad slider and recommended games, and the list's reload on login and on a 401.
 * Its static helpers serve this other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void setUp() throws Exception {
        Portal.restart();
    }

    /** The shown TextView under root whose text is text; null when there is none. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Scrolls list to its end as a user does until it holds count items, then once more, and
     * checks that no further page arrives.
     */
    public static void scrollToEnd(final RecyclerView list, final int count) throws Exception {
        for (int i = 0; i < 5; i++) {
            final int before = list.getAdapter().getItemCount();
            list.scrollToPosition(before - 1);
            list.scrollBy(0, 1);
            Portal.waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list.getAdapter().getItemCount() > before || before >= count;
                }
            });
        }
        Thread.sleep(500);
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /** Taps the drawer row titled by title and waits until a fragment of cls shows its list. */
    public static <T extends Fragment> T tapDrawer(final MainActivity activity, String title, final Class<T> cls,
                                                   final int listId) throws Exception {
        MainActivityStartTest.row(activity.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle, title).performClick();
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                return cls.isInstance(f) && f.getView() != null
                        && ((RecyclerView) f.getView().findViewById(listId)).getChildCount() > 0;
            }
        });
        return cls.cast(activity.getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** Lays v out at its size now, as a frame does. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** Brings list to its end and scrolls off and back three times before any answer is handled. */
    public static void nudgeAtEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        for (int i = 0; i < 3; i++) {
            list.scrollBy(0, -1);
            list.scrollBy(0, 1);
        }
    }

    /** The activity goes behind another screen and comes back. */
    public static void pauseAndResume(android.app.Activity activity) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Portal.waitUntil(() -> true);
    }

    /** Back out of the top screen, then let late answers in. */
    public static void backAndSettle(MainActivity activity) throws Exception {
        activity.onBackPressed();
        Thread.sleep(500);
        Portal.waitUntil(() -> true);
    }

    @Test
    public void comingBackAfterARetriedFailureShowsTheList() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        Portal.signIn("0911111111"); // nothing cached for page 1 with a token
        Portal.server().stop();
        final View error = activity.findViewById(R.id.error);
        pauseAndResume(activity);
        Portal.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        Portal.restart();
        Portal.signIn("0911111111");
        error.findViewById(R.id.error_retry).performClick();
        gemCascadeStatus((RecyclerView) activity.findViewById(R.id.rvListApp), "Purchased");
        pauseAndResume(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main).getVisibility());
    }

    @Test
    public void adsAndGamesOpenDetailsAndPage() throws Exception {
        MainActivity activity = MainActivityStartTest.launch();
        final SliderLayout slider = (SliderLayout) activity.findViewById(R.id.slider);
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return slider.getCurrentSlider() != null;
            }
        });
        String ad = slider.getCurrentSlider().getDescription();
        int adContent = 0;
        for (PortalServer.Ad a : Portal.server().ads) {
            adContent = a.name.equals(ad) ? a.contentId : adContent;
        }
        ((View) find(slider, ad).getParent().getParent()).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailAppItalledActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(adContent, intent.getIntExtra("content_id", 0));

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvListApp);
        View shadowBlade = MainActivityStartTest.row(list, R.id.tvAppName, "Shadow Blade");
        assertEquals("Free", ((TextView) shadowBlade.findViewById(R.id.tvAppStatus)).getText().toString());
        shadowBlade.performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("content_id", 0));
        assertEquals("Shadow Blade", intent.getStringExtra("content_name"));

        scrollToEnd(list, 18);
    }

    /** Waits until Home shows expected as the status of Gem Cascade, the fifth newest game. */
    private static void gemCascadeStatus(final RecyclerView list, final String expected) throws Exception {
        Portal.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.scrollToPosition(4);
                View row = MainActivityStartTest.row(list, R.id.tvAppName, "Gem Cascade");
                return row != null && expected.equals(((TextView) row.findViewById(R.id.tvAppStatus)).getText().toString());
            }
        });
    }

    @Test
    public void loginReloadsTheListAndA401SignsOut() throws Exception {
        final MainActivity activity = MainActivityStartTest.launch();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvListApp);
        gemCascadeStatus(list, "15.000 VND");

        MainActivityStartTest.row(activity.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle, "Log in").performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText("0911111111");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("123456");
        login.findViewById(R.id.btnSignIn).performClick();
        gemCascadeStatus(list, "Purchased");

        // The portal drops the session: the next page gets a 401, which signs out and reloads.
        Portal.server().tokens.clear();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.scrollBy(0, 1);
        gemCascadeStatus(list, "15.000 VND");
        assertEquals("", VGameApplication.access_token);
        assertEquals("Log in", MainActivityStartTest.texts(activity.findViewById(R.id.navigation_drawer), R.id.tvDrawerTitle).get(0));
    }
}
