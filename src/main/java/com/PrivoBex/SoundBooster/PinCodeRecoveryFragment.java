package com.PrivoBex.SoundBooster;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Screen that asks the server to email the PIN code of the pending car. The address shown and the
 * values sent all come from BoosterManager.getPendingCarList().
 */
public class PinCodeRecoveryFragment extends Fragment {
    private View rootView;
    private View.OnClickListener receiveEmailListener = new View.OnClickListener() {

        public void onClick(View view) {
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL("https://api.example/support/pincode_recovery.php")).openConnection();
                connection.setRequestMethod("POST");
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // The form body is written on an AsyncTask thread. The response is then read
                // separately through DownloadTask on this same connection.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try (OutputStream outputStream = connection.getOutputStream();
                             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"))) {
                            // The sender field is taken from the app's contact_email string
                            // resource, not from user input.
                            String sender = AppDelegate.getAppContext().getResources().getString(R.string.contact_email);

                            // Form values are URL-encoded so characters such as '+' or '&' survive the request
                            writer.write("email=" + URLEncoder.encode(String.valueOf(BoosterManager.getPendingCarList().get(2)), "UTF-8")
                                    + "&pass=" + URLEncoder.encode(String.valueOf(BoosterManager.getPendingCarList().get(1)), "UTF-8")
                                    + "&carName=" + URLEncoder.encode(String.valueOf(BoosterManager.getPendingCarList().get(0)), "UTF-8")
                                    + "&sender=" + URLEncoder.encode(String.valueOf(sender), "UTF-8"));
                            writer.flush();
                        } catch (Exception writeError) {
                            writeError.printStackTrace();
                            ProgressHelper.logInfo("Error receiveEmailButtonPressed" + writeError);
                            AppDelegate.showErrorDialog(5001);
                        }

                    }
                });

                // The response task hands its result to onFinish on the main thread, so the click
                // handler does not wait for the server. An exception before the task starts ends
                // in error dialog 5001.
                new DownloadTask(connection).execute(new DownloadTask.DownloadListener() {
                    public void onStart(HttpURLConnection connection, int tag) {
                    }

                    public void onProgress(HttpURLConnection connection, byte[] bytes, int tag) {
                    }

                    public void onFinish(HttpURLConnection connection, byte[] result, int tag) {
                        // Only a body of exactly "1" counts as success. On success the screen goes
                        // back first, then the pincode_email message is shown.
                        if (!(new String(result)).equals("1")) {
                            AppDelegate.showErrorDialog(5001);
                        } else {
                            AppDelegate.handleBack();
                            ProgressHelper.showProgressInfo(AppDelegate.getAppContext().getResources().getString(R.string.pincode_email));
                        }
                    }
                });
            }
            catch (Exception requestError) {
                requestError.printStackTrace();
                ProgressHelper.logInfo("Error receiveEmailButtonPressed" + requestError);
                AppDelegate.showErrorDialog(5001);
            }
        }

    };
    /**
     * Pending car list layout relied on here and in the request: index 0 car name, 1 pass, 2
     * email.
     */
    private void bindViews() {
        ((TextView)this.rootView.findViewById(R.id.pinCodeRecovery_emailAddress)).setText(BoosterManager.getPendingCarList().get(2));
        this.rootView.findViewById(R.id.pinCodeRecovery_button_receiveEmail).setOnClickListener(this.receiveEmailListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        this.rootView = inflater.inflate(R.layout.pin_code_recovery, container, false);
        String title = AppDelegate.getCurrentActivity().getResources().getString(R.string.pinRecoveryTitel);
        AppDelegate.setupToolbar(this.rootView, title, true);
        this.bindViews();

        Resources resources = AppDelegate.getCurrentActivity().getResources();
        Drawable background = resources.getDrawable(R.drawable.background_gradient);

        rootView.setBackground(background);

        return this.rootView;
    }
}
