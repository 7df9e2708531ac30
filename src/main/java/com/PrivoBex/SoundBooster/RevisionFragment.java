/*
 * Shows one update's revision text in a scrollable label. newInstance stores the text under the
 * "history" argument, and onCreate reads it back and turns each "___" separator into a line break.
 * onCreateView then inflates the layout, applies the gradient background and toolbar, and puts the
 * text in the label.
 */
package com.PrivoBex.SoundBooster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

public class RevisionFragment extends Fragment {
    private String revisionText;

    // make new instance
    public static RevisionFragment newInstance(String history) {
        RevisionFragment fragment = new RevisionFragment();
        Bundle args = new Bundle();
        args.putString("history", history);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.software_update_revision, container, false);

        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));
        AppDelegate.setupToolbar(rootView, null,true);

        TextView messageLabel = rootView.findViewById(R.id.softwareUpdate_textView_Revision);
        // ScrollingMovementMethod lets the label scroll by itself when the text is taller than the
        // view.
        messageLabel.setMovementMethod(new ScrollingMovementMethod());
        // revisionText must already be set from the arguments in onCreate(Bundle), or the label gets
        // null.
        messageLabel.setText(revisionText);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            revisionText = getArguments().getString("history");
            // Example: "2.1___Fixed pairing" becomes "2.1" and "Fixed pairing" on two lines. The
            // list in UpdateInfoFragment shows only the part before the first separator.
            revisionText = revisionText.replace("___", "\n");
        }
    }
}
