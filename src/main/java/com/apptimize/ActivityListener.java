/*
 * Callback contract with two hooks: one receives an Activity, the other takes no arguments.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener
{

    public abstract void onActivityEvent(Activity activity);

    public abstract void onEvent();
}
