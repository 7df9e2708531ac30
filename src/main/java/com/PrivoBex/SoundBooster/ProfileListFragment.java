/*
 * Lists the booster's sound profiles and lets the user select, reorder and delete them; a toolbar
 * button opens profile settings, or in edit mode adds a profile. Rows have two mappings. While
 * ProfileStore.isChangingProfile is true, row n is profile n+1 and the row count is
 * getActiveProfile. Otherwise rows follow getProfilesOrder, a list of 1-based profile numbers.
 * Each change is sent as a BoosterManager packet, and reorders and deletions are also written back
 * to ProfileStore. Three local broadcasts refresh the row count. The receivers are registered in
 * onCreateView and unregistered in onDestroy. The adapter is created in onResume, so the receivers
 * expect it to exist by then.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ProfileListFragment extends Fragment {
	private ItemListAdapter adapter;
	
	private View rootView;
	private ConstraintLayout toolbarLayout;
	
	// Delegations
	private ItemListAdapter.ItemListener profileListener = new ItemListAdapter.ItemListener() {
		@Override
		public void onItemBound(ItemListAdapter.ItemViewHolder holder, int position) {
			holder.animateHeight(((int) getResources().getDimension(R.dimen.change_profile_item_cell_height)), 0);
			
			holder.labelTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			holder.labelTitle.setTextColor(getResources().getColor(R.color.white));
			holder.labelTitle.setTextSize(25);
			
			// Highlights only the row that isCurrentProfile maps to the pending profile.
			holder.bodyView.setBackgroundColor(isCurrentProfile(position) ? AppDelegate.getCurrentActivity().getResources().getColor(R.color.appColor) : AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
			
			if (ProfileStore.isChangingProfile()) {
				holder.labelTitle.setText(ProfileStore.getProfileTitles().get(position));
				
			} else {
				// Each order entry is a 1-based profile number, so its title is at number - 1.
				// Order [3,1,2] at position 0 gives profile 3 and titles[2]. The size check leaves
				// the text unchanged when the titles list is too short.
				ArrayList<Integer> order = new ArrayList<>(ProfileStore.getProfilesOrder());
				if (ProfileStore.getProfileTitles().size() > order.get(position) - 1) {
					holder.labelTitle.setText(ProfileStore.getProfileTitles().get(order.get(position) - 1));
				}
			}
			
			View line = holder.contentView.findViewById(R.id.recycler_view_item_titles);
			ConstraintLayout.LayoutParams lineParams = (ConstraintLayout.LayoutParams) line.getLayoutParams();
			// Narrows the title area to half the row width, leaving room for the accessory image.
			lineParams.matchConstraintPercentWidth = 0.5f;
			line.setLayoutParams(lineParams);
			
			ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) holder.accessoryImage.getLayoutParams();
			imageParams.matchConstraintPercentHeight = 1;
			// The image fills the row height at a 2:1 width-to-height ratio and shows the current
			// ECU's drawable tinted white.
			imageParams.dimensionRatio = "2:1";
			holder.accessoryImage.setLayoutParams(imageParams);
			holder.accessoryImage.setColorFilter(getResources().getColor(R.color.white));
			holder.accessoryImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(EcuSoundConfig.getEcuDrawable()));
		}
		
		@Override
		public void onItemMoved(int fromPosition, int toPosition) {
			// Adjacent swaps carry the moved entry step by step to toPosition, the same as
			// remove-and-insert. [1,2,3,4] from 3 to 1: swap(3,2) gives [1,2,4,3], then swap(2,1)
			// gives [1,4,2,3].
			if (fromPosition == toPosition) {
				return;
			}
			// Get current array
			ArrayList<Integer> newOrder = new ArrayList<>(ProfileStore.getProfilesOrder());
			
			// if from > to
			if (fromPosition > toPosition) {
				
				// while from > to
				while (fromPosition > toPosition) {
					
					// swap from - 1 with from
					Collections.swap(newOrder, fromPosition, fromPosition - 1);
					fromPosition--;
				}
				
			} else {
				// while from < to
				while (fromPosition < toPosition) {
					
					// swap from +1 with from
					Collections.swap(newOrder, fromPosition, fromPosition + 1);
					fromPosition++;
				}
			}
			
			// broadcast changed orders
			ProgressHelper.logInfo("moved " + Arrays.toString(ProfileStore.getProfilesOrder().toArray()) + "   " + Arrays.toString(newOrder.toArray()));
			
			// Nothing is sent when the resulting order equals the stored one.
			if (Arrays.equals(newOrder.toArray(), ProfileStore.getProfilesOrder().toArray())) {
				return;
			}
			
			// Convert ArrayList<Integer> to byte[]
			byte[] byteValue = new byte[newOrder.size()];
			for (int i = 0; i < newOrder.size(); i++) {
				// Each profile number goes out as a single byte, in list order.
				byteValue[i] = newOrder.get(i).byteValue();
			}
			
			BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypActiveProfiles, BoosterManager.Opcode.sendOpcodeWrite, byteValue);
			// The stored order is updated only after the write packet is queued, so the list and
			// the booster get the same order.
			ProfileStore.setProfilesOrder(newOrder, true);
		}
		
		@Override
		public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int position) {
			deleteProfile(position, false);
		}
		
		@Override
		public boolean onEditModeChanged(boolean startEditing, boolean animated) {
			// Returning false refuses edit mode and shows an info screen instead, either for
			// protocol version 1.0 or while profiles are being changed; otherwise the toolbar icon
			// switches and edit mode is accepted.
			if (startEditing && BoosterManager.getProtocolVersion() == 1.0f) {
				AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeBlev1), AppDelegate.AnimationType.animationTypeUpDown, true, null);
				return false;
			}
			if (startEditing && ProfileStore.isChangingProfile()) {
				AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeCarProfiles), AppDelegate.AnimationType.animationTypeUpDown, true, null);
				return false;
			}
			updateIcon(startEditing);
			return true;
		}
		
		@Override
		public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int position) {
			if (ProfileStore.isChangingProfile()) {
				AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeCarProfiles), AppDelegate.AnimationType.animationTypeUpDown, true, null);
				
			} else {
				ArrayList<Integer> profileOrder = new ArrayList<>(ProfileStore.getProfilesOrder());
				// Rows follow the stored order, so the position is turned into a profile number
				// before anything is sent.
				int profile = profileOrder.get(position);
				
				// Tapping the already pending profile sends nothing.
				if (profile == ProfileStore.getPendingProfile()) {
					return;
				}
				
				// Requests the profile switch by sending its number as one little-endian byte.
				BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeWrite, BoosterUtils.toLittleEndianBytes(profile, 1));
				
			}
		}
	};
	
	// Notification
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.setItemCount(profileCount());
			// A connection change also scrolls the list to the current profile; the other two
			// receivers only update the count.
			adapter.getLayoutManager().scrollToPosition(currentProfileIndex());
		}
	};
	
	private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.setItemCount(profileCount());
		}
	};
	
	private BroadcastReceiver carEcuReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			adapter.setItemCount(profileCount());
		}
	};
	
	private void setupToolbar(Toolbar toolbar) {
		toolbarLayout = new ConstraintLayout(getContext());
		
		int height = (int) getResources().getDimension(R.dimen.toolbar_height_item);
		
		// Container is 2.5 toolbar-item heights wide and two high; the icon inside is one height
		// square.
		ConstraintLayout.LayoutParams toolbarParams = new Constraints.LayoutParams((int) (height * 2.5f), height * 2);
		toolbarLayout.setLayoutParams(toolbarParams);
		
		ImageView menuImage = new ImageView(getContext());
		
		ConstraintLayout.LayoutParams menuParams = new Constraints.LayoutParams(height, height);
		menuParams.topToTop = toolbarLayout.getTop();
		menuParams.bottomToBottom = toolbarLayout.getBottom();
		menuParams.leftToLeft = toolbarLayout.getLeft();
		
		menuImage.setLayoutParams(menuParams);
		menuImage.setImageDrawable(getResources().getDrawable(R.drawable.home_equaliser));
		menuImage.setColorFilter(getResources().getColor(R.color.appColor));
		// The tag lets updateIcon find this image later without keeping a field for it.
		menuImage.setTag("imageView");
		
		toolbarLayout.addView(menuImage);
		
		toolbarLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Outside edit mode the button opens settings; in edit mode it is the add action.
				if (!adapter.isEditing()) {
					AppDelegate.switchFragment(new ProfileSettingsFragment(), AppDelegate.AnimationType.animationTypeUpDown, true, "ProfileSettings");
				} else {
					if (BoosterManager.getProtocolVersion() == 1.0f) {
						AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeBlev1), AppDelegate.AnimationType.animationTypeUpDown, true, null);
						return;
					}
					
					if (ProfileStore.isChangingProfile()) {
						AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeCarProfiles), AppDelegate.AnimationType.animationTypeUpDown, true, null);
						return;
					}
					
					BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
					// When paired or with an empty booster, an ack packet with no payload is sent;
					// in any other state, settings open with true passed to newInstance.
					if (connectionState == BoosterManager.ConnectionState.boosterConnectionStatePaired || connectionState == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
						BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeAck, null);
						
					} else {
						AppDelegate.switchFragment(ProfileSettingsFragment.newInstance(true), AppDelegate.AnimationType.animationTypeUpDown, true, "ProfileSettings");
					}
				}
			}
		});
		
		toolbar.addView(toolbarLayout);
	}
	
	private void updateIcon(boolean startEditing) {
		ImageView menuImage = (ImageView) toolbarLayout.findViewWithTag("imageView");
		// Edit mode shows the add icon, normal mode the equaliser icon.
		menuImage.setImageDrawable(startEditing ? getResources().getDrawable(R.drawable.change_profiles_add_button) : getResources().getDrawable(R.drawable.home_equaliser));
	}
	
	private void applyBackground() {
		int[] colorGradient = new int[]{0xFF5B5B5B, 0xFF333333};
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorGradient);
		gradientDrawable.setCornerRadius(0f);
		
		adapter.getRecyclerView().setBackground(gradientDrawable);
	}
	
	private int profileCount() {
		// While profiles are being changed, the active profile number is used as the row count;
		// otherwise one row per order entry.
		return ProfileStore.isChangingProfile() ? ProfileStore.getActiveProfile() : ProfileStore.getProfilesOrder().size();
	}
	
	private void registerReceivers(boolean startObserving) {
		if (startObserving) {
			// Each receiver listens for one local broadcast action. The same instances must be
			// passed to unregister, which is why they are fields.
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(profileReceiver, new IntentFilter("boosterProfileChanged"));
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(carEcuReceiver, new IntentFilter("carECUChanged"));
			
		} else {
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(profileReceiver);
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(carEcuReceiver);
		}
	}
	
	static int currentProfileIndex() {
		// Returns the row of the pending profile: pending - 1 while changing, else its index in
		// the order. For order [3,1,2] and pending 1 this gives 1, and -1 when pending is absent.
		return ProfileStore.isChangingProfile() ? ProfileStore.getPendingProfile() - 1 : ProfileStore.getProfilesOrder().indexOf(ProfileStore.getPendingProfile());
	}
	
	static boolean isCurrentProfile(int position) {
		// Pending profile 0 counts as no selection, so no row is highlighted.
		if (ProfileStore.getPendingProfile() == 0) {
			return false;
		}
		return ProfileStore.isChangingProfile() ? (position == ProfileStore.getPendingProfile() - 1) : (position == ProfileStore.getProfilesOrder().indexOf(ProfileStore.getPendingProfile()));
	}
	
	/**
	 * Receives a row position, not a profile number, and passes it back to deleteProfile.
	 */
	private void confirmDelete(final int profile) {
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
				builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.alert_header_confirmation))
						.setMessage(AppDelegate.getAppContext().getResources().getString(R.string.you_sure_question_msg))
						.setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Calling again with startDeletion true repeats the connection and
								// count checks before deleting.
								deleteProfile(profile, true);
							}
						}).setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null);
				AppDelegate.showDialog(builder);
			}
		});
	}
	
	// Lifecycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
		
		// The custom button is added only when a toolbar was set up; updateIcon later expects
		// toolbarLayout to exist.
		Toolbar toolbar = AppDelegate.setupToolbar(rootView, null, false);
		if (toolbar != null) {
			setupToolbar(toolbar);
		}
		// Registered here and removed in onDestroy, so the receivers stay active while the
		// fragment is stopped.
		registerReceivers(true);
		
		return rootView;
	}
	
	/**
	 * Deletion takes two calls: the first (startDeletion false) shows the confirmation, and the
	 * yes button calls again to delete.
	 */
	void deleteProfile(final int deletionProfilePosition, boolean startDeletion) {
		BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
		if (connectionState != BoosterManager.ConnectionState.boosterConnectionStatePaired && connectionState != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
			ProgressHelper.showProgressMessage(AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDErrorBoosterConnection));
			return;
		}
		// At least two profiles are required, so the last one can never be deleted.
		if (ProfileStore.getProfilesOrder().size() < 2) {
			ProgressHelper.showProgressMessage(AppDelegate.getCurrentActivity().getResources().getString(R.string.min_profile_when_deleting_profiles));
			return;
		}
		if (!startDeletion) {
			confirmDelete(deletionProfilePosition);
			return;
		}
		
		ArrayList<Integer> positionedOrder = new ArrayList<>(ProfileStore.getProfilesOrder());
		ArrayList<String> positionedTitles = new ArrayList<>(ProfileStore.getProfileTitles());
		
		int profileNr = positionedOrder.get(deletionProfilePosition);
		ProgressHelper.logInfo("delete orders before: " + Arrays.toString(positionedOrder.toArray()) + " titles before: " + Arrays.toString(positionedTitles.toArray()) + "pr to delete: " + profileNr);
		// When the deleted number is at or above the active profile count, higher numbers shift
		// down and its title is removed. Order [1,2,3], active 2, delete position 1 (profile 2): 3
		// becomes 2, giving [1,2,2]; then index 1 is removed, giving [1,2], and titles[1] is
		// dropped.
		if (profileNr >= ProfileStore.getActiveProfile()) {
			for (int i = 0; i < positionedOrder.size(); i++) {
				int pfn = positionedOrder.get(i);
				if (pfn > profileNr) {
					positionedOrder.set(i, --pfn);
				}
			}
			positionedTitles.remove(profileNr - 1);
		}
		// Removes by position, so the entry removed is the selected row, not a matching value.
		positionedOrder.remove(deletionProfilePosition);
		
		ProgressHelper.logInfo("delete orders after: " + Arrays.toString(positionedOrder.toArray()) + " titles before: " + Arrays.toString(positionedTitles.toArray()));
		
		// The store is updated before the delete packet is sent, with the profile number as one
		// little-endian byte.
		ProfileStore.setProfileTitles(positionedTitles, true);
		ProfileStore.setProfilesOrder(positionedOrder, true);
		
		BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeNack, BoosterUtils.toLittleEndianBytes(profileNr, 1));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Created on the first resume only; later resumes just refresh the count, because profiles
		// may have changed while away.
		if (adapter == null) {
			adapter = new ItemListAdapter(rootView, profileCount(), 2, profileListener);
			
		} else {
			adapter.setItemCount(profileCount());
		}
		applyBackground();
		
		adapter.getLayoutManager().scrollToPosition(currentProfileIndex());
		// Brings the icon back in line with the adapter's edit state when returning to this
		// screen.
		updateIcon(adapter.isEditing());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregisters in onDestroy to match the registration in onCreateView.
		registerReceivers(false);
	}
}
