/*
 * Runs the task field of the wrapped RunnableActivityCallback, read at run time rather than
 * construction.
 */
package com.apptimize;

class TaskRunnable implements Runnable {
  final RunnableActivityCallback taskWrapper;

  TaskRunnable(final RunnableActivityCallback taskWrapper) {
    this.taskWrapper = taskWrapper;
  }

  @Override
  public void run() {
    taskWrapper.task.run();
  }
}
