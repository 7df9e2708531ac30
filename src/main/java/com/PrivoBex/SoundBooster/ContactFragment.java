/*
 * Builds the support screen by filling text views with the contact address, phone number, e-mail
 * and website from string resources. The privacy policy button runs a DownloadTask on an
 * app-specific policy address. It then opens that address, or the same address with the app name
 * swapped for "DefaultApp" when the task reports failure, in a viewing activity.
 */
package com.PrivoBex.SoundBooster;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

public class ContactFragment extends Fragment {
    /**
     * Rebuilt on every click and rewritten in the callback when the task fails, so it holds the
     * address that was last opened.
     */
    private String privacyUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact, container, false);
        AppDelegate.setupToolbar(view, AppDelegate.getCurrentActivity().getResources().getString(R.string.navi_support), true);
        view.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));

        TextView contactTextView = view.findViewById(R.id.contact_contactTextView);
        contactTextView.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.contact_address));

        // A phone string shorter than five characters hides the whole layout1 row instead of
        // showing a number.
        if (AppDelegate.getCurrentActivity().getResources().getString(R.string.contact_phoneNumber).length() < 5) {
            view.findViewById(R.id.layout1).setVisibility(View.GONE);
        } else {
            TextView telTextView = view.findViewById(R.id.contact_telTextView);
            telTextView.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.contact_phoneNumber));
        }

        TextView emailTextView = view.findViewById(R.id.contact_emailTextView);
        emailTextView.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.contact_email));

        TextView webTextView = view.findViewById(R.id.contact_webTextView);
        webTextView.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.contact_website));

        Button button = view.findViewById(R.id.contact_privacy_policy);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The address is built from AppDelegate.getAppName(), the same name the failure
                // branch searches for and replaces.
                privacyUrl = "https://docs.example/app/" + AppDelegate.getAppName() + "/privacy/privacy.pdf";

                // Falls back to the default app's policy when the app-specific one is not available
                new DownloadTask(privacyUrl, new DownloadTask.ResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        // On failure every occurrence of the app name in the address is replaced,
                        // so the viewer opens the shared "DefaultApp" document.
                        if(!success) privacyUrl = privacyUrl.replace(AppDelegate.getAppName(), "DefaultApp");

                        // ACTION_VIEW with the address lets the system choose an app that can show
                        // it; this runs from the task's result callback.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
                        startActivity(intent);
                    }
                }).execute();

            }
        });

        return view;
    }
}
