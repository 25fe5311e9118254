package vn.tordarix.vgame.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern SHARE_LINK = Pattern.compile("content_id=(\\d+)");
    private static final Pattern PC_LINK = Pattern.compile("content/detail/(\\d+)");
    private static final Pattern DOWNLOAD_LINK = Pattern.compile("download\\D*(\\d+)");

    /**
     * Shows msg through the application context, so the toast outlives the activity.
     */
    public static void showToast(Context appContext, Activity activity, String msg) {
        Toast.makeText(appContext != null ? appContext : activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Activity activity, String msg) {
        showToast(activity.getApplicationContext(), activity, msg);
    }

    /**
     * Hides the soft keyboard of the focused view; nothing happens when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The id of a shared link, "...?r=content%2Fdetail&content_id=N"; 0 when there is none. */
    public static int findContentIdbyPattern(String url) {
        return findId(SHARE_LINK, url);
    }

    /** The id of a web page link, ".../fe/#/content/detail/N"; 0 when there is none. */
    public static int findContentIdbyPC(String url) {
        return findId(PC_LINK, url);
    }

    /** The id of a download link, ".../download/N..."; 0 when there is none. */
    public static int findContentIdbyDownloadLink(String url) {
        return findId(DOWNLOAD_LINK, url);
    }

    private static int findId(Pattern pattern, String url) {
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }
}
