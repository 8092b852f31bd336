/*
 * Writes one prebuilt frame to the client's socket and flushes it, holding the client's lock so
 * concurrent write tasks do not interleave bytes. The write is skipped when the socket is null.
 * I/O and runtime failures go to the client's listener rather than out of run.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask implements Runnable {
    final WebSocketClient webSocketClient;
    final byte[] frame;

    FrameWriteTask(WebSocketClient webSocketClient, byte[] frame) {
        this.webSocketClient = webSocketClient;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized(webSocketClient.lock) {
                if(webSocketClient.socket == null) {
                    return;
                }
                OutputStream out = webSocketClient.socket.getOutputStream();
                out.write(frame);
                out.flush();
            }
        }
        catch(IOException e) {
            webSocketClient.listener.onFailure(e);
        }
        catch(RuntimeException e) {
            webSocketClient.listener.onFailure(e);
        }
    }
}
