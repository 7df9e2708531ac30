/*
 * Blocking TCP client. run connects and then reads the socket in a loop, handing each chunk to the
 * listener until stopClient clears running or an exception ends the loop, so it has to run off the
 * UI thread. sendMessage writes through the output stream that run opened, so it does nothing
 * before the connection is up or after stopClient. Errors from connecting or reading are passed to
 * listener.onError.
 */
package com.PrivoBex.SoundBooster;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class TcpClient {

    public static String HOST = "192.168.212.129";
    public static int PORT = 21;

    private BufferedOutputStream output;
    private BufferedInputStream input;

    private TcpClientListener listener = null;
    private boolean running = false;

    public interface TcpClientListener {
        void onConnected();
        void onError(String error);
        void onDataReceived(byte[] data);
        void onMessageSent();
    }

    public TcpClient(TcpClientListener listener, int port, String ip) {
        this.listener = listener;
        // HOST and PORT are static, so each new client changes the host and port seen by every
        // instance.
        PORT = port;
        HOST = ip;
    }

    public void run()
    {
        running = true;
        try {
            InetAddress serverAddr = InetAddress.getByName(HOST);

            Logger.logInfo("Connecting...");

            Socket socket = new Socket(serverAddr, PORT);
            listener.onConnected();

            try {
                input = new BufferedInputStream(socket.getInputStream());
                output = new BufferedOutputStream(socket.getOutputStream());

                // Listen to the server response
                byte[] buffer = new byte[200];

                while (running) {
                    // Each read returns at most 200 bytes, so a longer message can reach
                    // onDataReceived split across several calls.
                    int bytesRead = input.read(buffer);

                    if (bytesRead == 0) {
                        continue;
                    }

                    if (listener != null) {
                        // Pass the message back to listener
                        byte[] data = Arrays.copyOfRange(buffer, 0, bytesRead);
                        // The listener receives a copy, so its bytes stay intact while the next
                        // read reuses buffer.
                        listener.onDataReceived(data);
                    }
                }
            } catch (Exception e) {
                listener.onError(e.toString());
            } finally {
                socket.close();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e.toString());
            }
        }
    }

    public void sendMessage(byte[] data)
    {
        if (output == null) {
            return;
        }

        try {
            output.write(data);
            output.flush();
            listener.onMessageSent();
        } catch (Exception e) {
            Logger.logInfo("sendMessage ERROR " + e);
        }
    }

    public void stopClient()
    {
        running = false;
        // Closing the output stream also closes the socket, which ends a read that is blocked in
        // run.
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (Exception e) {
                Logger.logInfo("stopClient ERROR " + e);
            }
        }

        // With listener and output cleared, later sendMessage calls return at once.
        listener = null;
        input = null;
        output = null;
    }
}
