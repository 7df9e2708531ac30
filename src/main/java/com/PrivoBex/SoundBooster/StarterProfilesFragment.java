/*
 * Shows the stored profiles in their saved order plus a final "Last used" row, and lets the user
 * choose which one the booster starts with. onResume creates or resizes the list adapter, whose
 * itemListener fills each row and handles taps. A tap while paired marks the row and sends the
 * choice to the booster. profileReceiver, registered in onCreate and removed in onDestroy,
 * refreshes the rows when the connection state changes. selectedItem tracks the one row that shows
 * the check image.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

public class StarterProfilesFragment extends Fragment {

    private View view;
    private ItemListAdapter adapter;
    private ItemListAdapter.ItemViewHolder selectedItem;

    private ItemListAdapter.ItemListener itemListener = new ItemListAdapter.ItemListener() {

        @Override
        public boolean onEditModeChanged(boolean editMode, boolean animated) {
            return false;
        }

        @Override
        public void onItemMoved(final int fromIndex, int toIndex) {
        }

        @Override
        public void onItemDeleteClicked(final ItemListAdapter.ItemViewHolder holder, final int position) {
        }

        @Override
        public void onItemBound(ItemListAdapter.ItemViewHolder holder, int position) {
            holder.labelTitle.setText(getProfileName(position));
            // A recycled holder may still show another row's check image, so it is cleared before
            // checking whether this row is the active one.
            holder.accessoryImage.setImageDrawable(null);

            // -2 stands for the "Last used" entry placed after all profiles
            int selectedProfile = ProfileStore.getStarterProfile();
            // Maps the stored starter profile to a row. With order [3, 1, 2], profile 1 is row 1
            // and -2 is row 3, the last row. A profile missing from the order gives -1, and no row
            // is marked.
            int active = (selectedProfile != -2) ? ProfileStore.getProfilesOrder().indexOf(selectedProfile) : ProfileStore.getProfilesOrder().size();
            if (position == active) {
                // Passing null as the previous item leaves the other rows alone; each was reset
                // when it was bound.
                setSelectedItem(null, holder);
            }
        }

        @Override
        public void onItemClicked(final ItemListAdapter.ItemViewHolder holder, int position) {
            Resources resources;
            int messageId;
            // Only the paired state sends anything; an empty booster and every other state just
            // show a message.
            switch (BoosterManager.getConnectionState()) {
                case boosterConnectionStateEmptyBooster:
                    resources = AppDelegate.getCurrentActivity().getResources();
                    messageId = R.string.empty_booster_alert_title;
                    break;
                case boosterConnectionStatePaired: {
                    // Tapping the row that is already selected sends nothing.
                    if (selectedItem != null && position == selectedItem.getAdapterPosition()) {
                        return;
                    }

                    // The holder is null if the row is not laid out; in that case the old mark is
                    // cleared and selectedItem becomes null.
                    setSelectedItem(selectedItem, (ItemListAdapter.ItemViewHolder)adapter.getRecyclerView().findViewHolderForAdapterPosition(position));

                    // A profile row sends its profile number; the "Last used" row sends the byte
                    // -2 passed through BoosterUtils.unsignedByte, encoded as one little-endian
                    // byte.
                    int profile = position < ProfileStore.getProfilesOrder().size()? ProfileStore.getProfilesOrder().get(position) : BoosterUtils.unsignedByte((byte) -2);
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypStarterProfile, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(profile, 1));
                    return;
                }
                default:
                    resources = AppDelegate.getAppContext().getResources();
                    messageId = R.string.HUDErrorBoosterConnection;
                    break;
            }
            Logger.showMessage(resources.getString(messageId));
        }
    };

    private void setSelectedItem(ItemListAdapter.ItemViewHolder currentItem, ItemListAdapter.ItemViewHolder selectedItem) {
        // Clear previous item
        if (currentItem != null) {
            currentItem.accessoryImage.setImageDrawable(null);
        }

        // Set new item
        if (selectedItem != null) {
            selectedItem.accessoryImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.hacke));
        }

        this.selectedItem = selectedItem;
    }

    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While a profile change is in progress, this screen is left instead of refreshed.
            if (ProfileStore.isChangingProfile()) {
                AppDelegate.handleBack();
                return;
            }

            adapter.notifyDataSetChanged();
        }
    };

    private void registerProfileReceiver(boolean register) {
        if (register) {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(profileReceiver, new IntentFilter("boosterConnectionStateChanged"));
        } else {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(profileReceiver);
        }
    }

    private String getProfileName(int position) {
        if (position < ProfileStore.getProfilesOrder().size()) {
            // Profile numbers are 1-based but the titles list is 0-based, so with order [3, ...],
            // row 0 reads title index 2.
            return ProfileStore.getProfileTitles().get(ProfileStore.getProfilesOrder().get(position) - 1);
        } else {
            return AppDelegate.getCurrentActivity().getResources().getString(R.string.setting_lastUsedProfile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recycler_view_fragment, container, false);

        AppDelegate.setupToolbar(view, AppDelegate.getCurrentActivity().getResources().getString(R.string.settings_starter_profiles), true);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerProfileReceiver(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // + 1 for "Last used"
        int count = ProfileStore.getProfilesOrder().size() + 1;
        // The count includes the "Last used" row and is re-applied on every resume, so a changed
        // number of profiles is picked up.
        if (this.adapter == null) {
            // Creating the adapter needs the view inflated in onCreateView, which runs before
            // onResume.
            this.adapter = new ItemListAdapter(view, count, 4, this.itemListener);
        } else {
            this.adapter.setItemCount(count);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerProfileReceiver(false);
    }
}
