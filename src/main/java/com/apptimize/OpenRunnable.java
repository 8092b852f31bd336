/*
 * Shuts down the client's socket while holding the client's lock. It sends a close frame, closes
 * the socket and clears the reference, then reports the close through the client's callback. A
 * failed frame write is ignored, while a failed close is reported through onFailure inside the
 * lock. onClose always follows, after the lock is released, even when there was no socket to
 * close.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class OpenRunnable implements Runnable
{
    final WebSocketClient client;

    OpenRunnable(WebSocketClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        // The lock keeps other users of client.lock from seeing a half-closed socket; a repeat run
        // finds null and goes straight to onClose.
        synchronized (client.lock) {
            if (client.socket != null) {
                try {
                    OutputStream out = client.socket.getOutputStream();
                    out.write(FrameEncoder.frame(FrameEncoder.CLOSE, new byte[] {0x03, (byte) 0xE8}));
                    out.flush();
                }
                catch (IOException e) {
                    // the peer is already gone; close the socket all the same
                }
                try {
                    // Closed even when the frame write failed, so the socket is still released.
                    client.socket.close();
                }
                catch (IOException e) {
                    client.getCallback().onFailure(e);
                }
                // Cleared after both attempts, so a failed close still leaves the client without a
                // socket.
                client.socket = null;
            }
        }
        // closed, or no socket was open: either way the connection learns that it is closed
        client.getCallback().onClose(1000, "");
    }
}
