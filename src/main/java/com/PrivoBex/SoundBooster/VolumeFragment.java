/*
 * Shows a two-row list, off and on, for the booster's volume setting and sends the chosen row
 * index to the booster. The row matching ProfileStore.getVolumeSetting() gets a check image, but
 * only while the booster is paired; clicks in any other state show an error instead. A local
 * broadcast on connection-state changes rebinds the list, or leaves the screen when the stored
 * setting is -1. The adapter is built on the first onResume, after onCreateView has inflated
 * contentView.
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

public class VolumeFragment extends Fragment {
	private View contentView;
	private ItemListAdapter volumeList;
	/**
	 * The holder currently showing the check image. It is null when none is shown or the clicked
	 * row was not laid out.
	 */
	private ItemListAdapter.ItemViewHolder selectedHolder;

	private ItemListAdapter.ItemListener listener = new ItemListAdapter.ItemListener() {
		public void onItemBound(ItemListAdapter.ItemViewHolder holder, int index) {
			holder.labelTitle.setText(getVolumeLabel(index));
			// Holders are recycled, so the image is cleared first and set again only for the
			// selected row.
			holder.accessoryImage.setImageDrawable(null);

			// No row is marked unless the booster is paired.
			if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePaired) {
				return;
			}

			if (index == ProfileStore.getVolumeSetting()) {
				updateSelection(null, holder);
			}
		}

		public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int index) {
			final Resources res;

			switch (BoosterManager.getConnectionState()) {
				case boosterConnectionStateEmptyBooster:
					res = AppDelegate.getCurrentActivity().getResources();
					Logger.showError(res.getString(R.string.empty_booster_alert_title));
					return;
				case boosterConnectionStatePaired:
					break;
				default:
					res = AppDelegate.getAppContext().getResources();
					Logger.showError(res.getString(R.string.HUDErrorBoosterConnection));
					return;
			}

			// Tapping the row already marked sends nothing.
			if (selectedHolder != null && index == selectedHolder.getPosition()) {
				return;
			}

			// findViewHolderForAdapterPosition returns null for a row that is not laid out. In
			// that case no row is marked afterwards, though the packet is still sent.
			updateSelection(selectedHolder, (ItemListAdapter.ItemViewHolder)volumeList.getRecyclerView().findViewHolderForAdapterPosition(index));

			// The row index is the value sent, as one byte: 0 for the row labelled off, 1 for on.
			byte[] packetData = BoosterUtils.toLittleEndianBytes(index, 1);
			BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypVolumeSetting, BoosterManager.Opcode.sendOpcodeRead, packetData);
		}

		public void onItemMoved(int fromIndex, int toIndex) {
		}

		public boolean onEditModeChanged(boolean isEditing, boolean animate) {
			return false;
		}

		public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int index) {
		}
	};

	private void updateSelection(ItemListAdapter.ItemViewHolder oldHolder, ItemListAdapter.ItemViewHolder newHolder) {
		if (oldHolder != null) {
			oldHolder.accessoryImage.setImageDrawable(null);
		}

		if (newHolder != null) {
			newHolder.accessoryImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.hacke));
		}

		selectedHolder = newHolder;
	}

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A setting of -1 closes the screen. Any other value rebinds the rows, which
			// re-applies the check image.
			if (ProfileStore.getVolumeSetting() == -1) {
				AppDelegate.handleBack();
			} else {
				volumeList.notifyDataSetChanged();
			}
		}
	};

	private void setReceiverRegistered(boolean isRegistered) {
		if (isRegistered) {
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(stateReceiver, new IntentFilter("boosterConnectionStateChanged"));
		} else {
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(stateReceiver);
		}
	}

	private String getVolumeLabel(int index) {
		String text = "";
		Resources res;

		// Any index other than 0 or 1 gets an empty label.
		switch (index) {
			case 0:
				res = AppDelegate.getCurrentActivity().getResources();
				text = res.getString(R.string.off);
				break;
			case 1:
				res = AppDelegate.getCurrentActivity().getResources();
				text = res.getString(R.string.on);
		}

		return text;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
		String title = AppDelegate.getCurrentActivity().getResources().getString(R.string.volume_change_uppercase);
		AppDelegate.setupToolbar(contentView, title, true);
		return contentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy(), so state changes arrive only between those two
		// calls.
		setReceiverRegistered(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The first resume builds the adapter over contentView with 2 items. Later resumes only
		// reset the count to 2.
		if (volumeList == null) {
			volumeList = new ItemListAdapter(contentView, 2, 4, listener);
		} else {
			volumeList.setItemCount(2);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		setReceiverRegistered(false);
	}
}
