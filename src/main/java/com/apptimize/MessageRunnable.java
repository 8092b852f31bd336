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
        boolean flag = MessageHost.flag;
        // While flag is set, each case falls through into the next one.
        switch (message.what) {
            case 1:
                handler.host.handleTypeOne(message);
                if (!flag) {
                    return;
                }
            case 2:
                handler.host.handleTypeTwo(message);
                if (!flag) {
                    return;
                }
            case 4:
                handler.host.handleTypeFour();
                if (!flag) {
                    return;
                }
            case 3:
              if (handler.host.statusListener == null) {
                return;
              }
              if (message.arg1 != 0) {
                handler.host.statusListener.onSet();
                if (!flag) {
                  return;
                }
              }
              handler.host.statusListener.onCleared();
              if (!flag) {
                return;
              }
            case 5:
                handler.host.disabled = true;
                Apptimize.disable();
                if (!flag) {
                    return;
                }
            default:
                // Leave the message to the base handler
                MessageHandler.handleBySuper(handler, message);
                break;
        }
    }
}
