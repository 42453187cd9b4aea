/*
 * Logs the new Firebase instance ID token each time Firebase reports a token refresh, and does
 * nothing else with it.
 */
package com.valrerex.loungely;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Log.d("MainActivity", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());
    }
}
