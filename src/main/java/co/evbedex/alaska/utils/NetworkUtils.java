package co.evbedex.alaska.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * TYPE_WIFI, TYPE_MOBILE, or TYPE_NOT_CONNECTED when no network is connected.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? TYPE_MOBILE : TYPE_WIFI;
    }

    /**
     * Whether there is a network to use; a cellular one counts only when allowCellular is set.
     */
    public static boolean verifyNetworkConnectivity(Context context, boolean allowCellular) {
        int status = getConnectivityStatus(context);
        return status == TYPE_WIFI || (allowCellular && status == TYPE_MOBILE);
    }
}
