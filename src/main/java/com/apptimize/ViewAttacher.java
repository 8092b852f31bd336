package com.apptimize;

import android.view.View;

public interface ViewAttacher {
    void bindView(ViewElement component, View view);
    void unbindView(ViewElement component);
}
