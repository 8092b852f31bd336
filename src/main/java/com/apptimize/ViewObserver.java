package com.apptimize;

import android.app.Activity;
import android.view.View;

/**
 * Callbacks for the lifecycle of an observed view object: binding to an activity and a root view,
 * readiness, pause and resume.
 */
public interface ViewObserver {
    void onActivityBound(Object view, Activity activity);
    void onObjectReady(Object view);
    void onObjectPaused(Object view);
    void onObjectResumed(Object view);
    void onViewBound(Object viewObject, View rootView);
}
