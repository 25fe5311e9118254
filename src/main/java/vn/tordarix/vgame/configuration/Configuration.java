/*
 * Holds app-wide constants and a few static helpers that share no state. The constants are integer
 * codes grouped by prefix, plus string keys. The helpers do four jobs: test whether a RecyclerView
 * has scrolled to its last item, URL-decode a string, look up installed packages through
 * PackageManager, and download a file over HTTP into the app's external Downloads folder. For the
 * exceptions they catch, the helpers return false or null instead of throwing.
 */
package vn.tordarix.vgame.configuration;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class Configuration {

    public static final String VGAME = "http://portal.example";
    public static final String Pref = "myPref";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_ID = "id";
    public static final String USER_NAME = "username";
    public static final String DISPLAY_NAME = "display_name";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String COMPANY = "company";
    public static final String EMAIL = "email";
    public static final String LOGIN = "login";
    public static final String IS_3G = "is3G";
    public static final int ITEM_PER_PAGE = 10;
    public static final int HOME_POS = 1;
    public static final int NUMBER_MORE =50;

    public static final int APPLICATION_TYPE = 1;
    public static final int GAME_TYPE = 2;
    public static final int BOOK_TYPE =3;
    public static final int COMIC_TYPE =4;
    public static final int ADS_INTERSTITIAL_TYPE = 1;
    public static final int ADS_SLIDE_TYPE = 2;

    public static final int ALL_TYPE = 0;
    public static final int ANDROID_PLATFORM = 1;
    public static final int TRANS_TYPE_REGISTER = 1;
    public static final int TRANS_TYPE_CANCEL = 2;
    public static final int TRANS_TYPE_RENEW = 3;
    public static final int TRANS_TYPE_GIFT = 4;
    public static final int TRANS_TYPE_BUY_CONTENT = 5;

    /**
     * These codes share values with other groups: 5 is also TRANS_TYPE_BUY_CONTENT and 6 is also
     * NORMAL_APP_TYPE. A code therefore only means something together with the field it is
     * compared against.
     */
    public static final int MYGAME_FAV = 5;
    public static final int MYGAME_BUY = 6;
    public static final int MYGAME_DOWN = 7;

    public static final int NORMAL_APP_TYPE = 6;
    public static final int INSTALLED_APP_TYPE = 2;
    public static final int UPDATE_APP_TYPE = 3;
    public static final int FAVORITE_APP_TYPE = 7;
    public static final int CONTACT_TYPE = 8;
    public static final int FREEZONE_TYPE = 9;
    public static final int REQUEST_FRIEND_TYPE = 10;
    public static final int FIND_FRIEND_TYPE = 11;
    public static final int MANAGER_FRIEND_TYPE_LISTFRIEND = 12;
    /**
     * Values 14 and 13 run opposite to declaration order, so compare these codes by name and not
     * by their position in the list.
     */
    public static final int MANAGER_FRIEND_TYPE_MOIKB = 14;
    public static final int MANAGER_FRIEND_TYPE_DUOCMOIKB = 13;
    public static final int MANAGER_FRIEND_TYPE_TIMBANBE = 15;

    public static final int FRIEND_NORELATED = 0;
    public static final int FRIEND_SENDED_REQUEST = 1;
    public static final int FRIEND_REQUEST = 2;
    public static final int FRIEND_ALREADY = 10;

    public static final String SENDEMAIL = "contact@support.example";
    public static final int REQUEST_SUCCESS = 200;
    public static final float MAX_RATING = 5.f;
    public static final String IS_REMEMBER = "is_remember";
    public static final boolean DEBUG = true;
    public static final int REQUIRE_LOGIN_CODE = 401;
    public static final String CONTENT_SMS_RESET_PASSWORD = "MK";
    public static final String NUMBER_RESET_PASSWORD = "1567";

    public static final int ADS_DELAY = 5000;


    public static final boolean TEST_3G_MODE = true;

    /**
     * Returns true when the last adapter item is laid out and its bottom edge does not extend past
     * the RecyclerView's bottom. For example, with 30 items and the last attached child at
     * position 29, 29 >= 29 passes and the bottom check decides. At position 25 the result stays
     * false and nothing is measured.
     */
    public static boolean isReadyForPullEnd(RecyclerView rv) {
        boolean result = false;

        View view = rv.getChildAt(rv.getChildCount() - 1);
        int lastPosition = rv.getChildPosition(view);
        if (lastPosition >= rv.getAdapter().getItemCount() - 1) {
            try {
                int childBottom = rv.getChildAt(rv.getChildCount() - 1).getBottom();
                int recyclerBottom = rv.getBottom();
                // Equality counts as ready, so a child that ends exactly at the bottom qualifies.
                result =  childBottom <= recyclerBottom;
            } catch (Exception e) {
                // last child not available: treat as not ready
            }

        }

        return result;
    }

    /**
     * Decodes a percent-encoded string as UTF-8, so "a%20b+c" becomes "a b c". A null input, or an
     * unsupported encoding, yields null. A malformed escape such as a lone % throws
     * IllegalArgumentException, which is not caught here.
     */
    public static String decodeString(String strEncode){
        String result = null;
        if(strEncode != null){
            try {
                result = URLDecoder.decode(strEncode, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }catch(NullPointerException npe){
                npe.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Asks PackageManager for the package's info and throws the result away. Only
     * NameNotFoundException maps to false.
     */
    public static boolean appInstallOrNot(Context context, String packageName){
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try{
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }catch (PackageManager.NameNotFoundException e){
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Looks the package up with no extra flags and returns null when it is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName){
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * Sends a blocking GET to url and copies the response body in 1 KB chunks into the app's
     * external Downloads directory. Returns the file path, or null on a malformed URL or an I/O
     * error. On Android, network calls made on the main thread throw, so this must run on another
     * thread.
     */
    public static String downloadApk(Context context, String url){
        String pathApk = null;
        try {
            File file;
            URL apkUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) apkUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            File extStore = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The name is the URL's hashCode, so the same URL always maps to the same file and a
            // repeat download overwrites it. hashCode can be negative, which gives names like
            // "-12345.apk".
            file = new File(extStore, url.hashCode()+".apk");
            FileOutputStream outputStream = new FileOutputStream(file);
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.close();
            connection.disconnect();
            // The path is assigned only after the copy and close succeed, so any caught failure
            // leaves null.
            pathApk = file.getPath();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pathApk;
    }
}
