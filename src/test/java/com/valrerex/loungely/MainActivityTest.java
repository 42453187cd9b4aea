/*
 * Launches MainActivity under Robolectric with and without a location permission, and checks the
 * URL it loads and which service starts with which extra. The first test saves JSON in "MyPref"
 * beforehand and expects it passed through unchanged. The second drives the permission callback by
 * hand with denied and granted results.
 */
package com.valrerex.loungely;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithPermissionLoadsAppUrlAndStartsLocationServiceWithSavedJson() {
        // Only coarse access is granted, which shows that either permission skips the request.
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        app.getSharedPreferences("MyPref", 0).edit().putString("storeArraystring", "{\"locations\":[]}").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.valrerex.loungely");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        WebView webView = (WebView) shadowOf(activity).getContentView();
        // In this build, app_url resolves to the local server address on port 8080.
        assertEquals("http://localhost:8080/#!/", shadowOf(webView).getLastLoadedUrl());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals("{\"locations\":[]}", started.getStringExtra("storeArraystring"));
        // Exactly one start is expected, so the direct path must not also fire through the
        // permission callback.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void launchWithoutPermissionAsksForItAndStartsServiceOnlyOnceGranted() {
        // With no grants and no saved JSON, onCreate requests both permissions and starts nothing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, request.requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED. All denied starts nothing, while
        // one granted entry starts the service with "" because no JSON was saved.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertNull(shadowOf(app).getNextStartedService());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertEquals("", shadowOf(app).getNextStartedService().getStringExtra("storeArraystring"));
    }
}
