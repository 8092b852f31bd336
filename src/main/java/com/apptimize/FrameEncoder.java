/*
 * Writes and reads WebSocket frames for a client. frame builds one final, masked frame; start
 * loops over an input stream, joining fragments into messages for the client's callback, answering
 * pings and handling the peer's close. The client's lock and socket field tell whether a failure
 * or close comes after this side already closed.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

class FrameEncoder
{
    static final int TEXT = 0x1;
    static final int BINARY = 0x2;
    static final int CLOSE = 0x8;
    static final int PING = 0x9;
    static final int PONG = 0xA;

    /**
     * A fresh random mask is drawn for every frame.
     */
    private static final SecureRandom random = new SecureRandom();

    private final WebSocketClient client;

    FrameEncoder(WebSocketClient client)
    {
        this.client = client;
    }

    byte[] encode(byte[] payload)
    {
        return frame(BINARY, payload);
    }

    static byte[] frame(int opcode, byte[] payload)
    {
        // The 14 spare bytes fit the largest header: 2 fixed, 8 for a long length, 4 for the mask.
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 14);
        // The 0x80 bit marks the frame as final, so messages are never sent fragmented.
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            // Payloads under 126 bytes carry their length in the second byte, beside the mask bit,
            // which is always set.
            out.write(0x80 | payload.length);
        }
        else if (payload.length < 65536) {
            // Example: 300 bytes gives 0xFE, then 0x01 and 0x2C; write keeps only the low eight
            // bits of each int.
            out.write(0x80 | 126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        }
        else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) payload.length >> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) {
            // Each byte is XORed with the mask byte at its index modulo 4.
            out.write(payload[i] ^ mask[i % 4]);
        }
        return out.toByteArray();
    }

    void start(DataInputStream in) throws IOException
    {
        try {
            readFrames(in);
        }
        catch (IOException e) {
            // A read failure after the socket was set to null is the expected end of a local close
            // and is swallowed; any other is rethrown.
            if (!isClosed()) {
                throw e;
            }
        }
    }

    private boolean isClosed()
    {
        synchronized (client.lock) {
            return client.socket == null;
        }
    }

    private void readFrames(DataInputStream in) throws IOException
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageType = 0;
        while (true) {
            int first = in.read();
            if (first == -1) {
                // read returns -1 only at the end of the stream, so a clean end becomes an
                // EOFException like any other read failure.
                throw new EOFException();
            }
            int second = in.readUnsignedByte();
            int opcode = first & 0x0F;
            long length = second & 0x7F;
            if (length == 126) {
                length = in.readUnsignedShort();
            }
            else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = null;
            // When the mask bit is set the payload is unmasked with the same XOR used for sending.
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; mask != null && i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }

            if (opcode == TEXT || opcode == BINARY) {
                // A text or binary frame starts a new message, dropping any unfinished one;
                // continuation frames (opcode 0) append to it.
                messageType = opcode;
                message.reset();
            }
            // Other opcodes, such as pong, match no branch, so their payload is read and ignored.
            if (opcode == TEXT || opcode == BINARY || opcode == 0) {
                message.write(payload);
                // Delivered only when the final bit is set, with the type of the frame that
                // started the message.
                if ((first & 0x80) != 0) {
                    deliver(messageType, message.toByteArray());
                }
            }
            else if (opcode == PING) {
                // A ping is answered with a pong carrying the same payload, passed to
                // client.receive.
                client.receive(frame(PONG, payload));
            }
            else if (opcode == CLOSE) {
                // This side already closed, so the peer's close only ends the loop.
                if (isClosed()) {
                    return;
                }
                // Echoes only the two status bytes, or an empty payload when the peer sent none.
                client.receive(frame(CLOSE, payload.length >= 2 ? new byte[] {payload[0], payload[1]} : new byte[0]));
                // Example: bytes 0x03, 0xE8 give code 1000; a payload under two bytes reports
                // 1005.
                int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                client.getCallback().onClose(code, reason);
                return;
            }
        }
    }

    private void deliver(int type, byte[] payload)
    {
        if (type == TEXT) {
            client.getCallback().onData(new String(payload, StandardCharsets.UTF_8));
        }
        else {
            client.getCallback().onMessage(payload);
        }
    }
}
