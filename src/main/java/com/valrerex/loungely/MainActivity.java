/*
 * Shows the web app in a JavaScript-enabled WebView and starts LocationService once location
 * access exists. onCreate checks both location permissions. If either is granted it calls
 * startLocationService directly; otherwise it asks for both, and onRequestPermissionsResult starts
 * the service on the first granted entry. Each start passes the "storeArraystring" JSON read from
 * the private "MyPref" preferences.
 */
package com.valrerex.loungely;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

/**
 * Launcher: shows the web app at app_url and, once location permission is granted, starts
 * LocationService with the JSON it last saved in "MyPref".
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Script is enabled before loadUrl, so the page's scripts run on the first load.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getString(R.string.app_url));
        // Fine or coarse access alone is enough, and starting right away here means later launches
        // show no request dialog.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            startLocationService();
        } else {
            // Request code 1 is never checked in onRequestPermissionsResult, so any permission
            // result reaches that method's loop.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The loop starts the service on the first granted entry and returns, so granting both
        // permissions still starts it once. An all-denied or empty array starts nothing.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                startLocationService();
                return;
            }
        }
    }

    private void startLocationService() {
        Intent intent = new Intent(this, LocationService.class);
        // Falls back to "" when no JSON was saved, so the extra is never null.
        intent.putExtra("storeArraystring", getSharedPreferences("MyPref", MODE_PRIVATE).getString("storeArraystring", ""));
        startService(intent);
    }
}
