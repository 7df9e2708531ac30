/*
 * Builds the settings screen as a list of eleven logical rows, of which the developer-mode row is
 * dropped from the adapter when the stored developer mode is 0. onResume reads that mode and sizes
 * the adapter, and every bind and click first passes the adapter row through mapPosition to reach
 * one of the item constants. Binding fills each row's title, status text or switch from
 * ProfileStore, PreferencesHelper and BoosterManager state. Clicks open another fragment, open the
 * shop link, show a message, or start pairing. Two local broadcast receivers, registered in
 * onCreate and removed in onDestroy, refresh the list on connection changes and open PIN
 * management after a correct passcode.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {
    /**
     * Logical item indices 0 to 10, the values mapPosition yields and the switch statements test.
     * Their order is the row order. itemDeveloperMode at 6 is the only index ever skipped, so
     * moving it would break the shift in mapPosition.
     */
    private final int itemChangingMethod = 0;
    private final int itemStarterProfiles = 1;
    private final int itemCityHighway = 2;
    private final int itemVolumeChange = 3;
    private final int itemDemoMode = 4;
    private final int itemAdvancedProfile = 5;
    private final int itemDeveloperMode = 6;
    private final int itemPin = 7;
    private final int itemLanguage = 8;
    private final int itemShop = 9;
    private final int itemSupport = 10;
    /**
     * Root view inflated in onCreateView. It is handed to the adapter in onResume, which runs
     * later in the lifecycle, so it is set by then.
     */
    private View recyclerView;
    private ItemListAdapter adapter;
    /**
     * Callback set the adapter drives. Only the click and bind callbacks do anything: the move and
     * delete callbacks are empty, and edit mode changes always answer false.
     */
    private ItemListAdapter.ItemListener listener = new ItemListAdapter.ItemListener() {
        @Override
        public boolean onEditModeChanged(boolean editModeEnabled, boolean animate) {
            return false;
        }

        @Override
        public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int position) {
            // Shop and PIN are handled before the switch below because both paths end on their
            // own, without the left-right fragment switch at the end.
            int mappedPosition = mapPosition(position);
            if (mappedPosition == itemShop){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppDelegate.getAppContext().getResources().getString(R.string.shop_address)));
               startActivity(intent);
                return;
            }
            if (mappedPosition == itemPin){
                String message;
                // Any state other than paired or empty booster falls to the default
                // connection-error text, shown after the switch. The paired branch always returns
                // before that.
                switch (BoosterManager.getConnectionState()){
                    default:
                        message = AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDErrorBoosterConnection);
                        break;
                    case boosterConnectionStateEmptyBooster:
                        message  = AppDelegate.getCurrentActivity().getResources().getString(R.string.empty_booster_alert_title);
                        break;
                    case boosterConnectionStatePaired:
                        // Exact float compare: only a protocol version of exactly 1.0 gets the
                        // info screen. Any other value, for example 1.1, goes on to the firmware
                        // check and pairing.
                        if (BoosterManager.getProtocolVersion() == 1.0f) {
                            Fragment secondFragment = InfoFragment.newInstance(InfoFragment.InfoType.infoTypeBlev1);
                            AppDelegate.switchFragment(secondFragment, AppDelegate.AnimationType.animationTypeUpDown, true, null);
                            return;
                        }
                        else {
                            // firmware between 7 and 8.7 has to be updated first
                            if (!checkFirmwareUpdate()) {
                                return;
                            }

                            // Pairing request goes out with the ack opcode and no payload.
                            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypPairing, BoosterManager.Opcode.sendOpcodeAck, null);
                            return;
                        }
                }
                ProgressHelper.showProgressMessage(message);
                return;
            }
            Fragment secondFragment;
            switch (mappedPosition) {
                case itemChangingMethod:
                    secondFragment = new ChangingMethodsFragment();
                    break;
                case itemStarterProfiles:
                    // While a profile change is under way, the starter profile screen is replaced
                    // by an info screen that slides up-down, and the method returns at once.
                    if(ProfileStore.isChangingProfile()) {
                        secondFragment = InfoFragment.newInstance(InfoFragment.InfoType.infoTypeCarProfiles);
                        AppDelegate.switchFragment(secondFragment, AppDelegate.AnimationType.animationTypeUpDown, true, null);
                        return;
                    } else {
                        secondFragment = new StarterProfilesFragment();
                    }
                    break;
                case itemCityHighway:
                    // -1 marks the function as unsupported, so a message is shown and no screen
                    // opens. getCityHighwayText shows the same value as not available.
                    if(ProfileStore.getChMode() == -1){
                        ProgressHelper.showProgressMessage(AppDelegate.getCurrentActivity().getResources().getString(R.string.function_availability_hud_not_available));
                        return;
                    }
                    secondFragment = new CityHighwayFragment();
                    break;
                case itemVolumeChange:
                    // Same rule as city-highway: a volume setting of -1 blocks the screen and
                    // shows the not-available message instead.
                    if(ProfileStore.getVolumeSetting() == -1){
                        ProgressHelper.showProgressMessage(AppDelegate.getCurrentActivity().getResources().getString(R.string.function_availability_hud_not_available));
                        return;
                    }
                    secondFragment = new VolumeFragment();
                    break;
                case itemLanguage:
                    secondFragment = new LanguageFragment();
                    break;
                case itemSupport:
                    secondFragment = new ContactFragment();
                    break;

                // Demo mode, advanced profile and developer mode rows are switched in place, so a
                // click on them, like any index without a case, opens nothing.
                default:
                    secondFragment = null;
            }
            if(secondFragment != null) {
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
            int mappedPosition = mapPosition(position);
            // Title comes from the mapped index, so with developer mode off, adapter row 6 reads
            // as set pin.
            holder.labelTitle.setText(getItemTitle(mappedPosition));
            if (mappedPosition == itemDemoMode) {
                // A new switch is made on each bind of these rows and added to the holder's
                // content view, checked from the stored demo flag.
                Switch appSwitch = addSwitch(holder);
                appSwitch.setChecked(ProfileStore.isInitialized());
                appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        setDemoMode(isChecked);
                    }
                });
            } else if (mappedPosition == itemAdvancedProfile) {
                Switch appSwitch = addSwitch(holder);
                appSwitch.setChecked(PreferencesHelper.isAdvancedSettingsEnabled());
                appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        setAdvancedProfile(isChecked);
                    }
                });
            } else if (mappedPosition == itemDeveloperMode) {
                Switch appSwitch = addSwitch(holder);
                // Only mode 2 shows as checked. The field is not refreshed when the switch is
                // toggled, so the state read in onResume() stays in use until onResume() runs again.
                appSwitch.setChecked(mode == 2);
                appSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // Writes 2 or 1 but never 0. Once the row is shown, turning the switch off
                        // keeps mode non-zero, so the row stays in the 11-row list after the next
                        // onResume.
                        PreferencesHelper.updateDeveloperModeState(isChecked ? 2 : 1);
                    }
                });
            }

            // Rows without status text hide the status label and center the title vertically. The
            // remaining rows are starter profiles, city-highway, volume and language.
            if (mappedPosition == itemChangingMethod || mappedPosition == itemDemoMode || mappedPosition == itemAdvancedProfile || mappedPosition == itemDeveloperMode || mappedPosition == itemPin || mappedPosition == itemShop || mappedPosition == itemSupport) {
                holder.labelStatus.setVisibility(View.GONE);
                holder.labelTitle.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // When not paired, the remaining rows show the connection error in the navigation
                // color. Language is the exception: it still shows its stored code, upper-cased.
                if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePaired) {
                    holder.labelStatus.setTextColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.navigation_color));
                    if(mappedPosition == itemLanguage) {
                        holder.labelStatus.setText(PreferencesHelper.getLanguageCode().toUpperCase());
                    } else {
                        holder.labelStatus.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDErrorBoosterConnection));
                    }
                } else {
                    holder.labelStatus.setTextColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.appColor));
                    // Empty default. Every index that reaches here (starter profiles,
                    // city-highway, volume, language) has a case below.
                    String status = "";
                    switch (mappedPosition) {
                        case itemStarterProfiles:
                            status = getProfileText();
                            break;
                        case itemCityHighway:
                            status = getCityHighwayText();
                            break;
                        case itemVolumeChange:
                            status = getOnOffText();
                            break;
                        case itemLanguage:
                            status = PreferencesHelper.getLanguageCode().toUpperCase();
                            break;
                    }
                    holder.labelStatus.setText(status);
                }
            }
        }
    };

    /**
     * Builds a full-width switch the height of a list row, pinned to the parent's right edge with
     * the fragment's horizontal margin as end margin. adapter must already exist for its row
     * height; binding only happens after onResume created it.
     */
    private Switch addSwitch(ItemListAdapter.ItemViewHolder holder) {
        Switch appSwitch = new Switch(AppDelegate.getCurrentActivity());
        appSwitch.setId(View.generateViewId());
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, adapter.getListItemHeight());

        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.setMarginEnd((int) AppDelegate.getCurrentActivity().getResources().getDimension(R.dimen.fragment_horizontal_margin));
        appSwitch.setLayoutParams(layoutParams);
        appSwitch.setVisibility(View.VISIBLE);
        appSwitch.setTag(1);
        holder.contentView.addView(appSwitch);
        return appSwitch;
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only refreshes while this screen is the app's current fragment. A broadcast that
            // arrives while another screen is current is dropped.
            if (AppDelegate.getCurrentFragment() instanceof SettingsFragment) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver passcodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any passcodeWasCorrect broadcast received while this fragment is registered opens
            // PIN management with the left-right animation, even when another screen is current.
            Fragment fragment = new PinCodeManagementFragment();
            AppDelegate.switchFragment(fragment, AppDelegate.AnimationType.animationTypeLeftRight, true, null);
        }
    };

    /**
     * Developer mode value read in onResume. 0 hides the developer row, 2 shows it checked, and
     * any other value shows it unchecked.
     */
    private int mode;

    /**
     * Stores the demo flag in ProfileStore, then sends it to the booster as one little-endian
     * byte, 1 for on and 0 for off.
     */
    private void setDemoMode(boolean isOn) {
        ProfileStore.setInitialized(isOn);
        int value = isOn ? 1 : 0;
        BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypDemoMode, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(value, 1));
        // Only switching demo on leaves this screen. After a 200 ms delay on a Handler for the
        // calling thread's looper, the start fragment is shown; switching off stays here.
        if (isOn){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppDelegate.showStartFragment();
                }
            }, 200);
        }
    }

    /**
     * Maps the stored city-highway mode to a label: 1 is off, 2 is city, 3 is highway. Any other
     * value, including -1, reads as not available.
     */
    private String getCityHighwayText() {
        String string;
        int mode = ProfileStore.getChMode();
        switch (mode) {
            case 1:
                string = AppDelegate.getAppContext().getResources().getString(R.string.off);
                break;
            case 2:
                string = AppDelegate.getAppContext().getResources().getString(R.string.city);
                break;
            case 3:
                string = AppDelegate.getAppContext().getResources().getString(R.string.highway);
                break;
            default:
                string = AppDelegate.getAppContext().getResources().getString(R.string.function_availability_not_available);
        }
        return string;
    }

    /**
     * Volume setting 0 reads off and 1 reads on. Anything else, including -1, reads as not
     * available.
     */
    private String getOnOffText() {
        String string;
        int mode = ProfileStore.getVolumeSetting();
        switch (mode) {
            case 0:
                string = AppDelegate.getAppContext().getResources().getString(R.string.off);
                break;
            case 1:
                string = AppDelegate.getAppContext().getResources().getString(R.string.on);
                break;
            default:
                string = AppDelegate.getAppContext().getResources().getString(R.string.function_availability_not_available);
        }
        return string;
    }

    /**
     * Starter profile numbers are 1-based into the profile titles, so 3 returns titles.get(2). 0
     * gives an empty status and -2 the last-used label, and a profile change in progress overrides
     * all of them.
     */
    private String getProfileText() {
        if (ProfileStore.isChangingProfile()) {
            return AppDelegate.getCurrentActivity().getResources().getString(R.string.car_profiles_text);
        }
        int starterProfile = ProfileStore.getStarterProfile();
        if (starterProfile == 0) {
            return "";
        } else if (starterProfile == -2) {
            return AppDelegate.getCurrentActivity().getResources().getString(R.string.setting_lastUsedProfile);
        }
        ArrayList<String> titles = ProfileStore.getProfileTitles();
        return titles.get(starterProfile - 1);
    }

    private boolean checkFirmwareUpdate(){
        float fw = BoosterManager.getFirmwareVersion();
        // Open range on both ends: 8.5 shows the update alert and blocks pairing, while 7.0 and
        // 8.7 themselves pass.
        if (fw > 7 && fw < 8.7f){
            showFirmwareUpdateAlert();
            return false;
        }
        return true;
    }

    private void setAdvancedProfile(boolean isOn){
        ProgressHelper.logInfo("advancedProfileSettingsStateChanged " + isOn);

        PreferencesHelper.setAdvancedSettings(isOn);
    }

    /**
     * Static and posted to the current activity's UI thread, so it needs no fragment instance and
     * may be called off the main thread.
     */
    public static void showFirmwareUpdateAlert() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.firmware_update_alert_title))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.firmware_update_msg))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.download_install_btn), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // A non-null error for the sound booster key stops here with
                                    // no update. Otherwise the booster firmware and car list
                                    // updates are started together.
                                    if (UpdateManager.getInstance().getErrorMessageOrLog(UpdateManager.soundBoosterUpdateUrlKey, true) != null) {
                                        return;
                                    }
                                    ArrayList<String> keys = new ArrayList<>();
                                    keys.add(UpdateManager.soundBoosterUpdateUrlKey);
                                    keys.add(UpdateManager.carListUpdateUrlKey);
                                    UpdateManager.getInstance().startUpdate(keys, null);
                                }
                            }
                        )
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    ProgressHelper.logInfo("Cancel btn pressed");
                                }
                            }
                        );
                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * Takes a mapped index, not an adapter row. Unknown indices yield an empty title rather than
     * failing.
     */
    private String getItemTitle(int position) {
        String string = "";
        if (position == itemChangingMethod) {
            string = getResources().getString(R.string.settings_changing_method);
        } else if (position == itemStarterProfiles) {
            string = getResources().getString(R.string.settings_starter_profiles);
        } else if (position == itemCityHighway) {
            string = getResources().getString(R.string.settings_city_highway_mode);
        } else if (position == itemVolumeChange) {
            string = getResources().getString(R.string.settings_volume_change);
        } else if (position == itemDemoMode) {
            string = getResources().getString(R.string.navi_demo_mode);
        } else if (position == itemAdvancedProfile) {
            string = getResources().getString(R.string.settings_advancedProfileSettings);
        } else if (position == itemDeveloperMode) {
            string = getResources().getString(R.string.settings_developerMode);
        } else if (position == itemPin) {
            string = getResources().getString(R.string.set_pin);
        } else if (position == itemLanguage) {
            string = getResources().getString(R.string.set_language);
        } else if (position == itemShop) {
            string = getResources().getString(R.string.navi_shop);
        } else if (position == itemSupport) {
            string = getResources().getString(R.string.navi_support);
        }
        return string;
    }

    // the developer mode row is hidden unless developer mode is active
    private int mapPosition(int position) {
        // With developer mode off the adapter has 10 rows, and each row from 6 onward moves up one
        // index. For example, row 6 becomes itemPin (7) and row 9 becomes itemSupport (10). This
        // relies on mode being the value read in onResume(), which also sets the row count.
        if (position >= 6 && mode == 0) {
            position++;
        }
        return position;
    }

    /**
     * Registration and removal must stay paired, in onCreate() and onDestroy(). LocalBroadcastManager hands back
     * one shared instance, so both calls reach the same manager even if the current activity
     * changes.
     */
    private void registerReceivers(boolean enable) {
        if (enable) {
            android.support.v4.content.LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
            android.support.v4.content.LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(passcodeReceiver, new IntentFilter("passcodeWasCorrect"));
        } else {
            android.support.v4.content.LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
            android.support.v4.content.LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(passcodeReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and styles the view here. The adapter is attached later in onResume, which
        // runs again on every return, so the row count follows changes to developer mode.
        recyclerView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        recyclerView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));
        AppDelegate.setupToolbar(recyclerView, null, false);
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onResume, so both receivers keep listening while
        // other screens are on top of this one, until onDestroy.
        registerReceivers(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mode = PreferencesHelper.checkDeveloperMode();
        int itemcount;
        // 0 gives 10 rows with the developer row hidden; any other stored value gives all 11.
        if (mode == 0) {
            itemcount = 10;
        } else {
            itemcount = 11;
        }
        // First resume builds the adapter on the inflated view. Later resumes only change the row
        // count, for example from 10 to 11 after developer mode turns on elsewhere.
        if (adapter == null) {
            adapter = new ItemListAdapter(recyclerView, itemcount, 1, listener);
        } else {
            adapter.setItemCount(itemcount);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerReceivers(false);
    }
}
