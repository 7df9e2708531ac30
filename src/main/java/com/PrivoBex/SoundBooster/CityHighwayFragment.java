/*
 * Shows a three-row list (off, city, highway) for choosing the city/highway mode of a connected
 * booster, and sends the choice to it as a packet. ItemListAdapter calls back into itemListener to
 * bind and click the rows. The fragment keeps the checked row in selectedHolder and marks it with
 * an accessory image. ProfileStore.getChMode() is one-based, so a row index plus one equals the
 * mode. A local broadcast about connection changes refreshes the rows or, when the mode is -1,
 * leaves the screen.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

public class CityHighwayFragment extends Fragment {

    /**
     * Created in onResume rather than earlier, because it needs rootView from onCreateView.
     */
    private ItemListAdapter modeList;
    /**
     * Holder of the checked row, or null; it is used to clear the old checkmark and to ignore a
     * tap on the row that is already selected.
     */
    private ItemListAdapter.ItemViewHolder selectedHolder;
    private View rootView;

    private ItemListAdapter.ItemListener itemListener = new ItemListAdapter.ItemListener() {
        @Override
        public void onItemBound(ItemListAdapter.ItemViewHolder holder, int iPosition) {
            // Each bind first clears the accessory image, then marks the row at position
            // getChMode() - 1; for mode 2 that is row 1, the city row.
            holder.labelTitle.setText(getModeLabel(iPosition));
            holder.accessoryImage.setImageDrawable(null);

            if(holder.getAdapterPosition() == ProfileStore.getChMode() - 1) {
                // Passing null as the old holder leaves any other row's image alone; that row
                // clears its own image when it is bound again.
                updateSelectedItem(null, holder);
            }
        }

        @Override
        public boolean onEditModeChanged(boolean isInEditMode, boolean animated) {
            return false;
        }

        @Override
        public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int iPosition) {
            String text = "";

            // Only a paired booster changes the selection; an empty booster and every other state
            // just show a message and send nothing.
            switch (BoosterManager.getConnectionState()) {
                case boosterConnectionStateEmptyBooster:
                    text = AppDelegate.getCurrentActivity().getResources().getString(R.string.empty_booster_alert_title);
                    ProgressHelper.showProgressMessage(text);
                    return;
                case boosterConnectionStatePaired: {
                    // A tap on the row that is already checked sends nothing.
                    if (CityHighwayFragment.this.selectedHolder != null && iPosition == CityHighwayFragment.this.selectedHolder.getAdapterPosition()) {
                        return;
                    }

                    // The lookup can return null when the row is not laid out; updateSelectedItem
                    // then only clears the old mark and selectedHolder becomes null.
                    ItemListAdapter.ItemViewHolder newSelectedHolder = (ItemListAdapter.ItemViewHolder) CityHighwayFragment.this.modeList.getRecyclerView().findViewHolderForAdapterPosition(iPosition);
                    updateSelectedItem(CityHighwayFragment.this.selectedHolder, newSelectedHolder);

                    // Sends the one-based mode as a single byte with the read opcode, so tapping
                    // the highway row (index 2) sends {0x03}.
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypCityHighwayMode, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(iPosition + 1, 1));
                    break;
                }
                default:
                    text = AppDelegate.getAppContext().getResources().getString(R.string.HUDErrorBoosterConnection);
                    ProgressHelper.showProgressMessage(text);
                    break;
            }
        }

        @Override
        public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int position) {

        }

        @Override
        public void onItemMoved(int iStartPosition, int iEndPosition) {
        }

    };

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A mode of -1 leaves this screen; otherwise rebinding every row re-applies the
            // checkmark from the current mode.
            if(ProfileStore.getChMode() == -1) AppDelegate.handleBack();
            else CityHighwayFragment.this.modeList.notifyDataSetChanged();
        }
    };

    /**
     * Either holder may be null; the new one, even when null, always becomes selectedHolder.
     */
    private void updateSelectedItem(ItemListAdapter.ItemViewHolder oldHolder, ItemListAdapter.ItemViewHolder newHolder) {
        if(oldHolder != null) {
            oldHolder.accessoryImage.setImageDrawable(null);
        }

        if (newHolder != null) {
            newHolder.accessoryImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.hacke));
        }

        selectedHolder = newHolder;
    }

    private void setReceiverRegistered(boolean on) {
        if (on) {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(this.connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
        } else {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(this.connectionReceiver);
        }
    }

    /**
     * Rows 0 to 2 map to the off, city and highway labels; any other index gives an empty string.
     */
    private String getModeLabel(int index) {
        String text ="";
        if (index == 0) {
            text = AppDelegate.getCurrentActivity().getResources().getString(R.string.off);
        } else if (index == 1) {
            text = AppDelegate.getCurrentActivity().getResources().getString(R.string.city_highway_city_mode);
        } else if (index == 2) {
            text = AppDelegate.getCurrentActivity().getResources().getString(R.string.city_highway_highway_mode);
        }
        return text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        AppDelegate.setupToolbar(rootView, AppDelegate.getCurrentActivity().getResources().getString(R.string.city_highway_title), true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered in onCreate and removed in onDestroy, so broadcasts also reach the fragment
        // while its view is stopped.
        setReceiverRegistered(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is built only once; later resumes reset the count to 3 instead of building a
        // second adapter over the same rootView.
        if (modeList == null) {
            modeList = new ItemListAdapter(rootView, 3, 4, itemListener);
        } else {
            modeList.setItemCount(3);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that was registered in onCreate(Bundle), so each registration is
        // paired with one removal.
        setReceiverRegistered(false);
    }
}
