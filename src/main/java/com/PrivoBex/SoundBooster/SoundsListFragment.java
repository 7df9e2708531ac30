/*
 * Shows the sounds installed on the sound module as a list whose rows select, remove or, in edit
 * mode, install sounds. Installed rows come from EcuSoundConfig. In edit mode the fragment fetches
 * the server's sound list, keeps the names not yet installed in installableSounds, and appends
 * them after the installed rows. onEditModeChanged, fetchNewSounds and the sounds-updated
 * broadcast share installableSounds and the noInternet flag, which together decide whether
 * entering edit mode fetches first or shows the list at once. Selecting or removing a sound sends
 * a packet through BoosterManager, while installing downloads the sound file and starts an update
 * through UpdateManager.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SoundsListFragment extends Fragment {

    /**
     * Static, so it outlives this fragment instance: once set, later resumes skip the new-sound
     * check unless no sounds are installed.
     */
    private static boolean newSoundAlertShown = false;
    private View rootView;
    private ItemListAdapter adapter;
    /**
     * Set once a fetched list is ready to merge, or when the network is missing. While set,
     * entering edit mode appends installableSounds without fetching, and leaving edit mode clears
     * them.
     */
    private boolean noInternet;
    private ArrayList<String> installableSounds;

    private ItemListAdapter.ItemListener adapterListener = new ItemListAdapter.ItemListener() {
        @Override
        public void onItemBound(ItemListAdapter.ItemViewHolder holder, int index) {
            holder.animateHeight((int) getResources().getDimension(R.dimen.change_profile_item_cell_height), 0);
            holder.labelTitle.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            holder.labelTitle.setTextColor(getResources().getColor(R.color.white));
            holder.labelTitle.setTextSize(25f);
            holder.moveButton.setVisibility(View.GONE);
            holder.accessoryImage.setVisibility(View.GONE);

            // Only the current sound's row is highlighted, and only while a profile is pending;
            // see getItemColor.
            holder.bodyView.setBackgroundColor(getItemColor(index));

            holder.labelTitle.setText(getItemTitle(index));

            // Below the version threshold, the first three rows cannot be deleted. Other installed
            // rows show a delete icon, and appended rows show an insert icon because their button
            // installs instead of deleting.
            if(index < 3 && EcuSoundConfig.getSoftwareVersion() < EcuSoundConfig.versionThresholdHigh)
                holder.deleteButton.setVisibility(View.INVISIBLE);
            else if(index < EcuSoundConfig.getSoundTitles().size())
                ((ImageView)holder.bodyView.findViewById(R.id.recycler_view_item_delete_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.change_profiles_delete));
            else
                ((ImageView)holder.bodyView.findViewById(R.id.recycler_view_item_delete_button_image)).setImageDrawable(getResources().getDrawable(R.drawable.item_edit_insert));

        }

        @Override
        public void onItemMoved(int fromPosition, int toPosition) {

        }

        @Override
        public boolean onEditModeChanged(boolean editing, final boolean animate) {
            // Starts from the installed titles; installable names are added only when entering
            // edit mode with the flag set.
            ArrayList<String> sounds = new ArrayList<>(EcuSoundConfig.getSoundTitles());

            if(!editing)
            {
                // Nothing was appended, so leaving edit mode needs no recount.
                if(!noInternet)
                    return true;
                else
                {
                    // Drops the appended rows and clears the flag, so the next edit pass fetches
                    // again.
                    installableSounds.clear();
                    noInternet = false;
                }

            }else{
                // Without network the flag is set, so no fetch runs and the list is shown with
                // whatever installableSounds already holds.
                if(!PreferencesHelper.isNetworkAvailable()){
                    noInternet = true;
                    ProgressHelper.showProgressMessage(getResources().getString(R.string.soundsList_noInternet));
                }

                if(!noInternet)
                {
                    ProgressHelper.showProgressStatus(getResources().getString(R.string.HUDPrepareStatus));

                    // Returning false below keeps edit mode off for now. The callback then calls
                    // setEditMode again, which re-enters this method with the flag set and appends
                    // the fetched names.
                    fetchNewSounds(new SoundsListCallback() {
                        @Override
                        public void onSoundsListed(ArrayList<String> soundsList) {
                            // A failed fetch replaces the prepare status with an error; edit mode
                            // stays on without new rows, and the next edit pass fetches again.
                            if (soundsList == null) {
                                ProgressHelper.showProgressMessage(getResources().getString(R.string.alertError_body));
                                return;
                            }

                            // Marks the fetch as done, so the re-entrant setEditMode call below
                            // takes the append path instead of fetching again.
                            noInternet = true;
                            installableSounds = new ArrayList<>(soundsList);

                            if(soundsList.size() == 0)
                                ProgressHelper.showProgressInfo(getResources().getString(R.string.soundList_allInstalled));
                            else
                                ProgressHelper.dismissProgress();

                            adapter.setEditMode(true, animate);
                        }
                    });

                    return false;
                }

                // For example, 3 installed sounds and 2 installable ones give 5 rows, with rows 3
                // and 4 being the new sounds.
                sounds.addAll(installableSounds);
            }

            adapter.setItemCount(sounds.size());

            return true;
        }

        @Override
        public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int index) {

            int lastSelection = EcuSoundConfig.getSoundIndex(false);

            // Clicking the row that is already selected sends nothing.
            if(index == lastSelection) return;
            // Row positions map to the module's own sound numbers through getSoundIndexes.
            int soundIndex = EcuSoundConfig.getSoundIndexes().get(index);

            // Packs the sound number above the low byte 0x17 into a 2-byte value, so sound 5 gives
            // 0x0517.
            byte[] params = BoosterUtils.toLittleEndianBytes((soundIndex << 8) | 0x17, 2);
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypKnobControl, BoosterManager.Opcode.sendOpcodeWrite, params);

            // Keeps byte 23 of the local profile block in step with the number just sent.
            ProfileStore.setProfileLimit(soundIndex);

            // Repaints the old and new rows if they are on screen; rows off screen get their color
            // when they are next bound.
            ItemListAdapter.ItemViewHolder viewHolder = (ItemListAdapter.ItemViewHolder) adapter.getRecyclerView().findViewHolderForAdapterPosition(lastSelection);
            if(viewHolder != null)
                viewHolder.bodyView.setBackgroundColor(getItemColor(viewHolder.getAdapterPosition()));

            viewHolder = (ItemListAdapter.ItemViewHolder) adapter.getRecyclerView().findViewHolderForAdapterPosition(index);
            if(viewHolder != null)
                viewHolder.bodyView.setBackgroundColor(getItemColor(index));
        }

        @Override
        public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int index) {

            // Positions below the installed count are removals; the remaining rows are installable
            // sounds.
            if(index < EcuSoundConfig.getSoundIndexes().size()) {

                // At least one sound must remain, so removal is refused when only one is
                // installed.
                if(EcuSoundConfig.getSoundIndexes().size() < 2) {

                    String message = AppDelegate.getCurrentActivity().getResources().getString(R.string.soundList_minimum_reached);
                    ProgressHelper.showProgressMessage(message);

                    return;
                }

                showRemoveDialog(index);

            }else {

                ProgressHelper.showProgressStatus(getResources().getString(R.string.HUDPrepareStatus));

                // Filled in order: the sound file's URL, then the booster update key and the
                // module update key, each only when its check reports a version.
                final ArrayList<String> fileNames = new ArrayList<>();
                // Offsets past the installed rows: with 3 installed, row 4 reads
                // installableSounds[1].
                final String soundName = installableSounds.get(index - EcuSoundConfig.getSoundTitles().size());
                final String url = UpdateManager.getInstance().getSoundUrl(soundName);

                DownloadTask soundTask = new DownloadTask(url, new DownloadTask.ResultListener() {
                    @Override
                    public void onResult(boolean success) {

                        // A failed download dismisses the progress, shows error 1011, and stops
                        // before any update checks.
                        if(!success){
                            ProgressHelper.dismissProgress();
                            AppDelegate.showErrorDialog(1011);
                            return;
                        }

                        fileNames.add(url);

                        UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundBoosterUpdateUrlKey, new UpdateManager.VersionCallback() {
                            @Override
                            public void onVersionChecked(String version) {

                                if(version != null)
                                    fileNames.add(UpdateManager.soundBoosterUpdateUrlKey);

                                UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundModuleUpdateUrlKey, new UpdateManager.VersionCallback() {
                                    @Override
                                    public void onVersionChecked(String version) {

                                        if(version != null)
                                            fileNames.add(UpdateManager.soundModuleUpdateUrlKey);

                                        // Starts the update with everything collected. The
                                        // progress stays up only while UpdateManager reports that
                                        // a sound selection is needed.
                                        UpdateManager.getInstance().startUpdate(fileNames, null);

                                        if(!UpdateManager.getInstance().isSoundSelectionNeeded())
                                            ProgressHelper.dismissProgress();

                                    }
                                });
                            }
                        });
                    }
                });
                soundTask.execute();
            }
        }
    };


    /**
     * Returns transparent for every row except the current sound's, and for that row too when the
     * pending profile is 0.
     */
    private int getItemColor(int index) {

        if(index != EcuSoundConfig.getSoundIndex(false))
            return getResources().getColor(R.color.transparent);

        if(ProfileStore.getPendingProfile() == 0)
            return getResources().getColor(R.color.transparent);

        return getResources().getColor(R.color.appColor);
    }

    /**
     * Installed rows use their stored title. Later rows take a formatted name from
     * installableSounds at the row index minus the installed count.
     */
    private String getItemTitle(int index) {

        if(index < EcuSoundConfig.getSoundTitles().size())
            return EcuSoundConfig.getSoundTitle(index);

        return EcuSoundConfig.formatProfileName(installableSounds.get(index - EcuSoundConfig.getSoundTitles().size()));
    }

    /**
     * When the module reports a new sounds list, the merged names and the flag are cleared. Edit
     * mode is then set again without animation, so onEditModeChanged fetches afresh against the
     * updated installed list.
     */
    private BroadcastReceiver soundsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            installableSounds.clear();
            noInternet = false;
            adapter.setEditMode(true, false);
            ProgressHelper.showProgressInfo(" ");
        }
    };

    private void fetchNewSounds(final SoundsListCallback callback){

        // The server address is resolved through UpdateManager, and the list is then requested by
        // POST with the app's version name.
        String urlString = UpdateManager.getInstance().getBaseUrl() + "/content.php";

        UpdateManager.getInstance().downloadUrl(urlString, new UpdateManager.UrlCallback() {
            @Override
            public void onUrlReady(String url) {

                String version;

                try {
                    PackageInfo pInfo = AppDelegate.getCurrentActivity().getPackageManager().getPackageInfo(AppDelegate.getCurrentActivity().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (Exception e) {
                    // If the package info cannot be read, this fixed version string is sent
                    // instead and the error is logged.
                    version = "3.8";
                    ProgressHelper.logInfo("versions Init Error " + e);
                }

                DownloadTask urlTask = new DownloadTask(url, "POST", "version=" + version);
                urlTask.execute(new DownloadTask.DownloadListener() {
                    @Override
                    public void onStart(HttpURLConnection connection, int contentLength) {

                    }

                    @Override
                    public void onProgress(HttpURLConnection connection, byte[] data, int readBytes) {

                    }

                    @Override
                    public void onFinish(HttpURLConnection connection, byte[] data, int contentLength) {

                        // An empty or missing response calls back with null, as a failed fetch.
                        if (data == null || data.length == 0) {
                            callback.onSoundsListed(null);
                            return;
                        }

                        ArrayList<String> allList = new ArrayList<>();
                        ArrayList<String> newList = new ArrayList<>();

                        try {
                            JSONArray list = new JSONArray(new String(data));

                            for (int i = 0; i < list.length(); i++)
                                allList.add(list.getString(i));

                            for (int i = 0; i < allList.size(); i++) {
                                String str = allList.get(i);

                                // Only entries containing ./ count as sounds. Each ./ is removed,
                                // so ./Sport becomes Sport, and names already installed are
                                // dropped.
                                if (!str.contains("./")) continue;

                                str = str.replace("./", "");

                                if (!EcuSoundConfig.getSoundTitles().contains(str))
                                    newList.add(str);
                            }
                        } catch (JSONException e) {
                            // Bad JSON calls back with null, as a failed fetch.
                            e.printStackTrace();
                            newList = null;
                        }

                        // An empty list here means every listed sound is already installed.
                        callback.onSoundsListed(newList);
                        ProgressHelper.logInfo("newSounds: " + newList);
                    }
                });
            }
        });
    }

    private void setupBackground() {

        // Vertical gradient behind the list, from the lighter gray at the top to the darker one at
        // the bottom.
        int[] colors = new int[] { 0xFF5B5B5B, 0xFF333333 };

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0f);
        adapter.getRecyclerView().setBackground(gradientDrawable);
    }

    private void showRemoveDialog(final int index) {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog names the sound that takes over: row 1 when row 0 is removed,
                // otherwise row 0.
                int replacementIndex = (index == 0 ? 1 : 0);
                String message = getItemTitle(replacementIndex) + " " + getResources().getString(R.string.sound_remove_replacement) + " " + getItemTitle(index);

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.alert_header_confirmation)).setMessage(message).setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ProgressHelper.showProgressStatus(getResources().getString(R.string.HUDPrepareStatus));

                        // Builds a 6-byte payload: the value 4 as four bytes from BoosterUtils,
                        // then 1, then the module's number for the removed sound. write(int) keeps
                        // only the low 8 bits of each single value.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        byte[] buffer = BoosterUtils.toLittleEndianBytes(4, 4);
                        bos.write(buffer, 0, 4);

                        bos.write(1);
                        bos.write(EcuSoundConfig.getSoundIndexes().get(index));

                        BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypFlash, BoosterManager.Opcode.sendOpcodeWrite, bos.toByteArray());
                    }

                }).setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null);

                AppDelegate.showDialog(builder);
            }
        });
    }

    private void showNewSoundAlert() {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set when the alert is built, so later resumes of any instance skip the check
                // while sounds are installed.
                newSoundAlertShown = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.soundChange_newSoundAlert_title))
                        .setMessage(R.string.soundChange_newSoundAlert_msg)
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.soundChange_newSoundAlert_showMeBtn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The show-me button enters edit mode with animation, which
                                // fetches and appends the new sounds.
                                adapter.setEditMode(true, true);
                            }
                        })
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null);

                AppDelegate.showDialog(builder);
            }
        });
    }

    private void registerReceiver(boolean subscribe) {

        // Subscribed when the view is inflated and unsubscribed in onDestroy(), each time through the
        // current activity.
        if (!subscribe)
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(soundsReceiver);
        else
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(soundsReceiver, new IntentFilter("soundModuleSoundsListUpdated"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        AppDelegate.setupToolbar(rootView, null, true);

        registerReceiver(true);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment, so onEditModeChanged and the receiver can clear it before any
        // fetch has run.
        installableSounds = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is kept across resumes; later resumes only reset the row count to the
        // installed sounds.
        if(adapter == null)
            adapter = new ItemListAdapter(rootView, EcuSoundConfig.getSoundTitles().size(), 2, adapterListener);
        else
            adapter.setItemCount(EcuSoundConfig.getSoundTitles().size());

        setupBackground();

        // Each resume starts outside edit mode.
        adapter.setEditMode(false, false);

        // After 600 ms, a fetch runs unless the network is missing or the alert was already shown
        // while sounds are installed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!PreferencesHelper.isNetworkAvailable() || (newSoundAlertShown && EcuSoundConfig.getSoundTitles().size() != 0)) return;

                fetchNewSounds(new SoundsListCallback() {
                    @Override
                    public void onSoundsListed(ArrayList<String> soundsList) {

                        // No alert while the user is already editing or when nothing new is found
                        // (or the fetch failed).
                        if (soundsList == null || adapter.isEditing() || soundsList.size() == 0) return;

                        showNewSoundAlert();
                    }
                });
            }
        }, 600);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerReceiver(false);
    }

    /**
     * Receives the new sound names, or null when the fetch failed or returned nothing.
     */
    private interface SoundsListCallback
    {
        void onSoundsListed(ArrayList<String> soundsList);
    }
}
