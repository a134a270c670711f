package com.privetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MainActivity for connectivity changes; opens NoInternet once the connection is gone.
 */
public class InternetChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NoInternet.isInternetConnection(context)) {
            Intent noInternet = new Intent(context, NoInternet.class);
            noInternet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(noInternet);
        }
    }
}
