package com.apptimize;

class TaskRunnable implements Runnable {
  final TaskWrapper taskWrapper;

  TaskRunnable(final TaskWrapper taskWrapper) {
    this.taskWrapper = taskWrapper;
  }

  @Override
  public void run() {
    taskWrapper.task.run();
  }
}
