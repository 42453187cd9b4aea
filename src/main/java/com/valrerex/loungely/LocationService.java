/*
 * Runs as a started service that watches network and GPS fixes and posts one notification when the
 * device comes within a coverage radius of any location in a stored JSON list while the app is not
 * visible. The location listener and a timer that posts to the server every ten seconds share the
 * list, the last fix and a sent flag. A server reply can turn tracking off or on, or replace the
 * list, which is then checked against the last fix at once. onStart must run first, since it loads
 * the list, creates the manager and listener, and starts the timer.
 */
package com.valrerex.loungely;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Holds 0 while no notification has been sent for the current stay in range and 1 after one
     * has. It is kept as a string under "notificationSent" in MyPref so it survives restarts.
     */
    public int notificationState = 0;
    /**
     * Becomes false when the server reports tracking disabled and updates are removed. Any fix
     * that arrives sets it back to true. The poll registers updates again only while it is false.
     */
    public Boolean trackingEnabled = Boolean.valueOf(true);
    /**
     * Counts timer ticks from 1 to 6. The tick that finds 6 resets it and skips the fetch.
     */
    int pollCounter = 1;
    Timer pollTimer;
    Intent serviceIntent;
    public LocationUpdateListener locationListener;
    public LocationManager locationManager;
    /**
     * The best fix accepted by isBetterLocation. It stays null until the first fix, and the poll
     * reply path does nothing while it is null.
     */
    public Location lastLocation = null;
    RequestQueue requestQueue;
    int retryCount = 0;
    /**
     * JSON text holding "locations" (each with loc.coordinates), "data" (the notification message)
     * and "coverageRadius". It can become null when a restart finds no saved copy, and the
     * listener then skips every fix.
     */
    String storedData = "";

    /**
     * Registered for both providers, so fixes from either one reach the same range check.
     */
    public class LocationUpdateListener implements LocationListener {
        @Override
        public void onLocationChanged(Location currentLocation) {
            Log.i("*******", "Location changed" + LocationService.this.storedData);
            LocationService.this.trackingEnabled = Boolean.valueOf(true);
            // A fix that does not beat lastLocation is ignored entirely, so the stored fix and the
            // range check only move forward.
            if (LocationService.this.storedData != null && LocationService.this.isBetterLocation(currentLocation, LocationService.this.lastLocation)) {
                LocationService.this.lastLocation = currentLocation;
                try {
                    String longitude;
                    String latitude;
                    float distanceInMeters;
                    JSONObject jObj = new JSONObject(LocationService.this.storedData);
                    JSONArray jArray = jObj.getJSONArray("locations");
                    String message = jObj.getJSONObject("data").toString();
                    // Stops at the first location within range. If none is in range, the check on
                    // the last index clears the flag, so the next entry into range may notify
                    // again. With three locations all out of range, the reset happens at i = 2. An
                    // empty array clears nothing.
                    for (int i = 0; i < jArray.length(); i++) {
                        // Coordinates are read in longitude, latitude order, so index 0 is the
                        // longitude and index 1 is the latitude.
                        longitude = jArray.getJSONObject(i).getJSONObject("loc").getJSONArray("coordinates").get(0).toString();
                        latitude = jArray.getJSONObject(i).getJSONObject("loc").getJSONArray("coordinates").get(1).toString();
                        // The provider name is left empty because this Location only serves as a
                        // distance target.
                        Location startPoint = new Location("");
                        startPoint.setLatitude(Double.parseDouble(latitude));
                        startPoint.setLongitude(Double.parseDouble(longitude));
                        distanceInMeters = currentLocation.distanceTo(startPoint);
                        Log.i("distanceInMeters", String.valueOf(distanceInMeters));
                        // The radius is given in kilometres and converted to metres, so "1.5"
                        // gives 1500 m. "undefined" falls back to 2000 m. A missing key makes
                        // getString throw, which ends the whole check in the catch below.
                        float radius = jObj.getString("coverageRadius") == null || jObj.getString("coverageRadius").equals("undefined") ? 2000.0f : Float.parseFloat(jObj.getString("coverageRadius")) * 1000.0f;
                        if (distanceInMeters < radius) {
                            // While the app is visible, being in range neither notifies nor
                            // changes the flag.
                            if (isInForeground()) {
                                Log.i("*******", "foreground changed");
                                return;
                            }
                            // The flag is read back from preferences rather than trusted in
                            // memory, because the poll path and earlier runs also write it there.
                            String storedNotiState = LocationService.this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).getString("notificationSent", "0");
                            LocationService.this.notificationState = Integer.parseInt(storedNotiState);
                            if (LocationService.this.notificationState == 0) {
                                Log.i("notiset", "thisnoti");
                                LocationService.this.showNotification(currentLocation, latitude, longitude, message);
                            }
                            return;
                        } else if (i == jArray.length() - 1) {
                            LocationService.this.notificationState = 0;
                            Log.i("notificationSent", "notificationSent reset");
                            SharedPreferences.Editor editorNoti = LocationService.this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();
                            editorNoti.putString("notificationSent", String.valueOf(LocationService.this.notificationState));
                            editorNoti.commit();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * getMyMemoryState fills in this process's importance. Both foreground and visible count
         * as in the foreground.
         */
        public boolean isInForeground() {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                return true;
            }
            return false;
        }

        @Override
        public void onProviderDisabled(String provider) {
            // The toast shows only while the app is visible, because a toast from a background
            // service would appear over other apps.
            if (isInForeground()) {
                Toast.makeText(LocationService.this.getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.serviceIntent = new Intent("Hello World");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent == null) {
            Log.i("testing", "nullfound");
            this.storedData = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).getString("storeArraystring", null);
        } else {
            this.storedData = (String) intent.getExtras().get("storeArraystring");
            SharedPreferences.Editor editorNoti = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();
            editorNoti.putString("storeArraystring", this.storedData);
            Log.i("test", "found");
            editorNoti.commit();
        }
        // The saved flag is loaded only while the in-memory flag is 0, so a 1 set during this run
        // is kept.
        if (this.notificationState == 0) {
            this.notificationState = Integer.parseInt(getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).getString("notificationSent", "0"));
        }
        this.locationManager = (LocationManager) getSystemService("location");
        // A repeated start command keeps the registered listener, so its requests below replace
        // the earlier ones.
        if (this.locationListener == null) {
            this.locationListener = new LocationUpdateListener();
        }
        // Without either location permission, this returns before updates are registered and
        // before the timer starts, so no polling happens either.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            Log.i("locationtest", "test");
            return;
        }
        // A 6000 ms interval with a 0 m distance asks for a fix about every six seconds even
        // without movement. Both providers feed one listener, and isBetterLocation decides between
        // their fixes.
        this.locationManager.requestLocationUpdates("network", 6000, 0.0f, this.locationListener);
        this.locationManager.requestLocationUpdates("gps", 6000, 0.0f, this.locationListener);
        // Polls the server every 10 seconds, skipping one tick out of every six
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
        }
        // The timer task runs on the Timer's own thread, and Volley delivers the reply on the main
        // thread.
        this.pollTimer = new Timer();
        this.pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (LocationService.this.pollCounter == 6) {
                    LocationService.this.pollCounter = 1;
                    return;
                }
                LocationService.this.pollCounter++;
                LocationService.this.fetchNotificationData();
            }
        }, 0, 10000);
    }

    /**
     * Creates the Volley queue on first use and posts to the notification-data endpoint. The reply
     * either turns location updates off or keeps them on, and may replace and recheck the stored
     * list.
     */
    public void fetchNotificationData() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this);
        }
        // The "#!/" fragment marker is removed from the base URL, so "base/#!/" becomes
        // "base/updateGPSnotificationData".
        String url = getResources().getString(R.string.app_url).replaceAll("#!/", "") + "updateGPSnotificationData";
        System.out.println("updateGPSnotificationData url " + url);
        // A POST with no body. Network errors are ignored, and the next timer tick
        // retries.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Any value other than "true" falls through to removing updates below.
                    if (jObj.getString("enabled").equals("true")) {
                        // Updates are registered again only after an earlier reply turned them
                        // off. A fix arriving since then would already have reset the flag to
                        // true.
                        if (!LocationService.this.trackingEnabled.booleanValue()) {
                            if (ContextCompat.checkSelfPermission(LocationService.this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(LocationService.this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            LocationService.this.locationManager.requestLocationUpdates("network", 6000, 0.0f, LocationService.this.locationListener);
                            LocationService.this.locationManager.requestLocationUpdates("gps", 6000, 0.0f, LocationService.this.locationListener);
                        }
                        // Removes the backslashes that escape slashes so the text can be compared
                        // with, and stored like, storedData. A change in escaping alone would
                        // otherwise count as new data. Other escapes stay, so the JSON stays valid.
                        String brnchData = jObj.getJSONObject("response").toString().replaceAll("\\\\/", "/");
                        System.out.println("updateGPSnotificationData" + brnchData.equals(LocationService.this.storedData) + " " + brnchData);
                        System.out.println("updateGPSnotificationDold" + brnchData.equals(LocationService.this.storedData) + " " + LocationService.this.storedData);
                        boolean isGpsEnabled = LocationService.this.locationManager.isProviderEnabled("gps");
                        // New data is taken only if it differs from storedData, the app is hidden,
                        // a fix exists and GPS is on. Otherwise storedData keeps the old text, so
                        // the next poll compares against it again.
                        if (!brnchData.equals(LocationService.this.storedData) && !LocationService.this.isAppInForeground() && LocationService.this.lastLocation != null && isGpsEnabled) {
                            LocationService.this.storedData = brnchData;
                            try {
                                String longitude;
                                String latitude;
                                float distanceInMeters;
                                // The new list is saved before it is parsed, so a restart uses it
                                // even if parsing below fails.
                                SharedPreferences.Editor editor = LocationService.this.getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();
                                editor.putString("storeArraystring", LocationService.this.storedData);
                                editor.commit();
                                JSONObject jObj1 = new JSONObject(LocationService.this.storedData);
                                JSONArray jArray = jObj1.getJSONArray("locations");
                                String message = jObj1.getJSONObject("data").toString();
                                for (int i = 0; i < jArray.length(); i++) {
                                    longitude = jArray.getJSONObject(i).getJSONObject("loc").getJSONArray("coordinates").get(0).toString();
                                    latitude = jArray.getJSONObject(i).getJSONObject("loc").getJSONArray("coordinates").get(1).toString();
                                    Location startPoint = new Location("");
                                    startPoint.setLatitude(Double.parseDouble(latitude));
                                    startPoint.setLongitude(Double.parseDouble(longitude));
                                    distanceInMeters = LocationService.this.lastLocation.distanceTo(startPoint);
                                    Log.i("distanceInMeters", String.valueOf(distanceInMeters));
                                    float radius = jObj1.getString("coverageRadius") == null || jObj1.getString("coverageRadius").equals("undefined") ? 2000.0f : Float.parseFloat(jObj1.getString("coverageRadius")) * 1000.0f;
                                    if (distanceInMeters < radius) {
                                        NotificationManager notificationManager = (NotificationManager) LocationService.this.getSystemService("notification");
                                        // Cancelling notification 0 first makes showNotification
                                        // find none active, so the replacement plays a sound.
                                        // Unlike the listener path, this ignores the sent flag, so
                                        // changed data notifies even after an earlier
                                        // notification.
                                        notificationManager.cancel(0);
                                        LocationService.this.showNotification(LocationService.this.lastLocation, latitude, longitude, message);
                                        return;
                                    } else if (i == jArray.length() - 1) {
                                        LocationService.this.notificationState = 0;
                                        editor.putString("notificationSent", String.valueOf(LocationService.this.notificationState));
                                        editor.commit();
                                    }
                                }
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        return;
                    }
                    // The timer keeps polling after this, so a later "true" reply can turn updates
                    // back on.
                    LocationService.this.locationManager.removeUpdates(LocationService.this.locationListener);
                    LocationService.this.trackingEnabled = Boolean.valueOf(false);
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        this.requestQueue.add(request);
    }

    /**
     * Uses the same importance test as the listener's isInForeground.
     */
    public boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * message is the "data" object, with "redirection", "title" and "body". Every notification
     * uses id 0, so each one replaces the last. A parse error skips posting, and the sent flag is
     * then left unchanged.
     */
    public void showNotification(Location currentLocation, String startLat, String startLong, String message) {
        String title = "";
        String content = "";
        try {
            JSONObject jObj = new JSONObject(message);
            PendingIntent pendingIntent;
            // "map" opens the maps app at the matched location's coordinates. Any other value
            // opens MainActivity.
            if (jObj.getString("redirection").toString().equals("map")) {
                float startLatInFloat = Float.parseFloat(startLat);
                float startLongInFloat = Float.parseFloat(startLong);
                // The coordinates pass through float, so "12.5" and "77.25" give
                // geo:12.5,77.25?q=12.5,77.25, and longer decimals may lose precision.
                Uri gmmIntentUri = Uri.parse("geo:" + startLatInFloat + "," + startLongInFloat + "?q=" + startLatInFloat + "," + startLongInFloat);
                Intent mapIntent = new Intent("android.intent.action.VIEW", gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                // context.
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With FLAG_UPDATE_CURRENT and request code 1 in both branches, the
                // latest extras and target replace the earlier ones.
                pendingIntent = PendingIntent.getActivity(this, 1, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setContentIntent(pendingIntent);
            title = jObj.getString("title").toString();
            content = jObj.getString("body").toString();
            builder.setContentTitle(title);
            builder.setContentText(content);
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            // Sound plays only when no notification with id 0 is showing, so an update to a
            // visible one is silent. Below API 23 active notifications can't be listed, and the
            // sound always plays.
            boolean show = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                int length = activeNotifications.length;
                for (int i = 0; i < length; i++) {
                    if (activeNotifications[i].getId() == 0) {
                        show = false;
                    }
                }
            }
            if (show) {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "com.samplevendor.storeapp";
                // Recreating an existing channel id is allowed
                // and leaves the user's settings in place.
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "ANDROID_SAMPLEVENDOR", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(CHANNEL_ID);
            }
            notificationManager.notify(0, builder.build());
            Log.i("notiset", "thisnoti");
            // Once the sent flag is persisted as 1, the listener path posts nothing more until an
            // out-of-range check clears it.
            this.notificationState = 1;
            SharedPreferences.Editor editorNoti = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE).edit();
            editorNoti.putString("notificationSent", String.valueOf(this.notificationState));
            editorNoti.commit();
            Log.i("notiset", "thisnoti2");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fix more than two minutes newer wins, and one more than two minutes older loses. Otherwise
     * a fix wins if it is more accurate, or newer and no less accurate, or newer from the same
     * provider and at most 200 m less accurate. Example: a fix 30 s newer with accuracy 50 against
     * 40 gives a delta of 10, and it is accepted only if the provider matches.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000;
        boolean isSignificantlyOlder = timeDelta < -120000;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // The cast truncates, so an accuracy difference under 1 m counts as neither more nor less
        // accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        if (isMoreAccurate || ((isNewer && !isLessAccurate) || (isNewer && !isSignificantlyLessAccurate && stringsEqual(location.getProvider(), currentBestLocation.getProvider())))) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe: two null providers count as equal.
     */
    private boolean stringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v("STOP_SERVICE", "DONE");
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.locationListener);
        }
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("Removed", "TASK REMOVED");
        // Schedule a restart of this service shortly after the task is removed
        Intent restartServiceIntent = new Intent(getApplicationContext(), LocationService.class);
        restartServiceIntent.putExtra("storeArraystring", this.storedData);
        // Request code 1001 keeps this separate from the notification
        // intents.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1001, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        ((AlarmManager) getSystemService("alarm")).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, restartServicePendingIntent);
    }
}
