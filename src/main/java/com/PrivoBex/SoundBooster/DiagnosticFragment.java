/*
 * Builds a diagnostics screen of five collapsible sections, each made of a header row followed by
 * one container row that holds the section's items, and gives every item a status pill that starts
 * at Wait. Statuses come from four broadcast receivers (booster connection state, Bluetooth
 * adapter state, detected ECU and received diagnostic data), and the first three are also called
 * directly with null arguments on start and on refresh. Each result goes through updateItem, which
 * stores it in the section's status list and restyles the on-screen views it finds by numeric tag,
 * while resolveStatus derives each header's status from its section's list. While a booster is
 * connected, refreshDiagnostics asks for diagnostic data once a second. Tapping an item whose
 * arrow is visible opens DiagnosticInfoFragment with that item's status or speaker flags.
 */
package com.PrivoBex.SoundBooster;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

import static com.PrivoBex.SoundBooster.BoosterUtils.dpToPx;
import static com.PrivoBex.SoundBooster.BoosterUtils.toHexString;
import static com.PrivoBex.SoundBooster.BoosterUtils.toLittleEndianBytes;

public class DiagnosticFragment extends Fragment {

    /**
     * Inflated in onCreateView, and the root for every findViewWithTag lookup, so tag lookups only
     * reach views currently attached under it.
     */
    private View rootView;

    /**
     * Item titles per section, in section order 0 to 4; getTitles maps a section index to one of
     * these lists and the container row creates one item view per entry.
     */
    private ArrayList<String> appTitles;
    private ArrayList<String> boosterTitles;
    private ArrayList<String> rpmTitles;
    private ArrayList<String> soundModuleTitles;
    private ArrayList<String> speakerTitles;

    /**
     * Status per item, indexed by item number minus 1, kept parallel to the title lists by
     * initLists; section 3 keeps three entries even when its title list is cut to one.
     */
    private ArrayList<ItemStatus> soundModuleStatuses;
    private ArrayList<ItemStatus> speakerStatuses;
    private ArrayList<ItemStatus> appStatuses;
    private ArrayList<ItemStatus> boosterStatuses;
    private ArrayList<ItemStatus> rpmStatuses;


    /**
     * Index of the one expanded section, or -1 when all are collapsed; only updateSelection
     * changes it after onCreate sets -1.
     */
    private int expandedSection;

    /**
     * Created once in onResume; the item count it receives and later gets from setItemCount is 10,
     * two rows for each of the five sections.
     */
    private ItemListAdapter adapter;

    /**
     * One row per speaker (4) and one column per flag (8), filled bit by bit in diagInfoReceiver;
     * row item - 1 is handed to the detail screen for a tapped speaker.
     */
    private byte[][] speakerInfo = new byte[4][8];
    /**
     * Replaced by the raw sound-module diagnostic array each time one arrives, so its length is
     * whatever the broadcast carried.
     */
    private byte[] soundModuleInfo = new byte[8];

    /**
     * Drives the one-second refreshDiagnostics loop; refreshDiagnostics clears it first so only
     * one pending run exists at a time.
     */
    private Handler handler = new Handler();


    /**
     * Adapter positions pair up: position / 2 is the section and position % 2 the row, where row 0
     * is the header and row 1 the container of that section's items.
     */
    private ItemListAdapter.ItemListener adapterListener = new ItemListAdapter.ItemListener() {

        @Override
        public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int itemPosition) {
            // Only headers toggle expansion; taps on items are handled by itemClickListener on the
            // item views themselves.
            if (getRow(itemPosition) != 0) {
                return;
            }
            updateSelection(holder);
        }

