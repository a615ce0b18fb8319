/*
 * Maps the active network to "Wifi", "Mobile" or the no-connection text, and callers compare
 * against these exact strings.
 */
package nordarex.com;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells how the device is connected, as the text the screens compare with.
 */
public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A missing or disconnected network, and a connected type other than Wi-Fi or mobile, all
        // fall through to the no-connection text.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return "Wifi";
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "Mobile";
            }
        }
        return "Sin conexión a Internet";
    }
}
