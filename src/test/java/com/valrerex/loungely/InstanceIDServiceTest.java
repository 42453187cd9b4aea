/*
 * Checks that the token-refresh event reaches InstanceIDService and that the service logs the
 * current token.
 */
package com.valrerex.loungely;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstanceIDServiceTest {
    @Test
    public void tokenRefreshEventLogsTheToken() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage("com.valrerex.loungely");
        // The event is resolved through the package manager first, so the test fails unless the
        // manifest routes it to InstanceIDService as the first match.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0);
        assertEquals(InstanceIDService.class.getName(), services.get(0).serviceInfo.name);

        Robolectric.buildService(InstanceIDService.class, event).create().startCommand(0, 1);

        // The tag is "MainActivity", not the service's name, and only the newest entry under that
        // tag is compared.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MainActivity");
        assertEquals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken(), logs.get(logs.size() - 1).msg);
    }
}
