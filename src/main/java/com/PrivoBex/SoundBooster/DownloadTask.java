/*
 * Runs one HTTP request on an AsyncTask and reports the outcome to callbacks. A constructor opens
 * and configures the HttpURLConnection, and execute passes an optional DownloadListener.
 * doInBackground reads the body in 4096-byte chunks, publishes a copy of each chunk as progress
 * and returns the whole body, which onPostExecute hands to onFinish before clearing the listeners.
 * With a ResultListener the request is a HEAD check whose outcome is a single boolean. The tag is
 * passed back in every DownloadListener callback so one listener can tell several downloads apart.
 */
package com.PrivoBex.SoundBooster;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class DownloadTask extends AsyncTask<DownloadTask.DownloadListener, byte[], byte[]> {

    /**
     * Left null if opening the URL fails; every constructor except the first catches that failure
     * and only logs it.
     */
    private HttpURLConnection connection;
    private DownloadListener listener;

    /**
     * Caller-chosen number passed to every DownloadListener callback. It is 0 unless the tag
     * constructor sets it.
     */
    private int tag;
    /**
     * When set, download reports only whether the response code was 200 and returns no body.
     */
    private ResultListener checkListener;

    public interface DownloadListener {
        void onStart(HttpURLConnection connection, int tag);

        void onProgress(HttpURLConnection connection, byte[] bytes, int tag);

        void onFinish(HttpURLConnection connection, byte[] bytes, int tag);
    }

    public interface ResultListener {
        void onResult(boolean result);
    }

    DownloadTask(HttpURLConnection connection) {
        this.connection = connection;
    }

    DownloadTask(String urlString, String method) {

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            tag = 0;
        } catch (Exception e) {
            Logger.logInfo("downloadWithURL Exception: " + e);
        }
    }

    DownloadTask(String urlString, String method, final String postBody) {

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Only this constructor sets a 15-second connect timeout; the others keep the
            // connection's default.
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            tag = 0;

            // writing the post body on a background thread
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    try (OutputStream os = connection.getOutputStream();
                         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {

                        writer.write(postBody);
                        writer.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.logInfo("Error Post String" + e);
                        AppDelegate.showErrorDialog(5001);
                    }
                }
            });

        } catch (Exception e) {
            Logger.logInfo("downloadWithURL Exception: " + e);
        }
    }

    DownloadTask(String urlString, String method, int tag) {

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            Logger.logInfo("Download Connection " + connection);
            this.tag = tag;
        } catch (Exception e) {
            Logger.logInfo("downloadWithURL Exception: " + e);
        }
    }

    DownloadTask(String urlString, ResultListener checkListener) {

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            tag = 0;
            this.checkListener = checkListener;
        } catch (Exception e) {
            Logger.logInfo("downloadWithURL Exception: " + e);
        }
    }

    private void reset() {
        // Called after each result so the task keeps no listener references. An AsyncTask instance
        // can execute only once, so nothing reads these fields again.
        listener = null;
        checkListener = null;
        tag = 0;
    }

    protected void handleResult(byte[] bytes) {
        super.onPostExecute(bytes);
        Logger.logInfo("download finished " + bytes.length);
        if (listener != null) {
            listener.onFinish(connection, bytes, tag);
        }

        reset();
    }

    protected void handleProgress(byte[]... values) {
        super.onProgressUpdate(values);
        if (listener != null) {
            // Each publishProgress call passes one chunk, so values[0] holds the whole chunk.
            listener.onProgress(connection, values[0], tag);
        }

    }

    protected byte[] download(final DownloadListener... params) {
        // A constructor that could not open the URL left no connection: error 1005 and an empty
        // result, and no listener is called, as they read the connection.
        if (connection == null) {
            AppDelegate.showErrorDialog(1005);
            return new byte[0];
        }
        try {
            Logger.logInfo("Download " + connection.getURL().toString());

            // Only the first listener passed to execute is used; with none, listener stays null.
            if (params.length > 0) {
                listener = params[0];
            }

            connection.connect();
            // The status check runs before onStart. A DownloadListener given together with a check
            // gets no onStart, only onFinish with an empty array, and any response code other than
            // 200 counts as false.
            if (checkListener != null) {
                checkListener.onResult(connection.getResponseCode() == HttpURLConnection.HTTP_OK);
                return new byte[0];
            }

            if (listener != null) {
                listener.onStart(connection, tag);
            }

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                if (connection.getRequestMethod().equals("HEAD")) { // if HEAD is used, we dont wanna download anything
                    return new byte[0];
                }

                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    // Each chunk is copied because the next read reuses buffer. For a 10000-byte
                    // body read in full chunks, the progress sizes are 4096, 4096 and 1808.
                    publishProgress(Arrays.copyOfRange(buffer, 0, bytesRead));
                }
                inputStream.close();
                connection.disconnect();

                return outputStream.toByteArray();
            } else {
                // Non-200 responses still lead to onFinish with an empty array, after onStart has
                // already run.
                Logger.logInfo("HttpURLConnection Response " + connection.getResponseCode());
                return new byte[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logInfo("doInBackground Exception: " + connection.getURL().toString() + " " + e);
            // An IOException fails a status check, shows error dialog 1005 and yields an empty
            // result.
            if (checkListener != null) {
                checkListener.onResult(false);
            }
            AppDelegate.showErrorDialog(1005);
            return new byte[0];
        }
    }

    @Override
    protected byte[] doInBackground(DownloadListener... params) {
        return download(params);
    }

    @Override
    protected void onPostExecute(byte[] bytes) {
        handleResult(bytes);
    }

    @Override
    protected void onProgressUpdate(byte[]... values) {
        handleProgress(values);
    }
}
