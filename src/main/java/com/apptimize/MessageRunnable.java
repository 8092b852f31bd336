/*
 * Sends one android.os.Message to the handler's owner according to its what code. Codes 1, 2 and 4
 * call owner handlers, 3 reports to the owner's statusListener, 5 disables the owner and
 * Apptimize, and other codes go to the base handler.
 */
package com.apptimize;

import android.os.Message;

class MessageRunnable implements Runnable {

    final Message message;
    final MessageHandler handler;

    MessageRunnable(MessageHandler handler, Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        boolean flag = LogTag.flag;
        // While flag is set, each case falls through into the next one.
        switch (message.what) {
            case 1:
                handler.owner.handleValueChanged(message);
                if (!flag) {
                    return;
                }
            case 2:
                handler.owner.handleBroadcast(message);
                if (!flag) {
                    return;
                }
            case 4:
                handler.owner.handleRegistered();
                if (!flag) {
                    return;
                }
            case 3:
              // With no statusListener the run ends here even while falling through, so case 5 and
              // the default are skipped.
              if (handler.owner.statusListener == null) {
                return;
              }
              // A nonzero arg1 calls onSet and zero calls onCleared; with flag set, onSet is
              // followed by onCleared too.
              if (message.arg1 != 0) {
                handler.owner.statusListener.onSet();
                if (!flag) {
                  return;
                }
              }
              handler.owner.statusListener.onCleared();
              if (!flag) {
                return;
              }
            case 5:
                handler.owner.disabled = true;
                Apptimize.disable();
                if (!flag) {
                    return;
                }
            default:
                // Leave the message to the base handler
                MessageHandler.callSuperHandleMessage(handler, message);
                break;
        }
    }
}
