package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private final ActivityMonitor monitor = new ActivityMonitor(RuntimeEnvironment.getApplication());

    private static ActivityController<Activity> start() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void eachApplicationCallbackReachesTheSameNamedListenerMethod() {
        List<String> calls = new ArrayList<>();
        monitor.registerCallbacks((ActivityLifecycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActivityLifecycleListener.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null));
        start().pause().saveInstanceState(new Bundle()).stop().destroy();
        assertEquals(Arrays.asList("onActivityCreated", "onActivityStarted", "onActivityResumed", "onActivityPaused",
                "onActivityStopped", "onActivityPreDestroy", "onActivityDestroyed"), calls);
    }
}
