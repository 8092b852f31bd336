/*
 * Implements Transport as a WebSocket client over a raw socket. open submits a HandshakeTask to
 * the network pool. doHandshake connects, with TLS and a host-name check for secure schemes,
 * writes the HTTP upgrade request and reads the reply up to its blank line. After status 101 it
 * calls listener.onOpen and starts the FrameEncoder on the input stream. send frames a payload and
 * passes it to receive; receive and close post their work to one HandlerThread, so these tasks run
 * in order on that thread.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Pair;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Future;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class WebSocketClient implements Transport {
    static final String TAG;
    private static final String[] strings;
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decodedStrings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decodedStrings[index] = decode(encoded[index]);
        }
        strings = decodedStrings;
        TAG = WebSocketClient.class.getSimpleName();
    }
    // When nonzero, the loops below stop after their first pass.
    public static int instanceCount = 0;

    private final URI uri;
    protected ResultHandler listener;
    private final List<Pair<String, String>> headers;

    public WebSocketClient(URI uri, ResultHandler listener, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
        this.frameEncoder = new FrameEncoder(this);

        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        handlerThread = new HandlerThread(strings[22]);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        if (ApptimizeLog.counter != 0) {
            instanceCount++;
        }
    }

    @Override
    public ResultHandler getCallback() {
        return listener;
    }

    final Object lock = new Object();
    Socket socket;

    private Future<?> connectFuture;
    private final FrameEncoder frameEncoder;
    private final HandlerThread handlerThread;
    private final Handler handler;

    @Override
    public void open() {
        // A new handshake is submitted only when none exists or the last has finished, so repeated
        // open calls during a connect start no second one.
        if (connectFuture == null || connectFuture.isDone()) {
            connectFuture = ThreadPools.network.submit(new HandshakeTask(this));
        }
    }

    protected void doHandshake() {
        try {
            int flag = instanceCount;
            // Either of two scheme strings selects TLS; a URI with no port (getPort gives -1) uses
            // 443 for TLS or 80 otherwise.
            boolean secure =
                uri.getScheme().equals(strings[8])
                || uri.getScheme().equals(strings[9]);
            int port = (uri.getPort() != -1) ?
                uri.getPort() :
                (secure ?
                 443 :
                 80);

            String path = TextUtils.isEmpty(uri.getPath()) ? "" : uri.getPath();
            if (!TextUtils.isEmpty(uri.getQuery())) {
                path += "" + uri.getQuery();
            }

            String originScheme = secure ? strings[16] : strings[12];
            URI origin = new URI(originScheme, strings[0] + uri.getHost(), null);

            SocketFactory factory = secure ? createSslSocketFactory() : SocketFactory.getDefault();
            this.socket = factory.createSocket(uri.getHost(), port);

            if (secure) {
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                // getSession on an SSLSocket runs the TLS handshake if it has not run yet, so the
                // host check sees the peer's session.
                SSLSession session = ((SSLSocket)this.socket).getSession();

                // A mismatch throws SSLHandshakeException, which the catch rethrows, so no request
                // is written.
                if (!hostnameVerifier.verify(uri.getHost(), session)) {
                    throw new SSLHandshakeException(strings[3] + uri.getHost() + strings[15] + session.getPeerPrincipal());
                }
            }

            // The request lines are buffered and sent together by flush; generateKey supplies a
            // new key for each handshake.
            PrintWriter out = new PrintWriter(this.socket.getOutputStream());
            out.print(strings[19] + path + strings[5]);
            out.print(strings[1]);
            out.print(strings[6]);
            out.print(strings[13] + uri.getHost() + strings[14]);
            out.print(strings[20] + origin.toString() + strings[18]);
            out.print(strings[10] + generateKey() + strings[2]);
            out.print(strings[11]);

            // The extra headers are optional: a null list adds none, and each pair is formatted
            // with strings[17].
            if (null != headers) {
                for(Pair<String, String> header: headers) {
                    out.print(String.format(strings[17], header.first, header.second));
                    if (flag != 0) {
                        ApptimizeLog.counter++;
                        break;
                    }
                }
            }

            out.print(strings[4]);
            out.flush();

            DataInputStream in = new DataInputStream(this.socket.getInputStream());

            StatusLine statusLine = StatusLine.parse(readLine(in));

            // A null parse result becomes an IOException, and any status other than 101 fails with
            // its code and reason.
            if (statusLine == null) {
                throw new IOException(strings[7]);
            }

            if (statusLine.code != 101) {
                throw new IOException(statusLine.code + " " + statusLine.reason);
            }

            String line;

            // Reply headers are read and dropped up to the empty line; a null at end of stream
            // also ends the loop, since TextUtils.isEmpty counts null as empty.
            do {
                line = readLine(in);
            } while (!TextUtils.isEmpty(line));

            listener.onOpen();
            frameEncoder.start(in);
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions such as IOException leave unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void close() {
        handler.post(new OpenRunnable(this));
    }

    @Override
    public void send(byte[] payload) {
        receive(frameEncoder.encode(payload));
    }

    /**
     * Reads one byte at a time up to '\n' and drops every '\r'. It returns null if the stream ends
     * before a newline, even after bytes were read. Each byte becomes one char.
     */
    private String readLine(DataInputStream in) throws IOException {
        int read = in.read();
        if (read == -1) {
            return null;
        }
        StringBuilder line = new StringBuilder("");
        while (read != '\n') {
            if (read != '\r') {
                line.append((char)read);
            }
            read = in.read();
            if (read == -1) {
                return null;
            }
        }
        return line.toString();
    }

    private String generateKey() {
        int flag = instanceCount;
        // Sixteen random bytes encode to a 24-character Base64 key.
        byte[] nonce = new byte[16];
        for (int i = 0; i < nonce.length; i++) {
            nonce[i] = (byte) (Math.random() * 256);
            if (flag != 0) {
                break;
            }
        }
        return Base64.getEncoder().encodeToString(nonce).trim();
    }

    @Override
    public void receive(byte[] data) {
        handler.post(new FrameWriteTask(this, data));
    }

    private static TrustManager[] trustManagers;

    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance(strings[21]);
        // trustManagers goes to init as it is; for a null array, SSLContext.init uses the default
        // trust managers.
        sslContext.init(null, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    // Reverses the XOR obfuscation of a string constant.
    private static String decode(String encoded) {
        char[] array = encoded.toCharArray();
        int arrayPosition = 0;
        while (arrayPosition < array.length) {
            int key;
            switch (arrayPosition % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 46;
                    break;
            }
            array[arrayPosition] = (char)(array[arrayPosition] ^ key);
            arrayPosition++;
        }
        return new String(array).intern();
    }
}
