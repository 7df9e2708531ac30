/*
 * STAND-IN for the remote-diagnosis relay. It is not part of the app. The real relay is a server that
 * lets a service technician command the booster from another machine; the app reaches it with
 * TcpClient at the host that diagnostics.php answers (the stand-in Servers answers 127.0.0.1) and
 * the port the booster reports. This plain TCP server listens on 127.0.0.1, accepts the app's
 * connections one after another (the app reconnects after errors), records the bytes it receives
 * and sends bytes to the app on request.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class Relay implements AutoCloseable {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket client;
    private volatile int connections;

    /** Listens on 127.0.0.1 at the port (0 = any free port, see {@link #port()}). */
    public Relay(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port));
        Thread accept = new Thread(this::acceptLoop, "standin-relay-" + port());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** How many connections the app has opened so far. */
    public int connections() {
        return connections;
    }

    public boolean isConnected() {
        Socket s = client;
        return s != null && !s.isClosed();
    }

    /** Every byte received from the app so far, over all connections. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clearReceived() {
        synchronized (received) {
            received.reset();
        }
    }

    /** Sends bytes to the app over the current connection. */
    public void send(byte[] bytes) throws IOException {
        Socket s = client;
        if (s == null || s.isClosed()) throw new IOException("the app is not connected to the relay");
        OutputStream out = s.getOutputStream();
        synchronized (out) {
            out.write(bytes);
            out.flush();
        }
    }

    /** Waits until the app is connected; false on timeout. */
    public boolean awaitConnection(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!isConnected()) {
            if (System.currentTimeMillis() >= end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until at least count bytes have arrived; returns all received bytes. */
    public byte[] awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        byte[] bytes = received();
        while (bytes.length < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            bytes = received();
        }
        return bytes;
    }

    /** Drops the current connection (the app then reconnects after 5 s). */
    public void disconnect() throws IOException {
        Socket s = client;
        if (s != null) s.close();
    }

    @Override
    public void close() throws IOException {
        server.close();
        disconnect();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                // The newest connection is the one send() uses; older ones are still read.
                client = s;
                connections++;
                Thread reader = new Thread(() -> readLoop(s), "standin-relay-read-" + connections);
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private void readLoop(Socket s) {
        byte[] buffer = new byte[1024];
        try (InputStream in = s.getInputStream()) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
