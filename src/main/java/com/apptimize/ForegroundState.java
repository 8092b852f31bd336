/*
 * Three states, with BACKGROUND_PENDING between foreground and background.
 */
package com.apptimize;

enum ForegroundState
{
    FOREGROUND,
    BACKGROUND_PENDING,
    BACKGROUND
}
