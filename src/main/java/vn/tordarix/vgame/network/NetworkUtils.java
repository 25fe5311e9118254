/*
 * Classifies the device's active network as Wi-Fi, mobile or none, using the NetworkInfo that
 * ConnectivityManager reports for the active network.
 */
package vn.tordarix.vgame.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * @return TYPE_WIFI or TYPE_MOBILE for the active connected network, else TYPE_NOT_CONNECTED
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network, or one that is not connected yet, counts as not connected. A
        // connected network of any other type, such as Ethernet, also falls through to
        // TYPE_NOT_CONNECTED.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }
}
