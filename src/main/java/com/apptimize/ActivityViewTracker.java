/*
 * Installs method hooks so that calls on views and adapter views reach this tracker. The
 * constructor takes the activity controller from the given component tree, then registers hook
 * listeners through HookManager on methods found by reflection. The method names come from a table
 * of masked strings that is decoded once when the class loads. A failed lookup is logged as a
 * warning rather than thrown, and it also skips every registration after it.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;

import java.lang.reflect.Method;

public class ActivityViewTracker {

    /**
     * Decoded during static initialisation, before any constructor runs; indexes 0, 1 and 3 name
     * the hooked methods and index 2 is passed as the log message.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode("")
    };
    static final String TAG = ActivityViewTracker.class.getSimpleName();
    ComponentTree manager;
    ActivityController activityController;

    public ActivityViewTracker(ComponentTree manager) {
        this.manager = manager;
        activityController = manager.getActivityController();
        // Registration happens during construction, so each new tracker adds its own fresh
        // listener instances.
        registerListeners();
    }

    private void registerListeners() {
        try {
            Method onScrolled = View.class.getMethod(strings[1]);
            HookManager.addListener(onScrolled, new ViewHook(this, null));

            // Looked up with the (View, int, long) parameter list; any other signature throws
            // NoSuchMethodException and lands in the catch below.
            Method selectedChanged = AdapterView.class.getMethod(strings[3], View.class, int.class, long.class);
            HookManager.addListener(selectedChanged, new AdapterHook(this, null));

            // The third hook is registered only on API level 15 (ICE_CREAM_SANDWICH_MR1) and
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                Method focusChanged = View.class.getMethod(strings[0]);
                HookManager.addListener(focusChanged, new ViewHook(this, null));
            }
        } catch (NoSuchMethodException e) {
            // A failed lookup ends registration at that point; hooks added before it stay
            // registered.
            ApptimizeLog.warningWithThrowable(TAG, strings[2], e);
        }
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String masked) {
        // The key is chosen by position modulo 5, so index 7 uses the third key, 70; running the
        // same pass twice restores the input, and interning lets equal results share one instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 110;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
