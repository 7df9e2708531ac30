/*
 * Lists the updates found by a check, one row per item, and opens the full revision text of a
 * tapped row. The map from SoftwareUpdateFragment arrives as a serialized argument. onResume
 * copies it into remainingInfoMap and sizes the list adapter. Each bound row takes the next
 * remaining key in a fixed order, removes it and records the key's full text in orderedVersions. A
 * tap uses the row position to pick that text and passes it to RevisionFragment.
 */
package com.PrivoBex.SoundBooster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UpdateInfoFragment extends Fragment {
    private View recyclerView;
    private HashMap<String, String> updateInfoMap;
    private ItemListAdapter cellAdapter;
    private HashMap<String, String> remainingInfoMap;
    private ArrayList<String> orderedVersions = new ArrayList<>();
    /**
     * The same separator that RevisionFragment turns into line breaks.
     */
    private final String separatorText = "___";
    private final int initialCount = 0;

    // make new instance
    public static UpdateInfoFragment newInstance(HashMap<String, String> updateInfo) {
        UpdateInfoFragment fragment = new UpdateInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("updateInfoDic", updateInfo);
        // The map is passed as a Bundle argument and read back in onCreate(Bundle).
        fragment.setArguments(args);
        return fragment;
    }

    // display only the first line
    private String getVersionPart(String value) {
        // TextUtils.split reads its pattern as a regular expression, and "___" contains no special
        // characters. Example: "3.0___Bug fixes" gives "3.0".
        String[] parts = TextUtils.split(value, separatorText);
        return parts[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        recyclerView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));
        AppDelegate.setupToolbar(recyclerView, null, true);
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            updateInfoMap = (HashMap<String, String>)getArguments().getSerializable("updateInfoDic");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A copy of the map that rows use up as they are bound, refilled each time onResume() runs.
        remainingInfoMap = new HashMap<>(updateInfoMap);

        if (cellAdapter == null) {
            // The item count is the number of map entries. The adapter is created only once and
            // just resized on later resumes.
            cellAdapter = new ItemListAdapter(recyclerView, updateInfoMap.values().size(), 12, cellListener);
        }
        else {
            cellAdapter.setItemCount(updateInfoMap.values().size());
        }
    }

    private ItemListAdapter.ItemListener cellListener = new ItemListAdapter.ItemListener() {
        @Override
        public boolean onEditModeChanged(boolean editModeOn, boolean animated) {
            return false;
        }

        @Override
        public void onItemBound(ItemListAdapter.ItemViewHolder holder, int position) {

            holder.accessoryImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_svstatus_info));
            holder.labelTitle.setMaxLines(4);
            holder.labelTitle.setTextSize(14.0f);

            // app update is not available here
            if (remainingInfoMap.get(UpdateManager.soundBoosterUpdateUrlKey) != null) {
                // Keys are taken in the fixed order booster firmware, car list, sound module, and
                // removing each one makes the next bind show the next key. Example: with only the
                // car list and sound module keys, the first bound row shows car software and the
                // second the sound module.
                String version = remainingInfoMap.get(UpdateManager.soundBoosterUpdateUrlKey);
                // Keeps the full text, separators included, in the order rows are bound, so
                // onItemClicked can look it up by position.
                orderedVersions.add(version);

                holder.headerTitle.setText(getResources().getString(R.string.software_update_cell_title_booster_fw));
                holder.labelTitle.setText(getVersionPart(version));
                remainingInfoMap.remove(UpdateManager.soundBoosterUpdateUrlKey);
            }
            else if (remainingInfoMap.get(UpdateManager.carListUpdateUrlKey) != null) {
                String version = remainingInfoMap.get(UpdateManager.carListUpdateUrlKey);
                orderedVersions.add(version);

                holder.headerTitle.setText(getResources().getString(R.string.software_update_cell_title_car_sw));
                holder.labelTitle.setText(getVersionPart(version));
                remainingInfoMap.remove(UpdateManager.carListUpdateUrlKey);
            }
            else if (remainingInfoMap.get(UpdateManager.soundModuleUpdateUrlKey) != null) {
                String version = remainingInfoMap.get(UpdateManager.soundModuleUpdateUrlKey);
                orderedVersions.add(version);

                holder.headerTitle.setText(getResources().getString(R.string.software_update_cell_title_sound_modulde));
                holder.labelTitle.setText(getVersionPart(version));
                remainingInfoMap.remove(UpdateManager.soundModuleUpdateUrlKey);
            }
        }

        @Override
        public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int position) {
            // The row position indexes orderedVersions, so the revision screen gets the full text
            // recorded when that row was bound.
            AppDelegate.switchFragment(RevisionFragment.newInstance(orderedVersions.get(position)), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {
        }

        @Override
        public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder viewHolder, int position) {
        }

    };
}
