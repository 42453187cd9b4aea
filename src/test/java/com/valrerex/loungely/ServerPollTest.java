package com.valrerex.loungely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the poll against the backend stand-in in stubs/server, on the port that app_url names. */
@RunWith(RobolectricTestRunner.class)
public class ServerPollTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Path reply;

    private void poll(LocationService service, String json, BooleanSupplier done) throws Exception {
        // The stub reads the reply file anew for each request, so writing it here sets the answer
        // to this poll.
        Files.write(reply, json.getBytes(StandardCharsets.UTF_8));
        service.fetchNotificationData();
        // Waits up to 500 × 20 ms = 10 s, idling the main looper so that work posted to the main
        // thread runs between checks.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no answer to the poll");
    }

    @Test
    public void enabledStoresNewDataAndNotifiesWhileDisabledStopsUpdatesUntilEnabledAgain() throws Exception {
        reply = Files.createTempFile("reply", ".json");
        try {
            // The stand-in's single-file entry point lives in the default package.
            Class.forName("AppServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{reply.toString()});
            LocationServiceTest.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            // The fix is outside every location of the data the service starts with.
            LocationService service = LocationServiceTest.start(LocationServiceTest.data("0.001", "web"));
            // Permission comes only after the start, which therefore registered nothing, so the
            // gps listener is added by hand.
            shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
            service.locationManager.requestLocationUpdates("gps", 6000, 0.0f, service.locationListener);
            shadowOf(service.locationManager).setProviderEnabled("gps", true);
            Location fix = new Location("gps");
            fix.setLatitude(48.86);
            fix.setLongitude(2.3522);
            service.locationListener.onLocationChanged(fix);

            // A quote and a newline in the message stay escaped in the stored JSON.
            String data = LocationServiceTest.data("1.5", "web").replace("Come in", "Come \\\"in\\\"\\n");
            // The service stores the "response" object as org.json re-serialises it, not the raw
            // text, so the expected value is built the same way.
            String stored = new JSONObject(data).toString();
            poll(service, "{\"enabled\": \"true\", \"response\": " + data + "}", () -> stored.equals(service.storedData));
            assertEquals(stored, app.getSharedPreferences("MyPref", 0).getString("storeArraystring", null));
            Notification posted = shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(0);
            assertEquals("Lounge", posted.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Come \"in\"\n", posted.extras.getString(Notification.EXTRA_TEXT));

            // "enabled" is a JSON string, not a boolean. "false" must drop every location
            // listener.
            poll(service, "{\"enabled\": \"false\"}", () -> !service.trackingEnabled);
            assertTrue(shadowOf(service.locationManager).getLocationUpdateListeners().isEmpty());

            // This waits for listeners to return rather than for trackingEnabled, which the
            // assertions below expect to stay false.
            poll(service, "{\"enabled\": \"true\", \"response\": " + data + "}", () -> !shadowOf(service.locationManager).getLocationUpdateListeners().isEmpty());
            LocationServiceTest.assertListensOnBothProviders(service);
            assertFalse(service.trackingEnabled);
        } finally {
            // Later polls from other tests' services then get no answer.
            Files.delete(reply);
        }
    }
}