        @Override
        public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int itemPosition) {

        }

        @Override
        public void onItemBound(ItemListAdapter.ItemViewHolder holder, int itemPosition) {
            // For example, position 7 is section 3, row 1, the container for section 3's items.
            int row = getRow(itemPosition);
            int section = toSection(itemPosition);

            // Sets the row's height straight away with zero duration: a header is one item tall
            // and a container is tall enough for all its items when expanded, 0 otherwise.
            holder.animateHeight(getRowOffset(itemPosition), 0);
            holder.accessoryImage.setImageDrawable(null);

            // The header layout gets tag (section + 1) * 100, the same value
            // findItemLayout(section, 0) looks up, so updateItem can reach it.
            if (row == 0) { // header
                holder.headerTitle.setText(null);
                holder.labelTitle.setText(getSectionTitle(section));

                holder.contentView.setBackgroundColor(getResources().getColor(R.color.gray_inactive));
                // 51 of 255 leaves the gray background about 20 percent opaque.
                holder.contentView.getBackground().setAlpha(51);
                holder.contentView.setTag((section + 1) * 100);

                // Tagging the header arrow section + 1 is what lets updateSelection find it from
                // expandedSection alone.
                addArrowView(holder.contentView, (section + 1));
                addStatusLabel(holder.contentView, (section + 1) * 100);
            }
            else if (row == 1) { // items in section

                holder.labelTitle.setText(null);
                holder.headerView.setVisibility(View.GONE);

                // Each title gets its own stacked layout inside the container. With a 48 px item
                // height, item 0 sits at 0 px, item 1 at 48 px and item 2 at 96 px.
                ArrayList<String> titles = new ArrayList<>(getTitles(section));

                for (int item = 0; item < titles.size(); item++) {

                    ConstraintLayout itemLayout = new ConstraintLayout(getContext());
                    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, adapter.getListItemHeight());
                    layoutParams.topMargin = adapter.getListItemHeight() * item;
                    layoutParams.topToTop = holder.contentView.getTop();
                    itemLayout.setLayoutParams(layoutParams);
                    itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    // For item index 1 of section 2 (the second title) this is 300 + 20 = 320,
                    // matching findItemLayout(2, 2).
                    itemLayout.setTag((section + 1) * 100 + (item + 1) * 10);

                    TextView labelView = new TextView(getContext());
                    ConstraintLayout.LayoutParams textViewLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, adapter.getListItemHeight());
                    textViewLayoutParams.leftMargin = dpToPx(32);
                    labelView.setLayoutParams(textViewLayoutParams);
                    labelView.setGravity(Gravity.CENTER_VERTICAL);
                    labelView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
                    labelView.setTextColor(getResources().getColor(R.color.black));
                    labelView.setTag((section + 1) * 100 + (item + 1) * 10 + 3);
                    labelView.setText(titles.get(item));
                    itemLayout.addView(labelView);

                    // Item arrows start invisible (see addArrowView) and only updateItem reveals
                    // them, for Unknown, Error and Update.
                    addArrowView(itemLayout, (section + 1) * 100 + (item + 1) * 10 + 4);
                    addStatusLabel(itemLayout, (section + 1) * 100 + (item + 1) * 10);

                    holder.contentView.addView(itemLayout);
                    // Clicks are attached to the item layout, whose tag the click listener
                    // decodes.
                    itemLayout.setOnClickListener(itemClickListener);
                }
            }
        }

        @Override
        public void onItemMoved(int from, int to) {

        }

        @Override
        public boolean onEditModeChanged(boolean enabled, boolean shouldAnimate) {
            return false;
        }
    };


    /**
     * Opens the detail screen for one item, but only when its arrow is visible. updateItem shows
     * the arrow only for Unknown, Error and Update, so items in Wait, OK or Undefined do nothing
     * when tapped.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View arrowImageView = rootView.findViewWithTag((Integer)view.getTag() + 4);
            if (arrowImageView.getVisibility() == View.INVISIBLE) {
                return;
            }

            // Decodes the layout tag back into indices. For 420, section = 420 / 100 - 1 = 3 and
            // item = 420 % 100 / 10 = 2.
            int section = (int) view.getTag() / 100 - 1;
            int item = (int) view.getTag() % 100 / 10;

            ConstraintLayout layout = findItemLayout(section, item);
            ItemStatus status = resolveStatus(layout);
            // Speakers (section 4) pass their 8 flag bytes from speakerInfo row item - 1. All
            // other sections pass the status ordinal, so the order of ItemStatus constants is part
            // of what the detail screen receives.
            AppDelegate.switchFragment(section == 4 ? DiagnosticInfoFragment.newInstance(section, item, speakerInfo[item - 1], soundModuleInfo) : DiagnosticInfoFragment.newInstance(section, item, status.ordinal(), soundModuleInfo), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
        }
    };
   
    /**
     * Reacts to booster connection changes, and is also called directly with null context and
     * intent, so it must never read them. Sections 1 and 2 are filled here, and the sound-module
     * section is handed to carEcuReceiver when there is no connection.
     */
    private BroadcastReceiver boosterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            BoosterManager.ConnectionState state = BoosterManager.getConnectionState();

            // Only the paired and empty-booster states count as connected; any other state takes
            // the else branch below.
            if (state == BoosterManager.ConnectionState.boosterConnectionStatePaired || state == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {

                updateItem(1, 1, ItemStatus.itemStatusOK, true);
                updateItem(1, 2, ItemStatus.itemStatusWait,false);

                // From firmware 11.4 on, section 2 waits for the booster's diagnostic bytes
                // handled in diagInfoReceiver; below that no such data is expected, so the items
                // show Undefined.
                ItemStatus carErrorStatus = BoosterManager.getFirmwareVersion() >= 11.4f ? ItemStatus.itemStatusWait : ItemStatus.itemStatusUndefined;

                updateItem(2, 1, carErrorStatus, false);
                updateItem(2, 2, carErrorStatus, false);

                // After a manual refresh, the first connected pass sends this one packet and
                // returns, skipping the update checks and the start of the refresh loop for that
                // pass.
                if (bleRefreshPending) {
                    bleRefreshPending = false;
                    BoosterBleManager.sendBlePacket(toLittleEndianBytes(251, 1), BoosterBleManager.BleVersion.bleVersionSingle);
                    return;
                }

                if (PreferencesHelper.isNetworkAvailable()) {

                    // Two update checks are chained, booster firmware first and then car list. The
                    // second starts only after the first answers and the fragment is still
                    // attached. isAdded guards each callback because getResources would fail once
                    // the fragment is detached.
                    UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundBoosterUpdateUrlKey, new UpdateManager.VersionCallback() {
                        @Override
                        public void onVersionChecked(final String boosterFirmwareVersion) {

                            if (!isAdded()) {
                                return;
                            }

                            UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.carListUpdateUrlKey, new UpdateManager.VersionCallback() {
                                @Override
                                public void onVersionChecked(String carListVersion) {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // A null version means no update is available. Software is OK
                                    // only when both checks return null, and a single non-null
                                    // result gives Update.
                                    ItemStatus status = (boosterFirmwareVersion == null && carListVersion == null) ? ItemStatus.itemStatusOK : ItemStatus.itemStatusUpdate;
                                    updateItem(1, 2, status,true);
                                }
                            });
                        }
                    });


                } else {
                    updateItem(1, 2, ItemStatus.itemStatusUnknown,true);
                }

                // Starts or restarts the one-second diagnostic polling loop, only in the connected
                // state.
                refreshDiagnostics();

            } else {

                // Without a connection nothing in sections 1 and 2 can be checked, so the
                // connection item shows Error and the rest show Undefined.
                updateItem(1, 1, ItemStatus.itemStatusError,true);
                updateItem(1, 2, ItemStatus.itemStatusUndefined, true);

                updateItem(2, 1, ItemStatus.itemStatusUndefined,true);
                updateItem(2, 2, ItemStatus.itemStatusUndefined,true);

                // Runs the ECU logic by hand so the sound-module and speaker sections are reset as
                // well.
                carEcuReceiver.onReceive(null, null);
            }
        }
    };


    /**
     * Registered on the application context for the system Bluetooth state broadcast, and also
     * called directly with nulls. It sets section 0: item 2 from the adapter state and item 1 from
     * the app update check.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ItemStatus status = ItemStatus.itemStatusError;

            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                status = ItemStatus.itemStatusOK;

                // Once Bluetooth is back on, an open detail screen is closed with a back step.
                if (AppDelegate.getCurrentFragment() instanceof DiagnosticInfoFragment) {
                    AppDelegate.handleBack();
                }
            }
            updateItem(0, 2, status,true);

            // The update check is asynchronous, so item 1 shows Wait without animation until the
            // callback replaces it.
            if (PreferencesHelper.isNetworkAvailable()) {
                updateItem(0, 1, ItemStatus.itemStatusWait,false);
                UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.appUpdateUrlKey, new UpdateManager.VersionCallback() {
                    @Override
                    public void onVersionChecked(String version) {
                        if (!isAdded()) {
                            return;
                        }
                        // A non-null version means an app update exists. For example, "1.2" gives
                        // Update and null gives OK.
                        ItemStatus status = (version != null) ? ItemStatus.itemStatusUpdate : ItemStatus.itemStatusOK;
                        updateItem(0, 1, status,true);
                    }
                });
            } else {
                updateItem(0, 1, ItemStatus.itemStatusUnknown,true);
            }
        }
    };

    /**
     * Set by onRefreshClicked and cleared by the next connected pass of boosterStateReceiver,
     * which then sends the one-off BLE packet.
     */
    private boolean bleRefreshPending;

    /**
     * Sets the sound-module section (3) and the speaker section (4) according to which ECU is
     * current. It has three outcomes: no ECU found, the ECU that compares equal to maxhaustEcu,
     * and any other ECU. It is also called directly with null arguments.
     */
    private BroadcastReceiver carEcuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // No ECU found: the full three-item sound-module list is restored if an earlier pass
            // cut it, connection shows Error, and the other sound-module and speaker items show
            // Undefined.
            if (EcuSoundConfig.getCurrentEcu().equalsIgnoreCase(EcuSoundConfig.notFoundEcu)) {

                // A list shorter than 3 means the other-ECU branch cut it to one entry, which also
                // hid the speaker section through getRowOffset. Rebuilding it and resetting the
                // item count re-lays out both sections.
                if (soundModuleTitles.size() < 3) {
                    soundModuleTitles = new ArrayList<>();
                    soundModuleTitles.add(getResources().getString(R.string.diagnosticInfo_connection));
                    soundModuleTitles.add(getResources().getString(R.string.software));
                    soundModuleTitles.add(getResources().getString(R.string.diagnosticInfo_cooling));
                    adapter.setItemCount(10);
                }

                // The list is written both through updateItem and directly. updateItem's write
                // runs on the UI thread, while this direct write takes effect at once on the
                // calling thread.
                updateItem(3, 1, ItemStatus.itemStatusError, true);
                soundModuleStatuses.set(0, ItemStatus.itemStatusError);

                updateItem(3, 2, ItemStatus.itemStatusUndefined, true);
                soundModuleStatuses.set(1, ItemStatus.itemStatusUndefined);

                updateItem(3, 3, ItemStatus.itemStatusUndefined, true);
                soundModuleStatuses.set(2, ItemStatus.itemStatusUndefined);

                for (int i = 0; i < 4; i++) {
                    speakerStatuses.set(i,ItemStatus.itemStatusUndefined);
                    updateItem(4, (i + 1), ItemStatus.itemStatusUndefined, true);
                }

                return;
            }
            // Any found ECU counts as connected for item 1.
            updateItem(3,1, ItemStatus.itemStatusOK,true);

            if (EcuSoundConfig.getCurrentEcu().equalsIgnoreCase(EcuSoundConfig.maxhaustEcu)) {

                updateItem(3, 2, ItemStatus.itemStatusWait, false);

                // After a manual refresh, the first pass through this branch sends a write packet
                // and returns before the cooling, speaker and update steps; the next ECU broadcast
                // carries on from here.
                if (flashPending) {
                    flashPending = false;
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypFlash, BoosterManager.Opcode.sendOpcodeWrite, toLittleEndianBytes(255, 1));
                    return;
                }

                // As in boosterStateReceiver, firmware at or above 11.4 waits for the diagnostic
                // answer and older firmware shows Undefined.
                ItemStatus statusWait = BoosterManager.getFirmwareVersion() >= 11.4f ? ItemStatus.itemStatusWait : ItemStatus.itemStatusUndefined ;

                updateItem(3,3,statusWait,false);

                for (int i = 0; i < 4; i++) {
                    speakerStatuses.set(i, statusWait);
                    updateItem(4, i + 1, statusWait, true);
                }

                // Requests the sound-module diagnostic data; the answer arrives through
                // diagInfoReceiver under the "diagInfoSoundModule" extra.
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypDiagInfo,
                        BoosterManager.Opcode.sendOpcodeRead,
                        toLittleEndianBytes(2,1));

                if (PreferencesHelper.isNetworkAvailable()) {
                    UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundModuleUpdateUrlKey, new UpdateManager.VersionCallback() {
                        @Override
                        public void onVersionChecked(String boosterModuleVersion) {
                            if (!isAdded()) {
                                return;
                            }
                            ItemStatus status = (boosterModuleVersion != null) ? ItemStatus.itemStatusUpdate : ItemStatus.itemStatusOK;
                            updateItem(3, 2, status,true);
                        }
                    });
                } else {
                    updateItem(3, 2, ItemStatus.itemStatusUnknown,true);
                }

            } else {
                updateItem(3,2, ItemStatus.itemStatusOK,true);
                updateItem(3,3, ItemStatus.itemStatusOK,true);

                // With any other ECU, section 3 shows only its connection row. Since getRowOffset
                // hides section 4 whenever this list has fewer than 3 entries, the speaker section
                // collapses to zero height.
                soundModuleTitles = new ArrayList<>();
                soundModuleTitles.add(getResources().getString(R.string.diagnosticInfo_connection));
                adapter.setItemCount(10);
            }
        }
    };

    /**
     * Set by onRefreshClicked and cleared by the next carEcuReceiver pass that reaches the
     * maxhaustEcu branch, which sends the flash write packet instead of its usual steps.
     */
    private boolean flashPending;

    /**
     * Handles diagnostic answers. An intent carrying "diagInfoSoundModule" sets speaker and
     * cooling statuses; any other intent is read as "diagInfoSoundBooster" data for section 2.
     * Because it reads the intent, unlike the other receivers it is never called with null.
     */
    private BroadcastReceiver diagInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            byte[] diagInfo = intent.getByteArrayExtra("diagInfoSoundModule");

            if (diagInfo != null) {
                ProgressHelper.logInfo("diagInfoSoundModule " + toHexString(diagInfo));
                soundModuleInfo = intent.getByteArrayExtra("diagInfoSoundModule");

                // Byte 1 is compared with the configured software version, and any mismatch raises
                // the error dialog with code 2001.
                if (diagInfo[1] != EcuSoundConfig.getSoftwareVersion()) {
                    AppDelegate.showErrorDialog(2001);
                }

                // Flag 0 of each speaker. Byte 2 carries speakers 0 and 1 in its high and low
                // nibbles, and byte 3 carries speakers 2 and 3 the same way; within a nibble, flag
                // 0 is bit 1. For example, byte 2 = 0x21 gives speaker 0 flag 0 = 1 and speaker 1
                // flag 1 = 1.
                speakerInfo[0][0] = (byte)((diagInfo[2] & 0x20) >> 5);
                speakerInfo[1][0] = (byte)((diagInfo[2] & 0x02) >> 1);
                speakerInfo[2][0] = (byte)((diagInfo[3] & 0x20) >> 5);
                speakerInfo[3][0] = (byte)((diagInfo[3] & 0x02) >> 1);

                // Flag 1 is bit 0 of each speaker's nibble in bytes 2 and 3.
                speakerInfo[0][1] = (byte)((diagInfo[2] & 0x10) >> 4);
                speakerInfo[1][1] = (byte)((diagInfo[2] & 0x01));
                speakerInfo[2][1] = (byte)((diagInfo[3] & 0x10) >> 4);
                speakerInfo[3][1] = (byte)((diagInfo[3] & 0x01));

                // Flag 2 is bit 2 of each speaker's nibble in bytes 2 and 3.
                speakerInfo[0][2] = (byte)((diagInfo[2] & 0x40) >> 6);
                speakerInfo[1][2] = (byte)((diagInfo[2] & 0x04) >> 2);
                speakerInfo[2][2] = (byte)((diagInfo[3] & 0x40) >> 6);
                speakerInfo[3][2] = (byte)((diagInfo[3] & 0x04) >> 2);

                // Flag 3 is bit 3 of each speaker's nibble, the top bit of bytes 2 and 3.
                speakerInfo[0][3] = (byte)((diagInfo[2] & 0x80) >> 7);
                speakerInfo[1][3] = (byte)((diagInfo[2] & 0x08) >> 3);
                speakerInfo[2][3] = (byte)((diagInfo[3] & 0x80) >> 7);
                speakerInfo[3][3] = (byte)((diagInfo[3] & 0x08) >> 3);

                // From here on each byte gives one bit per speaker: speaker 0 is bit 3 and speaker
                // 3 is bit 0 of a nibble. Flag 4 is the low nibble of byte 4, so 0x09 gives
                // speakers 0 and 3 flag 4 = 1.
                speakerInfo[0][4] = (byte)((diagInfo[4] & 0x08) >> 3);
                speakerInfo[1][4] = (byte)((diagInfo[4] & 0x04) >> 2);
                speakerInfo[2][4] = (byte)((diagInfo[4] & 0x02) >> 1);
                speakerInfo[3][4] = (byte)((diagInfo[4] & 0x01));

                // Flag 5 is the high nibble of byte 4, where speaker 0 is 0x80 and speaker 3 is
                // 0x10.
                speakerInfo[0][5] = (byte)((diagInfo[4] & 0x80) >> 7);
                speakerInfo[1][5] = (byte)((diagInfo[4] & 0x40) >> 6);
                speakerInfo[2][5] = (byte)((diagInfo[4] & 0x20) >> 5);
                speakerInfo[3][5] = (byte)((diagInfo[4] & 0x10) >> 4);

                // Flag 6 is the low nibble of byte 6.
                speakerInfo[0][6] = (byte)((diagInfo[6] & 0x08) >> 3);
                speakerInfo[1][6] = (byte)((diagInfo[6] & 0x04) >> 2);
                speakerInfo[2][6] = (byte)((diagInfo[6] & 0x02) >> 1);
                speakerInfo[3][6] = (byte)((diagInfo[6] & 0x01));

                // Bit 4 of byte 6 is a single cooling flag shared by the whole module rather than
                // one per speaker.
                byte coolingError = (byte)((diagInfo[6] & 0x10) >> 4);

                // Flag 7 is the low nibble of byte 7; byte 5 is not read.
                speakerInfo[0][7] = (byte)((diagInfo[7] & 0x08) >> 3);
                speakerInfo[1][7] = (byte)((diagInfo[7] & 0x04) >> 2);
                speakerInfo[2][7] = (byte)((diagInfo[7] & 0x02) >> 1);
                speakerInfo[3][7] = (byte)((diagInfo[7] & 0x01));

                // The column order of this log header matches flag indices 0 to 7 in each
                // speakerInfo row.
                ProgressHelper.logInfo("speakerNr info: \tCo \tCA \t12 \tEA \tDC \tOC \tTS \tTW");

                for (int i = 0; i < 4; i++) {
                    ProgressHelper.logInfo("speaker " + i + " info: \t" + speakerInfo[i][0] + "\t" + speakerInfo[i][1] + "\t" + speakerInfo[i][2] + "\t" + speakerInfo[i][3] + "\t" + speakerInfo[i][4] + "\t" + speakerInfo[i][5] + "\t" + speakerInfo[i][6] + "\t" + speakerInfo[i][7]);
                }

                // A set first flag marks a speaker as Undefined, a fault flag as Error. Otherwise it is OK.
                for (int i = 0; i < 4; i++) {
                    ItemStatus status = ItemStatus.itemStatusOK;
                    if (speakerInfo[i][0] != 0) {
                        status = ItemStatus.itemStatusUndefined;
                    } else {
                        if (speakerInfo[i][1] != 0 || speakerInfo[i][2] != 0 || speakerInfo[i][3] != 0 || speakerInfo[i][4] != 0) {
                            status = ItemStatus.itemStatusError;
                            ProgressHelper.logInfo("Speaker Error");
                        }
                    }

                    speakerStatuses.set(i, status);
                    updateItem(4, i + 1, status, true);
                }


                // Cooling can only turn to Error when the hardware version is above 1. It is Error
                // if the cooling bit or any speaker's flag 5, 6 or 7 is set; the first hit ends
                // the loop.
                ItemStatus status = ItemStatus.itemStatusOK;
                if (EcuSoundConfig.getHardwareVersion() > 1) {
                    for (int i = 0; i < 4; i++) {
                        if (coolingError != 0 || speakerInfo[i][5] != 0 || speakerInfo[i][7] != 0 || speakerInfo[i][6] != 0) {
                            status = ItemStatus.itemStatusError;
                            ProgressHelper.logInfo("Cooling Error");
                            break;
                        }
                    }
                }
                updateItem(3, 3, status, true);

            } else {
                // Booster diagnostics: bytes 1 and 2 set section 2 items 1 and 2.
                diagInfo = intent.getByteArrayExtra("diagInfoSoundBooster");
                ProgressHelper.logInfo("diagInfoSoundBooster " + toHexString(diagInfo));

                if (diagInfo.length != 0) {

                    // For each of bytes 1 and 2, 1 gives OK, 0 gives Error and any other value
                    // gives Unknown. For example, bytes {x, 1, 5} give item 1 OK and item 2
                    // Unknown.
                    for (int i = 1; i < 3; i++) {
                        ItemStatus status = ItemStatus.itemStatusUnknown;
                        if (diagInfo[i] == 1) {
                            status = ItemStatus.itemStatusOK;
                        } else if (diagInfo[i] == 0) {
                            status = ItemStatus.itemStatusError;
                        }
                        updateItem(2, i, status,true);
                    }
                }
            }

        }
    };


    /**
     * Gives the status to show for a layout: an item's own stored status, or a header's summary of
     * its whole section. Priority runs Wait, Error, Update, Unknown, Undefined, then OK. For
     * example, [OK, Error] gives Error and [Update, Wait] gives Wait. A null layout gives Unknown.
     */
    private ItemStatus resolveStatus(ConstraintLayout layout) {
        if (layout == null) {
            return ItemStatus.itemStatusUnknown;
        }

        int sectionNr = (int)layout.getTag() / 100 - 1;
        int itemNr = (int)layout.getTag() % 100 / 10;

        // A nonzero item number from the tag means an item layout; 0 means the section header.
        if (itemNr != 0) {
            return getStatuses(sectionNr).get(itemNr - 1);
        } else {
            if (getStatuses(sectionNr).contains(ItemStatus.itemStatusWait)) {
                return ItemStatus.itemStatusWait;
            } else if (getStatuses(sectionNr).contains(ItemStatus.itemStatusError)) {
                return ItemStatus.itemStatusError;
            } else if (getStatuses(sectionNr).contains(ItemStatus.itemStatusUpdate)) {
                return ItemStatus.itemStatusUpdate;
            } else if (getStatuses(sectionNr).contains(ItemStatus.itemStatusUnknown)) {
                return ItemStatus.itemStatusUnknown;
            } else if (getStatuses(sectionNr).contains(ItemStatus.itemStatusUndefined)) {
                // For speakers, one OK beats Undefined: [Undefined, OK, Undefined, Undefined]
                // resolves to OK. In other sections any Undefined, with no status ranked above it,
                // makes the header Undefined.
                if (sectionNr == 4) { // if one or more speakers are ok => all is ok
                    if (getStatuses(sectionNr).contains(ItemStatus.itemStatusOK)) {
                        return ItemStatus.itemStatusOK;
                    }
                }
                return ItemStatus.itemStatusUndefined;
            }
            return  ItemStatus.itemStatusOK;
        }
    }

    /**
     * Maps a status to its upper-cased display string; any status without its own case falls
     * through to the error text.
     */
    private String getStatusText(ItemStatus status) {
        if (status == ItemStatus.itemStatusWait) {
            return getResources().getString(R.string.status_wait).toUpperCase();
        } else if (status == ItemStatus.itemStatusUndefined) {
            return getResources().getString(R.string.status_undefined).toUpperCase();
        } else if (status == ItemStatus.itemStatusOK) {
            return getResources().getString(R.string.status_ok).toUpperCase();
        } else if (status == ItemStatus.itemStatusUnknown) {
            return getResources().getString(R.string.status_unknown).toUpperCase();
        } else if (status == ItemStatus.itemStatusUpdate) {
            return getResources().getString(R.string.status_udpate).toUpperCase();
        }
        return getResources().getString(R.string.status_error).toUpperCase();
    }

    /**
     * Central status setter, run on the UI thread. Called from a background thread it is queued;
     * already on the UI thread it runs at once, which is how the nested header updates inside it
     * complete before it returns. For item > 0 it also recomputes the header.
     */
    private void updateItem(final int section, final int item, final ItemStatus status, final boolean animate) {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Item 0 means the section header.
                final ConstraintLayout layout = findItemLayout(section, item);

                // When the view is off screen, the status is only stored, and the adapter is asked
                // to rebind the row (the section's container at position section * 2 + 1, or for
                // item 0 the header) and the header (position section * 2).
                if (layout == null) { // item view is not on screen
                    adapter.notifyItemChanged(section * 2 + (item > 0 ? 1 : 0));
                    if (item > 0) { // refresh header when item was updated
                        getStatuses(section).set(item - 1,status);

                        ConstraintLayout headerLayout = findItemLayout(section, 0);
                        if (headerLayout != null) {
                            updateItem(section, 0, resolveStatus(headerLayout), true);
                        } else {
                            adapter.notifyItemChanged(section * 2);
                        }
                    }
                    return;
                }

                // The tag is decoded again from the found layout; it matches section and item
                // because findItemLayout built it from them.
                final int itemNr = (int)layout.getTag() % 100 / 10;
                final int sectionNr = (int) layout.getTag() / 100 - 1;

                // Saving the item status before resolveStatus runs on the header is what lets the
                // header see the new value.
                if (itemNr > 0) {
                    getStatuses(sectionNr).set(itemNr - 1, status);

                    ConstraintLayout headerLayout = findItemLayout(sectionNr, 0);
                    if (headerLayout != null) {
                        updateItem(sectionNr, 0, resolveStatus(headerLayout), true);
                    } else {
                        adapter.notifyItemChanged(section * 2);
                    }
                }

                int bgColor;
                String statusString;
                boolean arrowHidden;

                // Wait, OK and Undefined hide the arrow. Unknown, Error and Update show it, which
                // makes the item clickable.
                switch (status) {
                    case itemStatusWait: {
                        bgColor = getResources().getColor(R.color.gray_inactive);
                        statusString = getStatusText(ItemStatus.itemStatusWait);
                        arrowHidden = true;
                        break;
                    }
                    case itemStatusOK : {
                        bgColor = getResources().getColor(R.color.dark_green);
                        statusString = getStatusText(ItemStatus.itemStatusOK);
                        arrowHidden = true;
                        break;
                    }
                    case itemStatusUndefined : {
                        bgColor = getResources().getColor(R.color.gray_inactive);
                        statusString = getStatusText(ItemStatus.itemStatusUndefined);
                        arrowHidden = true;
                        break;
                    }
                    case itemStatusUnknown : {
                        bgColor = getResources().getColor(R.color.orange);
                        statusString = getStatusText(ItemStatus.itemStatusUnknown);
                        arrowHidden = false;
                        break;
                    }
                    case itemStatusError: {
                        bgColor = getResources().getColor(R.color.red);
                        statusString = getStatusText(ItemStatus.itemStatusError);
                        arrowHidden = false;
                        break;
                    }
                    case itemStatusUpdate : {
                        bgColor = getResources().getColor(R.color.orange);
                        statusString = getStatusText(ItemStatus.itemStatusUpdate);
                        arrowHidden = false;
                        break;
                    }
                    default: {
                        bgColor = getResources().getColor(R.color.red);
                        statusString = getStatusText(ItemStatus.itemStatusError);
                        ProgressHelper.logInfo("error with status " + status);
                        arrowHidden = false;
                        break;
                    }
                }

                // Line and label are looked up under the layout by tag + 1 and tag + 2, both
                // created by addStatusLabel. If the line is missing, the views are not built yet
                // and nothing is restyled.
                final View line = layout.findViewWithTag((int)layout.getTag() + 1);
                if (line == null) {
                    return;
                }

                line.setBackgroundColor(bgColor);
                final TextView statusLabel = (TextView)layout.findViewWithTag((int)layout.getTag() + 2);

                // If the text already matches, the method returns before the pill color and arrow
                // visibility are reapplied; only the line color is refreshed.
                if (statusLabel.getText().equals(statusString)) {
                    return;
                }

                // The pulse grows the label to 110 percent over 300 ms and then back over 100 ms,
                // and only starts when no animation is still attached.
                if (animate) {
                    statusLabel.clearAnimation();
                    if (statusLabel.getAnimation() == null) {
                        AnimationHelper.scaleView(statusLabel, 1, 1.1f, 300, 0.5f, 0.5f, new Runnable() {
                            @Override
                            public void run() {
                                AnimationHelper.scaleView(statusLabel, 1.1f, 1, 100, 0.5f, 0.5f, null);
                            }
                        });
                    }
                }

                statusLabel.setText(statusString);
                ((GradientDrawable)statusLabel.getBackground()).setColor(bgColor);

                // Arrow visibility also decides whether itemClickListener will open the detail
                // screen.
                ImageView arrowImageView = (ImageView)layout.findViewWithTag((int)layout.getTag() + 4);
                if (arrowImageView != null) {
                    arrowImageView.setVisibility(arrowHidden ? View.INVISIBLE : View.VISIBLE);
                }

            }

        });
    }

    /**
     * Adds the colored indicator line and the status pill to a header or item layout. The pill
     * first reads Wait and, once laid out, is set from the stored status without animation, so a
     * rebound row shows what was recorded while it was off screen.
     */
    private void addStatusLabel(final ConstraintLayout layout, int tag) {
        final int sectionNr = (int) layout.getTag() / 100 - 1;
        final int itemNr = (int)layout.getTag() % 100 / 10;

        // The line is 6 dp wide flush left on headers, and 3 dp wide with a 3 dp left margin on
        // items.
        int lineWidth = dpToPx(itemNr == 0 ? 6 : 3);
        int lineHeight = adapter.getListItemHeight();
        ConstraintLayout indicatorLine = new ConstraintLayout(getContext());

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(lineWidth, lineHeight);
        layoutParams.leftMargin = dpToPx(itemNr == 0 ? 0 : 3);
        layoutParams.leftToLeft = layout.getLeft();
        indicatorLine.setLayoutParams(layoutParams);
        indicatorLine.setBackgroundColor(getResources().getColor(R.color.gray_inactive));
        indicatorLine.setTag(tag + 1);
        layout.addView(indicatorLine);

        final TextView statusLabel = new TextView(getContext());
        ConstraintLayout.LayoutParams textViewParams = new ConstraintLayout.LayoutParams(dpToPx(90), dpToPx(16));
        textViewParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        // The pill is 90 by 16 dp, placed 15 percent of the screen width in from the right and
        // centered vertically.
        textViewParams.rightMargin = (int)(AppDelegate.getScreenWidth() * 0.15f);
        textViewParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        textViewParams.bottomToBottom= ConstraintLayout.LayoutParams.PARENT_ID;
        statusLabel.setLayoutParams(textViewParams);
        statusLabel.setTextColor(getResources().getColor(R.color.white));
        statusLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        statusLabel.setTypeface(Typeface.DEFAULT_BOLD);

        // Auto-size fits the status text between 3 and 15 within the 16 dp label height.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(statusLabel, dpToPx(3), dpToPx(15), 1, TypedValue.COMPLEX_UNIT_DIP);
        statusLabel.setTextSize(dpToPx(3));
        statusLabel.setText(getStatusText(ItemStatus.itemStatusWait));
        statusLabel.setTag(tag + 2);
        layout.addView(statusLabel);

        GradientDrawable statusDrawable = new GradientDrawable();
        statusDrawable.setColor(getResources().getColor(R.color.gray_inactive));
        // A radius of half the height rounds both ends of the pill fully (16 dp tall gives an 8 dp
        // radius).
        statusDrawable.setCornerRadius(textViewParams.height / 2);
        statusLabel.setBackground(statusDrawable);

        // Deferred with post so the status is applied after the label is attached under rootView
        // and findItemLayout can find it.
        statusLabel.post(new Runnable() {
            @Override
            public void run() {
                updateItem(sectionNr, itemNr, resolveStatus(layout), false);
            }
        });
    }

    /**
     * Replaces the toolbar's edit button with an image that runs onRefreshClicked. The image
     * starts invisible and disabled and is enabled only when its 3-second fade-in ends.
     */
    private void setupToolbar(Toolbar toolbar) {
        Button button = rootView.findViewById(R.id.toolbar_edit_button);
        final ImageView imageView = new ImageView(getContext());
        ViewGroup.LayoutParams params = button.getLayoutParams();
        // The image is as wide as the toolbar is tall and half that height, drawn against its end
        // edge.
        params.height = (int)getResources().getDimension(R.dimen.toolbar_height) / 2;
        params.width =  (int)getResources().getDimension(R.dimen.toolbar_height);
        imageView.setLayoutParams(params);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.softwares_check_update));
        imageView.setColorFilter(getResources().getColor(R.color.appColor));
        imageView.setScaleType(ImageView.ScaleType.FIT_END);

        toolbar.addView(imageView);
        button.setVisibility(View.GONE);
        imageView.setClickable(false);
        imageView.setEnabled(false);
        imageView.setAlpha(0);
        AnimationHelper.animateFloatProperty(imageView, "alpha", 0.0f, 1.0f, 3000, new Runnable() {
            @Override
            public void run() {
                imageView.setClickable(true);
                imageView.setEnabled(true);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshClicked(v);
            }
        });

    }

    /**
     * Two adapter rows per section, so positions 6 and 7 are both section 3.
     */
    private int toSection(int position) {
        return position / 2;
    }

    /**
     * 0 is the header row and 1 the container row.
     */
    private int getRow(int position) {
        return (position % 2);
    }

    /**
     * Pixel height for a row. A header is one item tall. A container is its title count times the
     * item height when its section is expanded, else 0. For example, expanded speakers with 4
     * titles give 4 × item height.
     */
    private int getRowOffset(int position) {
        int section = toSection(position);

        // With fewer than three sound-module titles, both speaker rows (positions 8 and 9) are
        // hidden at height 0.
        if (section == 4 && soundModuleTitles.size() < 3) {
            return 0;
        }

        if (getRow(position) == 1) {
            return section == expandedSection ? getTitles(section).size() * adapter.getListItemHeight() : 0;
        }
        return adapter.getListItemHeight();
    }

    /**
     * Toggles a section on a header tap. It rotates the old header arrow back, collapses the old
     * container over 300 ms, and then rotates and expands the new one. Tapping the open section
     * only collapses it.
     */
    private void updateSelection(ItemListAdapter.ItemViewHolder holder) {

        // rotate imageView from last selected cell
        ImageView imageView = rootView.findViewWithTag(expandedSection + 1);
        if (imageView != null) {
            AnimationHelper.rotateViewLinear(imageView, 90, 0, 300, null);
        }

        // The previous value is kept because expandedSection is overwritten on the next line but
        // the old container still has to collapse.
        int lastSelectedSection = expandedSection;
        int selectedSection = toSection(holder.getPosition());

        expandedSection = selectedSection == expandedSection ? -1 : selectedSection;

        // An off-screen container cannot animate, so it is rebound instead and getRowOffset gives
        // it zero height.
        if (lastSelectedSection > -1) {
            ItemListAdapter.ItemViewHolder expandCell = adapter.getItemHolder(lastSelectedSection * 2 + 1);
            if (expandCell != null) {
                expandCell.animateHeight(0,300);
            } else {
                adapter.notifyItemChanged(lastSelectedSection * 2 + 1);
            }
        }

        // Header arrows are tagged section + 1, so this finds the arrow of the section just
        // expanded.
        imageView = rootView.findViewWithTag(expandedSection + 1);

        if (expandedSection > -1 && imageView != null) {
            AnimationHelper.rotateViewLinear(imageView, 0, 90, 300, null);

            // The container is the row right after the tapped header, and its target height comes
            // from getRowOffset now that expandedSection is updated.
            ItemListAdapter.ItemViewHolder expandCell = adapter.getItemHolder(holder.getPosition() + 1);
            if (expandCell != null) {
                expandCell.animateHeight(getRowOffset(holder.getPosition() + 1),300);
            }
        }
    }

    /**
     * Registers or removes all four receivers. Three are local broadcasts and the Bluetooth one
     * goes through the application context, so each must be removed from the same place it was
     * added.
     */
    private void registerReceivers(boolean register) {
        if (register) {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(boosterStateReceiver, new IntentFilter("boosterConnectionStateChanged"));
            AppDelegate.getAppContext().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(carEcuReceiver, new IntentFilter("carECUChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(diagInfoReceiver, new IntentFilter("diagInfoReceived"));
        } else {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(boosterStateReceiver);
            AppDelegate.getAppContext().unregisterReceiver(bluetoothReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(carEcuReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(diagInfoReceiver);
        }
    }

    /**
     * Polling loop that requests diagnostic data about once a second while connected and while
     * this screen or its detail screen is in front.
     */
    private void refreshDiagnostics() {
        // Removing every pending callback before rescheduling keeps a single chain running however
        // often this is called.
        handler.removeCallbacksAndMessages(null);

        BoosterManager.ConnectionState status = BoosterManager.getConnectionState();
        // When disconnected or when another fragment is current, the loop stops here without
        // rescheduling; a later connected boosterStateReceiver pass starts it again.
        if ((status != BoosterManager.ConnectionState.boosterConnectionStatePaired && status != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) || (!(AppDelegate.getCurrentFragment() instanceof DiagnosticFragment) && !(AppDelegate.getCurrentFragment() instanceof DiagnosticInfoFragment))) {
            return;
        }

        // The next run is queued before the Wait check below, so polling keeps going even on a
        // tick when no request is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDiagnostics();
            }
        }, 1000);


        // While the speaker header shows Wait, a request is already outstanding. If the header is
        // off screen, findItemLayout returns null and resolveStatus gives Unknown, so the request
        // is sent.
        if (resolveStatus(findItemLayout(4, 0)) == ItemStatus.itemStatusWait) { // do not request while speaker infos are being updated
            return;
        }
        byte[] data = toLittleEndianBytes(1,1);
        BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypDiagInfo, BoosterManager.Opcode.sendOpcodeRead, data);
    }

    /**
     * For example, section 4 item 0 is tag 500 and item 3 is tag 530. The lookup returns null
     * whenever that row is not attached under rootView.
     */
    private ConstraintLayout findItemLayout(int section, int itemNr) {
        return rootView.findViewWithTag((section + 1) * 100 + (itemNr * 10));
    }

    /**
     * Adds a right-aligned arrow, 30 percent of the item height square, with a 16 dp right margin.
     */
    private void addArrowView(ConstraintLayout parentLayout, int tag) {
        ImageView imageView = new ImageView(getContext());
        int arrowViewSize = (int)(adapter.getListItemHeight() * 0.3f);
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(arrowViewSize, arrowViewSize);
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.rightMargin = dpToPx(16);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.arrow_next));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setTag(tag);
        imageView.setColorFilter(getResources().getColor(R.color.gray_inactive));
        parentLayout.addView(imageView);

        int section = ((int) parentLayout.getTag() / 100) - 1;
        int item = (int) parentLayout.getTag() % 100 / 10;

        // A rebound header of the expanded section gets its arrow turned 90 degrees at once,
        // matching what updateSelection animated.
        if (item == 0 && section == expandedSection) {
            AnimationHelper.rotateViewLinear(imageView, 0,90,0,null);
        }

        // Item arrows stay hidden until updateItem sets a status that shows them.
        if (item != 0) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Manual refresh: arms the one-off BLE and flash packets, resets every status to Wait and
     * re-runs the Bluetooth and booster checks after 500 ms. The button is disabled for its
     * 3-second fade-in so it cannot fire again during that time.
     */
    private void onRefreshClicked(final View view) {
        bleRefreshPending = true;
        flashPending = true;
        view.setClickable(false);
        view.setEnabled(false);
        view.setAlpha(0);
        // New lists replace the old ones, so updates from earlier checks that come in later are
        // stored in the fresh lists.
        initLists();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothReceiver.onReceive(null, null);
                boosterStateReceiver.onReceive(null, null);
            }
        }, 500);

        AnimationHelper.animateFloatProperty(view, "alpha", 0.0f, 1.0f, 3000, new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
                view.setEnabled(true);
            }
        });
    }

    /**
     * Rebuilds all five title and status lists with every status at Wait. Section 3 always gets
     * three titles here; carEcuReceiver may cut it to one later.
     */
    private void initLists() {
        appTitles = new ArrayList<>();
        appTitles.add(getResources().getString(R.string.diagnosticInfo_version));
        appTitles.add(getResources().getString(R.string.diagnosticInfo_bluetooth));

        appStatuses = new ArrayList<>();
        for (int i = 0; i < appTitles.size(); i++) {
            appStatuses.add(ItemStatus.itemStatusWait);
        }

        boosterTitles = new ArrayList<>();
        boosterTitles.add(getResources().getString(R.string.diagnosticInfo_connection));
        boosterTitles.add(getResources().getString(R.string.software));

        boosterStatuses = new ArrayList<>();
        for (int i = 0; i < boosterTitles.size(); i++) {
            boosterStatuses.add(ItemStatus.itemStatusWait);
        }

        rpmTitles = new ArrayList<>();
        rpmTitles.add(getResources().getString(R.string.diagnosticInfo_connection));
        rpmTitles.add(getResources().getString(R.string.diagnosticInfo_RPM));

        rpmStatuses = new ArrayList<>();
        for (int i = 0; i < rpmTitles.size(); i++) {
            rpmStatuses.add(ItemStatus.itemStatusWait);
        }

        soundModuleTitles = new ArrayList<>();
        soundModuleTitles.add(getResources().getString(R.string.diagnosticInfo_connection));
        soundModuleTitles.add(getResources().getString(R.string.software));
        soundModuleTitles.add(getResources().getString(R.string.diagnosticInfo_cooling));

        soundModuleStatuses = new ArrayList<>();
        for (int i = 0; i < soundModuleTitles.size(); i++) {
            soundModuleStatuses.add(ItemStatus.itemStatusWait);
        }

        // The four titles are the speaker string plus " 1" to " 4".
        String speakerTxt = getString(R.string.speaker);
        speakerTitles = new ArrayList<>();
        speakerStatuses = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            speakerTitles.add(speakerTxt + " " + (i + 1));
            speakerStatuses.add(ItemStatus.itemStatusWait);
        }
    }

    /**
     * Header text for sections 0 to 4; any other index gives an empty title.
     */
    private String getSectionTitle(int section) {
        String title = "";
        if (section == 0) {
            title = getResources().getString(R.string.diagnosticInfo_title_app);
        } else if (section == 1) {
            title = getResources().getString(R.string.diagnosticInfo_title_soundBooster);
        } else if (section == 2) {
            title = getResources().getString(R.string.diagnosticInfo_title_canbus);
        } else if (section == 3) {
            title = getResources().getString(R.string.diagnosticInfo_title_soundModule);
        } else if (section == 4) {
            title = getResources().getString(R.string.diagnosticInfo_title_speakers);
        }
        return title.toUpperCase();
    }

    /**
     * An index outside 0 to 4 is logged and falls back to section 2's list instead of returning
     * null.
     */
    private ArrayList<String> getTitles(int section) {
        if (section == 0) {
            return appTitles;
        } else if (section == 1) {
            return boosterTitles;
        } else if (section == 2) {
            return rpmTitles;
        } else if (section == 3) {
            return soundModuleTitles;
        } else if (section == 4) {
            return speakerTitles;
        }
        ProgressHelper.logInfo("ERROR titlesArrayForSection " + section);
        return rpmTitles;
    }

    /**
     * Same mapping and same section 2 fallback as getTitles, applied to the status lists.
     */
    private ArrayList<ItemStatus> getStatuses(int section) {
        if (section == 0) {
            return appStatuses;
        } else if (section == 1) {
            return boosterStatuses;
        } else if (section == 2) {
            return rpmStatuses;
        } else if (section == 3) {
            return soundModuleStatuses;
        } else if (section == 4) {
            return speakerStatuses;
        }
        ProgressHelper.logInfo("ERROR statusArrayForSection " + section);
        return rpmStatuses;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only builds the view and toolbar; the adapter is created in onResume, once rootView
        // exists.
        rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        Toolbar toolbar = AppDelegate.setupToolbar(rootView, getResources().getString(R.string.my_car_label_Diagnose), true);

        if (toolbar != null) {
            setupToolbar(toolbar);
        }
        return rootView;
    }

    /**
     * Receivers and lists are set up before any view exists. The delayed first pass then runs the
     * Bluetooth, booster and ECU checks directly, with null arguments, 500 ms later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers(true);
        initLists();
        expandedSection = -1;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothReceiver.onReceive(null, null);
                boosterStateReceiver.onReceive(null, null);
                carEcuReceiver.onReceive(null, null);
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created only once, so later resumes keep the same adapter and its rows.
        if (adapter == null) {
            adapter = new ItemListAdapter(rootView, 10, 14, adapterListener);
        }
    }

    /**
     * Mirrors onCreate: the receivers stay registered for the fragment's whole life, not just
     * while it is visible.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        registerReceivers(false);
    }

    /**
     * The constants' order fixes their ordinals (Wait 0, Undefined 1, Unknown 2, OK 3, Error 4,
     * Update 5), which itemClickListener passes to DiagnosticInfoFragment, so reordering changes
     * what it receives.
     */
    private enum ItemStatus {
        itemStatusWait,
        itemStatusUndefined,
        itemStatusUnknown,
        itemStatusOK,
        itemStatusError,
        itemStatusUpdate
    }
}
