/*
 * Runnable that, when run, posts a NotifyCallback wrapping this task through Flags under the
 * Notifier tag.
 */
package com.apptimize;

class NotifyTask implements Runnable
{
    final Notifier notifier;

    NotifyTask(final Notifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        Flags.post(Notifier.TAG, new NotifyCallback(this));
    }
}
