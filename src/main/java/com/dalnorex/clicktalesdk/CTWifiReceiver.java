package com.dalnorex.clicktalesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dalnorex.clicktalesdk.api.ServiceFactory;
import com.dalnorex.clicktalesdk.core.worker.ComponentRegistry;
import com.dalnorex.clicktalesdk.session.SessionManager;

/**
 * Listens for network changes while a video upload waits for a network it may use, and then
 * restarts the upload through CTService.
 */
public class CTWifiReceiver extends BroadcastReceiver {

    /**
     * The one registered receiver, or null; only read and changed under the class lock in
     * setEnabled.
     */
    private static CTWifiReceiver registered;

    /**
     * Registers on the application context so the registration outlives the caller. Repeating the
     * current state does nothing.
     */
    public static synchronized void setEnabled(Context context, boolean enabled) {
        Context app = context.getApplicationContext();
        if (enabled && registered == null) {
            registered = new CTWifiReceiver();
            app.registerReceiver(registered, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!enabled && registered != null) {
            app.unregisterReceiver(registered);
            registered = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager sessionManager = (SessionManager) ComponentRegistry.getInstance()
                .getService(ServiceFactory.ServiceType.CONFIGURATION);
        // Unregisters before scheduling, so one network change starts one retry. While the network
        // is not allowed, the receiver stays registered.
        if (sessionManager.isNetworkAllowed()) {
            setEnabled(context, false);
            CTService.scheduleRetry(0, 0);
        }
    }
}
