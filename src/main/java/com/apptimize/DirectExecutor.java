/*
 * Runs every task at once on the caller's thread; executeAsync and executeNow both ignore the
 * context.
 */
package com.apptimize;

public class DirectExecutor implements TaskExecutor {
	@Override
	public void executeAsync(ExecutionContext executionContext, Runnable task) {
		task.run();
	}

	@Override
	public void executeNow(ExecutionContext executionContext, Runnable task) {
		task.run();
	}
}
