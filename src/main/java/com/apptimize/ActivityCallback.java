/*
 * The main-thread work that ActivityController runs, handed the activity it runs against.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityCallback
{
    void onActivity(Activity activity);
}
