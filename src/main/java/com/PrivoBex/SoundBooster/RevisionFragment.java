package com.PrivoBex.SoundBooster;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

/**
 * Shows one version value with its "___" separators turned into line breaks.
 */
public class RevisionFragment extends android.support.v4.app.g {
    private String revisionText;

    // make new instance
    public static RevisionFragment newInstance(String history) {
        RevisionFragment fragment = new RevisionFragment();
        Bundle args = new Bundle();
        args.putString("history", history);
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.software_update_revision, container, false);

        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));
        AppDelegate.setupToolbar(rootView, null,true);

        TextView messageLabel = rootView.findViewById(R.id.softwareUpdate_textView_Revision);
        // Lets a long revision text scroll inside the TextView.
        messageLabel.setMovementMethod(new ScrollingMovementMethod());
        // revisionText must already be set from the arguments in a(Bundle), or the label gets
        // null.
        messageLabel.setText(revisionText);
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (i() != null) {
            revisionText = i().getString("history");
            // The same separator as in UpdateInfoFragment; "1.2___fixes" becomes "1.2" and "fixes"
            // on two lines.
            revisionText = revisionText.replace("___", "\n");
        }
    }
}
