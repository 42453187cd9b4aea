/*
 * Drives LocationService under Robolectric through its start, location, notification, task-removal
 * and destroy paths, and checks the effects through shadows. Helpers build the JSON extra (two
 * places and a notification payload), start the service with it, set this process's importance to
 * foreground or background, and feed synthetic fixes straight into the service's listener. State
 * shared with the service goes through the "MyPref" preferences: the "storeArraystring" JSON and
 * the "notificationSent" flag that flag() reads. Each test runs in a fresh Robolectric
 * application, so preferences, permissions and shadows do not carry over between tests.
 */
package com.valrerex.loungely;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Process;
import android.provider.Settings;

import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /** London and Paris; coordinates are [longitude, latitude]. */
    static String data(String radius, String redirection) {
        // Radius and redirection are spliced in as raw strings, so a test can pass a non-numeric
        // radius such as "undefined".
        return "{\"locations\":[{\"loc\":{\"coordinates\":[-0.1276,51.5072]}},{\"loc\":{\"coordinates\":[2.3522,48.8566]}}],"
                + "\"data\":{\"title\":\"Lounge\",\"body\":\"Come in\",\"redirection\":\"" + redirection + "\"},\"coverageRadius\":\"" + radius + "\"}";
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService("notification");
    /**
     * Fix clock in ms. fixNorthOfParis advances it 200_000 ms (200 s) per fix, beyond the 2-minute
     * gap that isBetterLocationRules shows to be decisive, so each new fix replaces the previous
     * one.
     */
    private long time = 1_000_000;

    /**
     * Makes this pid the only running process, with the given importance. The tests use
     * IMPORTANCE_CACHED for background and IMPORTANCE_FOREGROUND for visible.
     */
    static void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = importance;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService("activity")).setProcesses(Collections.singletonList(info));
    }

    static LocationService start(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationService.class).putExtra("storeArraystring", json);
        // Calls create() and then startCommand with flags 0 and startId 1, the order of a first
        // start.
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Each provider must hold exactly one listener, the service's own, so a duplicate registration
     * fails the check.
     */
    static void assertListensOnBothProviders(LocationService service) {
        assertEquals(Collections.singletonList(service.locationListener), shadowOf(service.locationManager).getLocationUpdateListeners("network"));
        assertEquals(Collections.singletonList(service.locationListener), shadowOf(service.locationManager).getLocationUpdateListeners("gps"));
    }

    /** A fix north of Paris, each one more than 2 minutes newer than the last, so it is kept. */
    private void fixNorthOfParis(LocationService service, double km) {
        Location fix = new Location("gps");
        // One degree of latitude spans about 111.2 km, so 1.0 km adds about 0.00899 degrees and
        // 1.8 km about 0.01619.
        fix.setLatitude(48.8566 + km / 111.2);
        fix.setLongitude(2.3522);
        fix.setTime(time += 200_000);
        service.locationListener.onLocationChanged(fix);
    }

    private String flag() {
        return app.getSharedPreferences("MyPref", 0).getString("notificationSent", null);
    }

    @Test
    public void startWithDataSavesJsonRestoresFlagAndAsksBothProviders() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        // A flag of "1" saved before the start must be read back into notificationState.
        app.getSharedPreferences("MyPref", 0).edit().putString("notificationSent", "1").commit();
        LocationService service = start(data("1.5", "map"));

        assertEquals(data("1.5", "map"), app.getSharedPreferences("MyPref", 0).getString("storeArraystring", null));
        assertEquals(1, service.notificationState);
        assertListensOnBothProviders(service);
    }

    @Test
    public void secondStartReplacesListenerAndPollAndDestroyStopsBoth() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        LocationService service = start(data("1.5", "map"));
        Timer first = service.pollTimer;
        // A second start with startId 2 on the running service must leave one listener per
        // provider and cancel the first poll timer.
        service.onStartCommand(new Intent(app, LocationService.class).putExtra("storeArraystring", data("1.5", "map")), 0, 2);
        assertListensOnBothProviders(service);
        assertCancelled(first);

        service.onDestroy();
        // After onDestroy, no listener is left on any provider and the current poll timer is
        // cancelled.
        assertTrue(shadowOf(service.locationManager).getLocationUpdateListeners().isEmpty());
        assertCancelled(service.pollTimer);
    }

    private static void assertCancelled(Timer timer) {
        // Timer.schedule throws IllegalStateException once the timer is cancelled. The task is
        // fresh, so the throw can only come from the timer's state.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void startWithoutLocationPermissionAsksNoUpdates() {
        // No permission is granted in this test, so the service must register no listener on
        // either provider.
        LocationService service = start(data("1.5", "map"));
        assertTrue(shadowOf(service.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void restartBySystemRestoresJsonFromPreferences() {
        app.getSharedPreferences("MyPref", 0).edit().putString("storeArraystring", data("1.5", "map")).commit();
        // The service is created without an intent and then started with a null one, as when the
        // system restarts a service. The JSON must then come from the saved "storeArraystring".
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertEquals(data("1.5", "map"), service.storedData);
    }

    @Test
    public void nearLocationInBackgroundNotifiesOnceUntilDeviceLeaves() {
        // At background importance, a nearby fix may post a notification.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        LocationService service = start(data("1.5", "map"));
        ShadowNotificationManager shadow = shadowOf(notifications);

        // 1.0 km north of Paris is inside the 1.5 km radius, so notification id 0 carries the
        // payload's title and body and the flag becomes "1".
        fixNorthOfParis(service, 1.0);
        Notification posted = shadow.getNotification(0);
        assertEquals("Lounge", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come in", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("1", flag());

        // While the flag is "1", a second fix inside the radius posts nothing, even after the
        // shade is cleared.
        notifications.cancelAll();
        fixNorthOfParis(service, 1.0);
        assertEquals(0, shadow.size());

        // 1.8 km is outside a 1.5 km radius: the flag is reset.
        fixNorthOfParis(service, 1.8);
        assertEquals(0, shadow.size());
        assertEquals("0", flag());

        // Back in the foreground, a fix inside the radius with the flag at "0" still posts nothing
        // and leaves the flag unchanged.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        fixNorthOfParis(service, 1.0);
        assertEquals(0, shadow.size());
        assertEquals("0", flag());
    }

    @Test
    public void undefinedRadiusIsTwoKilometres() {
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // With radius "undefined" the test expects a 2 km fallback, so a fix 1.8 km away is inside
        // and posts one notification.
        fixNorthOfParis(start(data("undefined", "map")), 1.8);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void notificationOpensMapOrMainActivityAndSoundsOnlyWhenNoneShows() {
        // Empty JSON is enough because showNotification is called directly with coordinates and a
        // payload, with null as its first argument.
        LocationService service = start("");
        service.showNotification(null, "48.8566", "2.3522", "{\"title\":\"t\",\"body\":\"b\",\"redirection\":\"map\"}");
        Notification first = shadowOf(notifications).getNotification(0);
        Intent map = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // A "map" redirection opens a geo: view intent for the given latitude and longitude,
        // limited to the Maps package, and uses the default notification sound because nothing was
        // showing.
        assertEquals("geo:48.8566,2.3522?q=48.8566,2.3522", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, first.sound);
        assertEquals("com.samplevendor.storeapp", first.getChannelId());

        // Posted again under id 0 while the first is still showing: "web" opens MainActivity
        // instead, and the replacement carries no sound.
        service.showNotification(null, "48.8566", "2.3522", "{\"title\":\"t\",\"body\":\"b\",\"redirection\":\"web\"}");
        Notification second = shadowOf(notifications).getNotification(0);
        assertEquals(MainActivity.class.getName(), shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(second.sound);
    }

    @Test
    public void isBetterLocationRules() {
        // The baseline fix has time 100_000_000 ms and accuracy 50 m. With no current best, any
        // candidate wins.
        LocationService service = new LocationService();
        Location best = location("gps", 100_000_000, 50);
        assertTrue(service.isBetterLocation(best, null));
        // Beyond 2 minutes, age alone decides: +120_001 ms wins even at 900 m, and -120_001 ms
        // loses even at 1 m. Within 10 s, better accuracy (40) wins, and equal accuracy wins only
        // when newer. A newer but less accurate fix wins only from the same provider and at most
        // 200 m worse (250 passes, 251 fails); 60 from another provider loses.
        assertTrue(service.isBetterLocation(location("network", 100_120_001, 900), best));
        assertFalse(service.isBetterLocation(location("gps", 99_879_999, 1), best));
        assertTrue(service.isBetterLocation(location("network", 99_990_000, 40), best));
        assertFalse(service.isBetterLocation(location("gps", 99_990_000, 50), best));
        assertTrue(service.isBetterLocation(location("network", 100_010_000, 50), best));
        assertTrue(service.isBetterLocation(location("gps", 100_010_000, 250), best));
        assertFalse(service.isBetterLocation(location("gps", 100_010_000, 251), best));
        assertFalse(service.isBetterLocation(location("network", 100_010_000, 60), best));
    }

    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void gpsDisabledToastsOnlyWhileVisible() {
        LocationService service = start("");
        // Importance is set after the start, so the same service toasts or stays silent according
        // to the importance at the moment of the callback.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        service.locationListener.onProviderDisabled("gps");
        assertEquals(0, ShadowToast.shownToastCount());

        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        service.locationListener.onProviderDisabled("gps");
        assertEquals("Gps Disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taskRemovedSetsAlarmThatRestartsServiceWithCurrentJson() {
        LocationService service = start(data("1.5", "map"));
        // Removing the task must schedule an alarm whose PendingIntent starts LocationService
        // again with the JSON it was last started with.
        service.onTaskRemoved(new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService("alarm")).getScheduledAlarms().get(0);
        ShadowPendingIntent restart = shadowOf(alarm.operation);
        assertTrue(restart.isService());
        assertEquals(LocationService.class.getName(), restart.getSavedIntent().getComponent().getClassName());
        assertEquals(data("1.5", "map"), restart.getSavedIntent().getStringExtra("storeArraystring"));
    }
}
