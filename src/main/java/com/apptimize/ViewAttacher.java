/*
 * Binds a Component to an Android View, and later unbinds it by the component alone.
 */
package com.apptimize;

import android.view.View;

public interface ViewAttacher {
    void bindView(Component component, View view);
    void unbindView(Component component);
}
