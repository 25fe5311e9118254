package vn.tordarix.vgame.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBarActivity;

import de.greenrobot.event.EventBus;
import vn.tordarix.vgame.event.LogoutEvent;

/**
 * Base of the app's screens: the action bar title and the way back to the login screen when the
 * session is missing or no longer valid. It does not register with EventBus; subclasses do.
 */
public class BaseActivity extends ActionBarActivity {

    public void setTitleActionBar(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Drops the stored session, tells the screens (LogoutEvent) and opens LoginActivity.
     */
    public void handleRelogin() {
        clearData();
        EventBus.getDefault().post(new LogoutEvent());
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Clears the stored session ("myPref") and the token in memory. Callers post LogoutEvent
     * themselves.
     */
    public void clearData() {
        SharedPreferences.Editor editor = VGameApplication.sharedPreferences.edit();
        editor.clear();
        editor.commit();
        VGameApplication.SetAccesToken();
    }
}
