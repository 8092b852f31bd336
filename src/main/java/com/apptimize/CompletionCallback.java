/*
 * Declares a one-method callback interface whose onComplete takes no arguments and returns
 * nothing.
 */
package com.apptimize;

public interface CompletionCallback {
	void onComplete();
}
