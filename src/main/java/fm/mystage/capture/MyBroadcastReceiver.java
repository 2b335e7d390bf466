/*
 * Reacts to a received broadcast, and optionally to a cellular or wifi network becoming available,
 * by calling WebsnapJobService.setupJobs and then starting CheckService. The network path is
 * opt-in: enableNetworkListener registers a NetworkCallback kept in the networkCallback field, and
 * unregisterNetworkListener removes it. Both methods are synchronized on the receiver instance, so
 * the field and the registration change together.
 */
package fm.mystage.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import fm.mystage.capture.websnap.CheckService;
import fm.mystage.capture.websnap.WebsnapJobService;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";
    /**
     * Callback currently registered with ConnectivityManager, or null when none is; only the
     * enable and unregister methods of this instance assign it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent);
        WebsnapJobService.setupJobs(context);
        context.startService(new Intent(context, CheckService.class));
    }

    /** Registers a NetworkCallback (cellular or wifi) that sets up the jobs and starts CheckService
     * when a network becomes available. Any previously registered callback is removed first.
     */
    public synchronized void enableNetworkListener(final Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            // Removing the earlier callback first keeps repeated enable calls from stacking
            // callbacks, each of which would otherwise start CheckService on the same network
            // event.
            unregisterNetworkListener(context);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable can fire once for each network matching the request, so job
                    // setup and the service start may run several times in a row.
                    Log.d(TAG, "onAvailable: " + network);
                    WebsnapJobService.setupJobs(context);
                    context.startService(new Intent(context, CheckService.class));
                }
            };
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        } catch (Exception ex) {
            Log.e(TAG, "enableNetworkListener: ", ex);
        }
    }

    public synchronized void unregisterNetworkListener(final Context context) {
        if (networkCallback != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(networkCallback);
                // The field is cleared only after a successful unregister, so if unregistering
                // throws, the callback stays referenced and a later call tries again.
                networkCallback = null;
            } catch (Exception ex) {
                Log.e(TAG, "unregisterNetworkListener: ", ex);
            }
        }
    }
}
