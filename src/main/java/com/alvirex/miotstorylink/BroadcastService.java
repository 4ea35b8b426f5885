/*
 * Receives a broadcast and refreshes the shared static Utils.g_WIFIStatus from
 * Utils.getConnectivityStatus(context), so that code elsewhere can read the latest connectivity
 * state without asking for it again.
 */
package com.alvirex.miotstorylink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.alvirex.miotstorylink.util.Utils;

public class BroadcastService extends BroadcastReceiver {
    public BroadcastService() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        SupplicantState supl_state = ((SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
        Utils.g_WIFIStatus = Utils.getConnectivityStatus(context);
    }
}
