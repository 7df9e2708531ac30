/*
 * Shows a fixed list of four rows in the shared recycler_view_fragment layout and turns a tap on a
 * row into a screen push. onCreateView inflates the layout, sets the background and toolbar, then
 * hands the row count and the listener to ItemListAdapter. The adapter calls onItemBound to fill
 * each row's title through getItemTitle, and onItemClicked to build the matching fragment and push
 * it through AppDelegate with a left-right animation. The row position is the only key that the
 * title lookup and the click switch share, so both must agree on it.
 */
package com.PrivoBex.SoundBooster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

/**
 * The "My car" tab: a list of the car screens, each row opening its screen on top of this one.
 */
public class MyCarFragment extends Fragment {
    /**
     * Indices follow on-screen order.
     */
    private final int itemDiagnose = 0;
    private final int itemDownloads = 1;
    private final int itemRemoteService = 2;
    private final int itemSoftware = 3;
    /**
     * This is the row count passed to the adapter. Adding a row means raising it and adding the
     * new index to both getItemTitle and the click switch; otherwise the row shows an empty title
     * and opens nothing.
     */
    private final int itemCount = 4;
    private View rootView;
    private ItemListAdapter adapter;
    private ItemListAdapter.ItemListener listener = new ItemListAdapter.ItemListener() {
        @Override
        public boolean onEditModeChanged(boolean editModeEnabled, boolean animate) {
            return false;
        }

        @Override
        public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int position) {
            Fragment secondFragment;
            // The index fields are final and hold constant values, which is what lets them be used
            // as case labels here.
            switch (position) {
                case itemDiagnose:
                    secondFragment = new DiagnosticFragment();
                    break;
                case itemDownloads:
                    secondFragment = new ManualsFragment();
                    break;
                case itemRemoteService:
                    secondFragment = new DiagnosisFragment();
                    break;
                case itemSoftware:
                    secondFragment = new SoftwareUpdateFragment();
                    break;
                default:
                    // A position with no case, for example 4, leaves this null, so the tap is
                    // ignored.
                    secondFragment = null;
            }
            if (secondFragment != null) {
                AppDelegate.switchFragment(secondFragment, AppDelegate.AnimationType.animationTypeLeftRight, true, null);
            }
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
        }

        @Override
        public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int position) {
        }

        @Override
        public void onItemBound(ItemListAdapter.ItemViewHolder holder, int position) {
            holder.labelTitle.setText(getItemTitle(position));
        }
    };

    /**
     * A position outside 0 to 3 falls through every branch and gets an empty title.
     */
    private String getItemTitle(int position) {
        String string = "";
        if (position == itemDiagnose) {
            string = getResources().getString(R.string.my_car_label_Diagnose);
        } else if (position == itemDownloads) {
            string = getResources().getString(R.string.my_car_label_downloads);
        } else if (position == itemRemoteService) {
            string = getResources().getString(R.string.my_car_label_remote_service);
        } else if (position == itemSoftware) {
            string = getResources().getString(R.string.software);
        }
        return string;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.my_car_background));
        AppDelegate.setupToolbar(rootView, null, false);
        // The rows are fixed, so the adapter is built with the view. Flag 4 shows the arrow that
        // marks each row as opening a screen.
        adapter = new ItemListAdapter(rootView, itemCount, 4, listener);
        return rootView;
    }
}
