/*
 * Tests DeviceInfo's static queries against Robolectric's application and shadow package manager.
 * These cover the debuggable check, service and current process names, the foreign-activity check
 * and the manufacturer-and-model description.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clears the static cachedDebuggable field by reflection so that each call recomputes the
     * answer instead of returning the first cached result. It then sets or clears FLAG_DEBUGGABLE
     * on the app's ApplicationInfo before asking DeviceInfo.
     */
    private boolean debuggable(boolean flag) throws Exception {
        Field cached = DeviceInfo.class.getDeclaredField("cachedDebuggable");
        cached.setAccessible(true);
        // For a static field, the receiver argument of Field.set is ignored, so both arguments are
        // null.
        cached.set(null, null);
        ApplicationInfo info = app.getApplicationInfo();
        info.flags = flag ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        return DeviceInfo.isDebuggable(app, new AppContext(app));
    }

    @Test
    public void debuggableAppsPassAndOthersFailOnTheBlankCertificateType() throws Exception {
        assertTrue(debuggable(true));
        assertFalse(debuggable(false));
    }

    @Test
    public void processAndServiceNamesAndTheDeviceDescription() {
        ServiceInfo service = new ServiceInfo();
        service.name = "com.example.SyncService";
        service.packageName = app.getPackageName();
        service.processName = app.getPackageName() + ":sync";
        service.applicationInfo = app.getApplicationInfo();
        // Registering the service with the shadow package manager lets getServiceProcessName find
        // its process name. An unregistered class name gives an empty string rather than null.
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        assertEquals(service.processName, DeviceInfo.getServiceProcessName(app, service.name));
        assertEquals("", DeviceInfo.getServiceProcessName(app, "com.example.Other"));
        // With only the test application installed, hasForeignActivity reports false.
        assertFalse(DeviceInfo.hasForeignActivity(app));
        try {
            DeviceInfo.getCurrentProcessName(app);
            fail();
        } catch (NullPointerException e) {
            // the activity manager is looked up under a blank service name
        }

        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        // The shadowed values "acme" and "X1" come out as "Acme X1": the manufacturer's first
        // letter is capitalised and a space joins it to the model.
        assertEquals("Acme X1", DeviceInfo.getDeviceDescription());
    }
}
