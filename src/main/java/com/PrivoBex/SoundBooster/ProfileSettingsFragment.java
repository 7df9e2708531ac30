/*
 * Lets the user edit one sound profile's knob values and title, and reports each change to the
 * booster as a packet. onCreate reads the argument flags and registers the local broadcast
 * receivers. onCreateView builds the knob pages into a ViewPager, then calls connectionReceiver
 * directly to bring the screen in line with the connection state. Clicking a knob makes it the
 * single active knob, and the large master knob then edits it: each value goes into ProfileStore's
 * backup byte array at the knob's tag index and is sent at once. Unsaved edits are found by
 * comparing that backup with the stored profile values. Pager scrolling drives the category
 * indicator and page-button animations.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Created through the static factories below, which store flags in the argument bundle that
 * onCreate reads back into fields.
 */
public class ProfileSettingsFragment extends Fragment {

    /**
     * In newProfile mode refreshResetButton never shows the reset control, and saving sends the
     * typed title bytes with the Ack opcode instead of a settings packet.
     */
    public static ProfileSettingsFragment newInstance(boolean newProfile) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("newProfile", newProfile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The title is stored under "newPrTitle"; restoreTitle shows it when the booster is paired or
     * empty.
     */
    public static ProfileSettingsFragment newInstanceWithTitle(boolean newProfile, String newTitle) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("newProfile", newProfile);
        args.putString("newPrTitle", newTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The sender tag is passed to selectCategory on every connection update: 2 opens the dynamic
     * volume knob, and any other value opens page 0.
     */
    public static ProfileSettingsFragment newInstanceForSender(int sender) {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("senderTag", sender);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onResume sees this flag once, opens SoundsListFragment and clears the flag, so returning to
     * this screen does not reopen the list.
     */
    public static ProfileSettingsFragment newSoundSelectionInstance() {
        ProfileSettingsFragment fragment = new ProfileSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean("initForSoundSelection", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Together with maxHeight this bounds the master knob holder: onCreateView sets its height to
     * the smaller of 70% of screen width and 45% of available height.
     */
    private final float maxWidth = AppDelegate.getScreenWidth() * 0.7f;
    /**
     * Static, so it is computed once when the class is initialised, not per fragment instance.
     */
    private final static float maxHeight = AppDelegate.getAvailableHeight(true, true) * 0.45f;
    /**
     * Stroke width divided by holder height, used to inset indicators inside the pill outlines;
     * for example a 4 px stroke on a 40 px holder gives 0.1.
     */
    private float indicatorStrokeRatio, pageStrokeRatio;
    /**
     * Endless alpha pulse on shadowImage, created by setBlinkAnimation and cancelled when the
     * switch turns blue or the save button is pressed.
     */
    private ObjectAnimator blinkAnimator;

    private int senderTag;
    private boolean newProfile, initForSoundSelection;
    /**
     * Every knob created by buildKnobs, in creation order; showPage, volumeReceiver and
     * syncSingleKnob pick knobs by their index in this list.
     */
    private ArrayList<SeekArc> allKnobs;
    /**
     * Meant to hold exactly one knob; updateKnobValue and the master knob listener only act when
     * its size is 1.
     */
    private ArrayList<SeekArc> activeKnobs;
    private SeekArc masterKnob;

    /**
     * Both colours are read from the current activity when the fragment object is constructed, so
     * an activity must already exist then.
     */
    private final int whiteColor = AppDelegate.getCurrentActivity().getResources().getColor(R.color.white);
    private final int redColor = AppDelegate.getCurrentActivity().getResources().getColor(R.color.red);
    private CustomEditText titleEdit;
    private ImageView saveImage, shadowImage, titleEditButton, bluetoothImage;
    private Button closeButton, saveButton;
    private final int longFadeDuration = 500;
    private final int shortFadeDuration = 300;
    private View categoryIndicator, pageIndicator, soundControl;
    private TextView maxhaustLabelLeft, maxhaustLabelRight, soundTitleLabel;
    private ConstraintLayout knobMasterHolder, resetButtonHolder, settingButtonsHolder, pageButtonsHolder;

    /**
     * defaultPageCount is the number of category buttons in advanced mode (one fewer in simple
     * mode), and defaultChannelCount/2 gives the single idle/dynamic volume pair used in simple
     * mode.
     */
    private final int defaultPageCount = 4;
    private final int defaultChannelCount = 2;
    /**
     * selectedPage is the last pager position requested through showPage; pageCount is the number
     * of category buttons; pageTotal is the last pager index, used by the page buttons.
     */
    private int selectedPage, displayedPage, pageCount, pageTotal;
    private View rootView;
    private AnimatedCheckView resetButton;
    private ImageView volumeButton, rpmButton, extrasButton, maxhaustButton;
    /**
     * Speaker ids read when the view is built; the receivers compare it with the current speakers
     * and close the screen when they differ, because the knob layout depends on it.
     */
    private ArrayList<Integer> channelIds;
    private ViewPager settingsPager;
    PagerAdapter pagerAdapter;
    private FrameLayout leftPanel, rightPanel;
    private String newTitle;

    /**
     * Keeps the gas pedal info screen to at most one appearance per fragment instance.
     */
    private boolean gasPedalInfoShown;

    private static final int buttonBackgroundColor = AppDelegate.getCurrentActivity().getResources().getColor(R.color.button_background);

    /**
     * Index i labels the RPM knob with tag 8 + i; simple mode uses only the first three entries.
     */
    private final String[] rpmKnobTitles = new String[] {
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_idle),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_dynamic_rpm),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_launch),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_rough_rpm)
    };

    /**
     * Entry 0 labels tag 12; entry 1 is the base label for tag 13, which getPedalLabel may extend.
     */
    private final String[] pedalKnobTitles = new String[] {
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_rdvc),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_throttle_overrun)
    };

    /**
     * Advanced mode uses entries 0 to 3 for the left tone panel and entries 4 and 5 for the right
     * panel; simple mode uses only entry 5.
     */
    private final String[] toneKnobTitles = new String[] {
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_bass),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_treble),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_intensity),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_distortion),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_backfire_start),
            AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_backfire_power)
    };

    /**
     * Page-button pill height, 3.75% of available height; the corner radii and pageStrokeRatio are
     * derived from it rather than from a measured size.
     */
    private final int pageButtonsHeight = (int) (AppDelegate.getAvailableHeight(true, false) * 0.0375f);

    /**
     * Must run right after inflation, since every later setup step uses these fields. The two page
     * buttons get their click listener here, not in bindListeners.
     */
    private void findViews() {
        bluetoothImage = rootView.findViewById(R.id.bluetooth_image);
        closeButton = rootView.findViewById(R.id.prodileSettings_button_close);
        titleEdit = rootView.findViewById(R.id.profileSettings_TextEdit_profileTitle);
        titleEditButton = rootView.findViewById(R.id.profileSettings_button_profileTitleEdit);
        soundControl = rootView.findViewById(R.id.profileSettings_soundControl);
        soundTitleLabel = rootView.findViewById(R.id.profileSettings_soundTitleLabel);

        settingButtonsHolder = rootView.findViewById(R.id.profileSettings_settingButtonsHolder);
        categoryIndicator = rootView.findViewById(R.id.profileSettings_settingCategoryIndicator);
        volumeButton = rootView.findViewById(R.id.profileSettings_button_volume);
        rpmButton = rootView.findViewById(R.id.profileSettings_button_rpm);
        extrasButton = rootView.findViewById(R.id.profileSettings_button_extras);
        maxhaustButton = rootView.findViewById(R.id.profileSettings_button_maxhaust);

        settingsPager = rootView.findViewById(R.id.profileSettings_settingsContainerScrollView);
        pageButtonsHolder = rootView.findViewById(R.id.profileSettings_categoryPageButtonsHolder);
        ( (TextView) rootView.findViewById(R.id.page_1) ).setOnClickListener(pageClickListener);
        ( (TextView) rootView.findViewById(R.id.page_2) ).setOnClickListener(pageClickListener);
        pageIndicator = rootView.findViewById(R.id.profileSettings_categoryPageIndicator);

        knobMasterHolder = rootView.findViewById(R.id.profileSettings_knobMasterHolder);
        resetButtonHolder = rootView.findViewById(R.id.profileSettings_resetButtonControl);
        saveButton = rootView.findViewById(R.id.profileSettings_save_button);
        saveImage = rootView.findViewById(R.id.profileSettings_saveImage);
        shadowImage = rootView.findViewById(R.id.profileSettings_image_shadow);
    }

    /**
     * Each knob's tag is its byte index in the profile backup array, and knobChangeListener,
     * updateKnobValues and volumeReceiver all index by tag. Simple mode builds three pages
     * (volume, RPM, one tone knob). Advanced mode builds volume, an optional dynamic volume page,
     * RPM, pedal, and two tone panels.
     */
    private void buildKnobs() {
        //================================================================================== setup
        int knobViewHeight = ((int) (AppDelegate.getAvailableHeight(true, false) * 0.15f)) - 2;
        int knobViewWidth = AppDelegate.getScreenWidth();

        // Page containers: row1 volume, row1a dynamic volume when there are several speakers, row2
        // RPM, row3 pedal, and leftPanel/rightPanel as FrameLayouts holding the tone knobs.
        LinearLayout row1 = new LinearLayout(getContext());
        row1.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout row1a = new LinearLayout(getContext());
        row1a.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout row2 = new LinearLayout(getContext());
        row2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout row3 = new LinearLayout(getContext());
        row3.setOrientation(LinearLayout.HORIZONTAL);

        leftPanel = new FrameLayout(getContext());
        rightPanel = new FrameLayout(getContext());

        //================================================================================== create knobs
        if (!PreferencesHelper.isAdvancedSettingsEnabled()){
            // defaultChannelCount/2 is 1, so simple mode creates a single idle/dynamic pair with
            // tags 0 and 1; knobChangeListener copies its changes to every speaker.
            for (int i = 0; i < defaultChannelCount/2; i++) {

                SeekArc knob;
                String idleVolumeTitle = AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_idle_volume);
                knob = new SeekArc(AppDelegate.getCurrentActivity(), idleVolumeTitle);
                int knobViewWidthVolume = knobViewWidth / 2;
                knob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidthVolume, knobViewHeight));
                knob.setOnClickListener(knobClickListener);
                knob.setTag(0 + 2 * i);
                row1.addView(knob);

                allKnobs.add(knob);

                SeekArc dynamicKnob;
                String dynamicVolumeTitle = AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_dynamic_volume);
                dynamicKnob = new SeekArc(getContext(), dynamicVolumeTitle);
                dynamicKnob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidthVolume, knobViewHeight));
                dynamicKnob.setOnClickListener(knobClickListener);
                dynamicKnob.setTag(0 + 2 * i + 1);
                allKnobs.add(dynamicKnob);
                row1.addView(dynamicKnob);
            }

            // Three RPM knobs with tags 8, 9 and 10, each a third of the screen width.
            for (int i = 0; i < defaultPageCount - 1; i++) {

                SeekArc knob;
                knob = new SeekArc(AppDelegate.getCurrentActivity(), rpmKnobTitles[i]);
                knob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidth / (defaultPageCount - 1), knobViewHeight));
                knob.setOnClickListener(knobClickListener);
                knob.setTag(8 + i);
                row2.addView(knob);

                allKnobs.add(knob);
            }

            // Runs once (2 - 1): one full-width knob with tag 18, range 0 to 5, titled by
            // toneKnobTitles[5].
            for (int i = 0; i < defaultChannelCount - 1; i++) {

                SeekArc knob;
                knob = new SeekArc(AppDelegate.getCurrentActivity(), toneKnobTitles[i + 5], 0, 5);
                knob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidth, knobViewHeight));
                knob.setOnClickListener(knobClickListener);
                knob.setTag(18 + i);

                allKnobs.add(knob);
                leftPanel.addView(knob);
            }

            // Simple mode ends with three pages, which matches pageCount 3 and the three cases of
            // showPage's simple-mode switch.
            ArrayList<View> pages = new ArrayList<>();
            pages.add(row1);
            pages.add(row2);
            pages.add(leftPanel);

            // Clears any children left in the pager before the new adapter takes over;
            // instantiateItem also detaches a page from an old parent.
            settingsPager.removeAllViews();
            pagerAdapter = new ProfilePagerAdapter(pages);
        }
        else{

            // By default the idle and dynamic knobs of every speaker share row1, so width is split
            // among 2 per speaker; one speaker gives two half-width knobs.
            int knobCount = 2 * channelIds.size();

            LinearLayout volumeRow = row1;

            // with more than one speaker the dynamic volume knobs get their own page
            if (channelIds.size() > 1){
                // With three speakers, for example, each knob is a third wide: the three idle
                // knobs fill row1 and the three dynamic knobs fill row1a.
                knobCount = channelIds.size();
                volumeRow = row1a;
            }


            for (int i = 0; i < channelIds.size(); i++) {

                // Speaker ids start at 1 and each speaker owns two bytes, so speaker 3 maps to
                // tags 4 (idle) and 5 (dynamic).
                int channelIndex = 2 * (channelIds.get(i) - 1);

                SeekArc knob;
                String idleVolumeTitle = AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_idle_volume);
                knob = new SeekArc(AppDelegate.getCurrentActivity(), idleVolumeTitle);
                int knobViewWidthVolume = knobViewWidth / knobCount;
                knob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidthVolume, knobViewHeight));
                knob.setOnClickListener(knobClickListener);
                knob.setTag(channelIndex);
                row1.addView(knob);

                allKnobs.add(knob);

                SeekArc dynamicKnob;
                String dynamicVolumeTitle = AppDelegate.getCurrentActivity().getResources().getString(R.string.profile_settings_knob_title_dynamic_volume);
                dynamicKnob = new SeekArc(getContext(), dynamicVolumeTitle);
                dynamicKnob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidthVolume, knobViewHeight));
                dynamicKnob.setOnClickListener(knobClickListener);
                dynamicKnob.setTag(channelIndex + 1);
                allKnobs.add(dynamicKnob);
                volumeRow.addView(dynamicKnob);
            }

            // All four RPM knobs, tags 8 to 11, each a quarter of the width.
            for (int i = 0; i < defaultPageCount; i++) {

                SeekArc knob;
                knob = new SeekArc(AppDelegate.getCurrentActivity(), rpmKnobTitles[i]);
                knob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidth / defaultPageCount, knobViewHeight));
                knob.setOnClickListener(knobClickListener);
                knob.setTag(8 + i);
                row2.addView(knob);

                allKnobs.add(knob);
            }

            // Pedal knobs get tags 12 and 13; the second label comes from getPedalLabel, so it
            // reflects the gas pedal info at build time.
            for (int i = 0; i < 2; i++) {

                SeekArc knob;
                if (i == 1){
                    knob = new SeekArc(AppDelegate.getCurrentActivity(), getPedalLabel());
                }
                else{
                    knob = new SeekArc(AppDelegate.getCurrentActivity(), pedalKnobTitles[i]);
                }

                knob.setLayoutParams(new FrameLayout.LayoutParams(knobViewWidth / 2, knobViewHeight));
                knob.setOnClickListener(knobClickListener);

                knob.setTag(12 + i);
                row3.addView(knob);

                allKnobs.add(knob);
            }

            // In a FrameLayout the knobs are placed side by side by leftMargin = quarter width
            // times i.
            for (int i = 0; i < 4; i++) {

                SeekArc knob;
                knob = new SeekArc(AppDelegate.getCurrentActivity(), toneKnobTitles[i]);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(knobViewWidth / 4, knobViewHeight);
                params.leftMargin = (knobViewWidth / 4) * i;
                knob.setLayoutParams(params);
                knob.setOnClickListener(knobClickListener);

                // The fourth knob takes tag 19 rather than 17, so the left panel covers tags 14,
                // 15, 16 and 19.
                knob.setTag((i == 3) ? 19 : 14 + i);

                allKnobs.add(knob);
                leftPanel.addView(knob);
            }

            // Right panel: tag 17 with range 1500 to 4000 and tag 18 with range 0 to 5, each half
            // width and offset by leftMargin.
            for (int i = 0; i < 2; i++) {

                SeekArc knob;
                if (i == 0){
                    knob = new SeekArc(AppDelegate.getCurrentActivity(), toneKnobTitles[i + 4], 1500, 4000);

                }
                else{
                    knob = new SeekArc(AppDelegate.getCurrentActivity(), toneKnobTitles[i + 4], 0, 5);
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(knobViewWidth / 2, knobViewHeight);
                params.leftMargin = (knobViewWidth / 2) * i;
                knob.setLayoutParams(params);

                knob.setOnClickListener(knobClickListener);

                knob.setTag(17 + i);

                allKnobs.add(knob);
                rightPanel.addView(knob);
            }

            // Advanced page order is row1, optional row1a, row2, row3, leftPanel, rightPanel: five
            // pages with one speaker, six with more. showPage and updatePageIndicator depend on
            // this order.
            ArrayList<View> pages = new ArrayList<>();
            pages.add(row1);

            // row1a only has children when several speakers moved their dynamic knobs there.
            if (row1a.getChildCount() != 0){
                pages.add(row1a);
            }

            pages.add(row2);
            pages.add(row3);
            pages.add(leftPanel);
            pages.add(rightPanel);

            settingsPager.removeAllViews();
            pagerAdapter = new ProfilePagerAdapter(pages);
        }

        // Set after both branches so the adapter from either mode is used.
        settingsPager.setAdapter(pagerAdapter);
        //================================================================================== create master knob
        masterKnob = new SeekArc(AppDelegate.getCurrentActivity(), "knobMain");
        // The master knob is the only control wired to knobChangeListener; the small knobs only
        // respond to clicks, which select them.
        masterKnob.setOnSeekArcChangeListener(knobChangeListener);
        knobMasterHolder.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        knobMasterHolder.addView(masterKnob);
    }

    /**
     * Integer part of the last master value handled, so repeated callbacks within the same whole
     * number cause no write or packet.
     */
    private int currentKnobValue;
    /**
     * Applies a master knob move to the single active knob, writes it into the profile backup and
     * sends it to the booster.
     */
    SeekArc.OnSeekArcChangeListener knobChangeListener = new SeekArc.OnSeekArcChangeListener() {

        @Override
        public void onProgressChanged(SeekArc seekArc, float progress) {
            // Callbacks of 42.3 and then 42.8 both give 42, so the second returns here.
            if (currentKnobValue == (int) seekArc.getProgress()) {
                return;
            }
            currentKnobValue = (int) seekArc.getProgress();
            // Any edit reveals the reset control, even if the value returns to its stored one.
            refreshResetButton(true, true);

            if (activeKnobs.size() == 1) {
                // Copied without animation because the user is dragging and the small knob must
                // follow at once.
                activeKnobs.get(0).setProgress(seekArc.getProgress(), false);
                syncSingleKnob();

                // In simple mode, tags 0 and 1 (below defaultChannelCount) stand for every
                // speaker. The value goes into each speaker's slot: with speakers [1, 3] and tag
                // 1, indices 1 and 5 are set.
                if (!PreferencesHelper.isAdvancedSettingsEnabled() && (int) activeKnobs.get(0).getTag() < defaultChannelCount){

                    /* Send to all speakers!!*/

                    byte[] values = ProfileStore.getProfileBackup();

                    ArrayList<Integer> ids = new ArrayList<>(EcuSoundConfig.getSpeakers());

                    for (int i = 0; i < ids.size(); i++) {
                        values[2 * (ids.get(i) - 1) + (int) activeKnobs.get(0).getTag()] = (byte) (seekArc.getProgress());
                    }

                    ProfileStore.setProfileBackup(values);

                    // Sends bytes 0 to 7 of the backup, which hold the idle/dynamic pairs of
                    // speaker ids 1 to 4.
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypKnobControl, BoosterManager.Opcode.sendOpcodeWrite, Arrays.copyOfRange(values, 0, 8));
                }
                else{
                    // Advanced mode, or a non-volume knob: only the byte at the knob's tag
                    // changes.
                    byte[] values = ProfileStore.getProfileBackup();
                    values[(int) activeKnobs.get(0).getTag()] = (byte) (seekArc.getProgress());
                    ProfileStore.setProfileBackup(values);

                    // value in the high byte, knob tag in the low byte
                    byte[] byteArray = BoosterUtils.toLittleEndianBytes(((int) seekArc.getProgress() << 8) | (int) activeKnobs.get(0).getTag(), 2);

                    // For progress 30 on tag 9 the value is (30 << 8) | 9 = 7689, sent as the two
                    // little-endian bytes 9 and 30.
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypKnobControl, BoosterManager.Opcode.sendOpcodeWrite, byteArray);
                }

            } else {
                Logger.logInfo("multiple active knobs!!!");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {

        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
        }
    };

    /**
     * setTextSize without a unit uses scaled pixels, here 1.8% of the screen width.
     */
    private void updateTitleTextSize() {
        titleEdit.setTextSize(AppDelegate.getScreenWidth() * 0.018f);
    }

    /**
     * touchListener drives the press and release animation and, on release, calls
     * switchClickListener through setButtonPressed; bringToFront keeps the button above the images
     * it overlaps.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupSaveButton() {
        saveButton.setOnTouchListener(touchListener);
        saveButton.bringToFront();
    }

    /**
     * Needs the knob master holder height, which onCreateView sets first; the reset view sized at
     * 11% of it must exist before refreshResetButton is called.
     */
    private void setupResetButton() {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) resetButtonHolder.getLayoutParams();
        params.height = (int) ((knobMasterHolder.getLayoutParams().height) * 0.11f);
        resetButtonHolder.setLayoutParams(params);

        resetButton = new AnimatedCheckView(AppDelegate.getCurrentActivity());
        resetButtonHolder.addView(resetButton);

        resetButtonHolder.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        resetButtonHolder.setOnClickListener(resetClickListener);
        resetButtonHolder.bringToFront();
    }

    /**
     * Discards edits. When paired or empty it asks the booster to read profile data again (one
     * byte, value 1). When offline, refreshProfile copies the stored values back into the backup
     * and redraws the knobs.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired || BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster){
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(1, 1));
            }
            else{
                refreshProfile(ProfileStore.getPendingProfile(), true);
            }
        }
    };

    /**
     * Simple mode hides the extras button and sets the holder aspect ratio to "3:1", so the three
     * remaining buttons keep a square cell each.
     */
    private void styleSettingsHolder() {
        if (!PreferencesHelper.isAdvancedSettingsEnabled()){
            extrasButton.setVisibility(View.GONE);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) settingButtonsHolder.getLayoutParams();
            params.dimensionRatio = defaultPageCount - 1 + ":1";
            settingButtonsHolder.setLayoutParams(params);
        }


        GradientDrawable db = new GradientDrawable();
        db.setColor(buttonBackgroundColor);

        // measure(0, 0) is an unspecified measure pass, giving a wrap-content height before layout
        // so the corner radius can be half of it, a pill shape.
        settingButtonsHolder.measure(0, 0);
        db.setCornerRadius(settingButtonsHolder.getMeasuredHeight() / 2);
        // Converts 2 dp to pixels for the outline; the indicator is inset by the same amount so it
        // sits inside the stroke.
        int strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
        db.setStroke(strokeWidth, AppDelegate.getCurrentActivity().getResources().getColor(R.color.dark_gray));
        settingButtonsHolder.setBackground(db);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) categoryIndicator.getLayoutParams();
        params.setMargins(strokeWidth, 0, strokeWidth, 0);
        categoryIndicator.setLayoutParams(params);

        // Kept for positionIndicator, which scales the inset by the holder's real height once it
        // is laid out.
        indicatorStrokeRatio = (float) strokeWidth / (settingButtonsHolder.getMeasuredHeight());

        GradientDrawable indicatorDb = new GradientDrawable();
        indicatorDb.setColor(AppDelegate.getAppContext().getResources().getColor(R.color.appColor));
        indicatorDb.setCornerRadius(categoryIndicator.getMeasuredHeight() / 2);
        categoryIndicator.setBackground(indicatorDb);
    }

    /**
     * Every category button shares one listener, which tells them apart by view id.
     */
    private void bindListeners() {
        closeButton.setOnClickListener(cancelClickListener);
        titleEditButton.setOnClickListener(titleEditClickListener);
        volumeButton.setOnClickListener(categoryClickListener);
        rpmButton.setOnClickListener(categoryClickListener);
        extrasButton.setOnClickListener(categoryClickListener);
        maxhaustButton.setOnClickListener(categoryClickListener);
        settingsPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Uses the fixed pageButtonsHeight rather than a measured value for the radius and the stroke
     * ratio, and insets the page indicator on all four sides.
     */
    private void styleCategoryButtons() {
        GradientDrawable db = new GradientDrawable();
        db.setColor(buttonBackgroundColor);

        pageButtonsHolder.measure(0, 0);
        db.setCornerRadius(pageButtonsHeight / 2);
        int strokeWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
        db.setStroke(strokeWidth, AppDelegate.getCurrentActivity().getResources().getColor(R.color.dark_gray));
        pageButtonsHolder.setBackground(db);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
        params.setMargins(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        pageIndicator.setLayoutParams(params);

        pageStrokeRatio = (float) strokeWidth / pageButtonsHeight;

        GradientDrawable pageIndicatorDb = new GradientDrawable();
        pageIndicatorDb.setColor(getResources().getColor(R.color.appColor));
        pageIndicatorDb.setCornerRadius(pageButtonsHeight / 2);
        pageIndicator.setBackground(pageIndicatorDb);
    }

    /**
     * Only acts when paired or empty: it covers the tone panels with a label whenever the current
     * ECU is not maxhaustEcu, and removes the label otherwise.
     */
    private void updateMaxhaustLabel() {
        BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
        if (connectionState != BoosterManager.ConnectionState.boosterConnectionStatePaired && connectionState != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
            return;
        }

        setMaxhaustLabelVisible(!EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu));
    }

    /**
     * The keyboard's Done action works like the edit button. Returning true even for an invalid
     * title consumes the action, so editing stays on.
     */
    private void bindEditorAction() {
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // isValidTitle rejects empty titles and any containing "~".
                    if (!isValidTitle(titleEdit.getText().toString())) {
                        return true;
                    }

                    setTitleEditing(!titleEditButton.isSelected(), true);
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * A recognised gesture on the background acts like the close button, including the
     * unsaved-changes prompt.
     */
    private void bindRootTouch() {
        rootView.setOnTouchListener(new TouchCallback(AppDelegate.getCurrentActivity()) {

            @Override
            public void onGesture() {
                super.onGesture();
                cancelClickListener.onClick(closeButton);
            }
        });
    }

    /**
     * Called from onResume for new profiles: the title from the arguments is shown only when
     * paired or empty, and editing then starts without animation.
     */
    private void restoreTitle() {
        BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
        if (connectionState == BoosterManager.ConnectionState.boosterConnectionStatePaired || connectionState == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
            titleEdit.setText(newTitle);
        }
        else {
            titleEdit.setText("New Profile");
        }
        setTitleEditing(true, false);
    }

    /**
     * Also called directly from onCreateView with a null intent, and that call updates the knobs
     * without animation.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean animated = intent != null;

            BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
            switch (connectionState) {
                case boosterConnectionStatePaired:
                case boosterConnectionStateEmptyBooster: {

                    // For a new profile, updateProfileTitle returns false when there is no pending
                    // profile or the typed title equals the stored one; the screen then gives way
                    // to the start fragment.
                    if (newProfile) {
                        if (!updateProfileTitle(titleEdit.getText().toString(), false)) {
                            AppDelegate.showStartFragment();
                            return;
                        }
                    }

                    // The knob layout was built for the old speaker set, so a change closes the
                    // screen through the cancel path.
                    if (!channelIds.equals(EcuSoundConfig.getSpeakers())) {
                        cancelClickListener.onClick(null);
                        return;
                    }

                    setBluetoothIcon(true);
                    updateMaxhaustLabel();
                    updateSwitchImages(ProfileStore.isMainSwitchOn());
                    break;
                }
                // Ready state shows the inactive Bluetooth icon; updateSwitchImages treats Ready
                // as switch-on.
                case boosterConnectionStateReady:
                    setBluetoothIcon(false);
                    break;
                default:
                    break;
            }

            // Clears every selection so that selectCategory below starts from an empty active list
            // and selects exactly one knob.
            for (int i = 0; i < allKnobs.size(); i++) {
                allKnobs.get(i).setActivationState(false);
            }

            activeKnobs = new ArrayList<>();

            selectCategory(senderTag, true);

            updateSwitchImages(ProfileStore.isMainSwitchOn());
            // Redraws every knob from the backup; a null intent (the first call) gives animated
            // false.
            refreshProfile(ProfileStore.getPendingProfile(), animated);
        }
    };

    /**
     * Any profile change reloads the knobs from the pending profile, with animation.
     */
    BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProfile(ProfileStore.getPendingProfile(), true);
        }
    };

    BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be long enough for every volume tag in use, as the comment below
            // explains.
            byte[] values = intent.getByteArrayExtra("volumes");

            // Indices 2i and 2i+1 are the idle and dynamic knobs of the i-th speaker in advanced
            // mode (simple mode has the one pair, tags 0 and 1). The extra must be long enough for
            // every volume tag, e.g. 8 bytes when speaker 4 is present.
            for (int i = 0; i < (PreferencesHelper.isAdvancedSettingsEnabled() ? channelIds.size() : defaultChannelCount / 2); i++) {
                // Indices 2i and 2i+1 of allKnobs are always a volume pair, because buildKnobs
                // adds each speaker's idle and dynamic knobs before any other knob.
                SeekArc knob = allKnobs.get(2 * i);
                knob.setProgress(values[(int) knob.getTag()], true);

                knob = allKnobs.get(2 * i + 1);
                knob.setProgress(values[(int) knob.getTag()], true);
            }

            // Jumps back to the first page and selects its first knob so the master knob shows a
            // volume that just arrived.
            showPage(0, true);
            knobClickListener.onClick(allKnobs.get(0));

            refreshResetButton(true, true);
        }
    };


    /**
     * Same speaker check as connectionReceiver, then refreshes the sound title and the tone panel
     * label for the new ECU.
     */
    BroadcastReceiver carEcuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!channelIds.equals(EcuSoundConfig.getSpeakers())) {
                cancelClickListener.onClick(null);
                return;
            }

            soundTitleLabel.setText(EcuSoundConfig.getSoundTitle(EcuSoundConfig.getSoundIndex(false)));
            updateMaxhaustLabel();
        }
    };

    /**
     * Only the switch artwork depends on this broadcast.
     */
    BroadcastReceiver switchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSwitchImages(ProfileStore.isMainSwitchOn());
        }
    };

    /**
     * Compares the stored profile bytes with the edited backup; Arrays.equals is also true when
     * both are null.
     */
    private boolean hasUnsavedChanges() {
        byte[] original = ProfileStore.getProfileValues();
        byte[] modified = ProfileStore.getProfileBackup();

        if (Arrays.equals(original, modified)) {
            return false;
        }

        return true;
    }

    /**
     * Shown only when the gas pedal info is 0 or -3, the firmware version is not 0, and it has not
     * been shown yet on this instance.
     */
    private void showGasPedalInfo() {
        int gasPedal = ProfileStore.getGasPedalInfo();
        if (gasPedal != 0 && gasPedal != -3) {
            return;
        }

        if (BoosterManager.getFirmwareVersion() == 0) {
            return;
        }

        if (gasPedalInfoShown) {
            return;
        }

        // Set before switching fragments, so later clicks on tag 13 skip it.
        gasPedalInfoShown = true;

        InfoFragment infoFragment = InfoFragment.newInstance(InfoFragment.InfoType.infoTypeGasPedal);
        AppDelegate.switchFragment(infoFragment, AppDelegate.AnimationType.animationTypeUpDown, true, null);
    }

    /**
     * With protocol version 1 the first idle and dynamic knobs (tags 0 and 1) move together: a new
     * value on one is copied to the other.
     */
    private void syncSingleKnob() {
        if (BoosterManager.getProtocolVersion() != 1) {
            return;
        }

        int tag = (int) activeKnobs.get(0).getTag();
        // Knobs other than tags 0 and 1 have no partner.
        if (tag > 1) {
            return;
        }

        // keep idle and dynamic volume knobs in step
        int index = tag == 0 ? 1 : 0;
        // allKnobs indices 0 and 1 hold tags 0 and 1 in both modes, so the index can be chosen
        // from the tag directly.
        allKnobs.get(index).setProgress(activeKnobs.get(0).getProgress(), false);
    }

    /**
     * A gas pedal info of -1 adds " RPM", 1 adds " Pedal", and any other value leaves the base
     * title.
     */
    private String getPedalLabel() {
        switch (ProfileStore.getGasPedalInfo()) {
            case -1: {
                return pedalKnobTitles[1] + " RPM";
            }
            case 1: {
                return pedalKnobTitles[1] + " Pedal";
            }
            default:
                return pedalKnobTitles[1];
        }
    }

    /**
     * Maps the pager's scroll progress onto the page buttons and the category indicator, and
     * selects a knob when a page settles.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            updatePageIndicator(pos, posOffset);

            // With several speakers in advanced mode, the dynamic volume page sits between volume
            // and RPM, so the category lags the pager by one: pager 2 (RPM) is category 1. At
            // pager 0 the result is negative, and positionIndicator clamps it to the first button.
            int categoryPosition = channelIds.size() > 1 && PreferencesHelper.isAdvancedSettingsEnabled() ? pos - 1 : pos;

            positionIndicator(categoryPosition, posOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Selecting a page also activates its first knob through showPage.
            showPage(position, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    // shows, scales and positions the two page buttons for the categories that span two pages
    private void updatePageIndicator(int pos, float posOffset){
        // Simple mode has no two-page categories, so the page buttons stay hidden.
        if (!PreferencesHelper.isAdvancedSettingsEnabled()) {
            pageButtonsHolder.setVisibility(View.INVISIBLE);
            return;
        }

        // Scroll progress as a fraction of the last pager index; with pageTotal 5, pager 4 at
        // offset 0.5 gives 0.9.
        float pt = (pos + posOffset) / (pageTotal);

        // With pageTotal 5: mid 0.6 (pedal page), end 0.8 (left tone panel), midmax 0.7. The
        // buttons grow in between and sit still from end on.
        float mid = (float) (pageTotal - 2) / pageTotal;
        float end = (float) (pageTotal - 1) / pageTotal;
        float midmax = (end - mid) * 0.5f + mid;

        if (pt <= mid) {

            // With one speaker the front volume page has no second page, so below mid nothing is
            // shown.
            if (channelIds.size() == 1){
                pageButtonsHolder.setVisibility(View.INVISIBLE);
                return;
            }
        }
        else {
            if (pt > mid && pt < midmax) {
                // Grows from 0 to 1.2; pt 0.65 with mid 0.6 and midmax 0.7 gives 0.05 / 0.1 * 1.2
                // = 0.6.
                float factor = (pt - mid) / (midmax - mid) * 1.2f;
                pageButtonsHolder.setVisibility(View.VISIBLE);
                pageButtonsHolder.setScaleX(factor);
                pageButtonsHolder.setScaleY(factor);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
                // Half the holder width minus a stroke inset on both sides, so the indicator fills
                // one button; horizontalBias 0 puts it on page_1.
                params.width = (int) (pageButtonsHolder.getWidth() / 2 - pageButtonsHolder.getHeight() * pageStrokeRatio * 2);
                params.horizontalBias = 0;
                params.matchConstraintPercentHeight = (1 - pageStrokeRatio * 2);
                pageIndicator.setLayoutParams(params);

                styleIndicator(pageIndicator);
                return;
            }

            if (pt > midmax && pt < end) {
                // Settles from 1.2 back to 1 between midmax and end; at pt 0.75 it is 1.2 - 0.5 *
                // 0.2 = 1.1.
                float factor = 1.2f - (pt - midmax) / (end - midmax) * 0.2f;
                pageButtonsHolder.setVisibility(View.VISIBLE);

                pageButtonsHolder.setScaleX(factor);
                pageButtonsHolder.setScaleY(factor);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
                params.width = (int) (pageButtonsHolder.getWidth() / 2 - pageButtonsHolder.getHeight() * pageStrokeRatio * 2);
                params.horizontalBias = 0;
                params.matchConstraintPercentHeight = (1 - pageStrokeRatio * 2);
                pageIndicator.setLayoutParams(params);

                styleIndicator(pageIndicator);
                return;
            }

            if (pt >= end) {
                pageButtonsHolder.setVisibility(View.VISIBLE);
                pageButtonsHolder.setScaleX(1);
                pageButtonsHolder.setScaleY(1);

                // Past the last page, or resting on it, the indicator keeps its last position.
                if (pt > 1 || (pt == 1 && posOffset == 0)) {
                    return;
                }

                // Moving between the two tone panels, the indicator slides with posOffset and
                // shrinks to 70% height halfway: offset 0.5 gives seed max(0, 0) * 0.3 + 0.7 =
                // 0.7.
                float offset = posOffset * 2;
                float seed = Math.max(1 - offset, offset - 1) * 0.3f + 0.7f;

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
                params.width = (int) (pageButtonsHolder.getWidth() / 2 - pageButtonsHolder.getHeight() * pageStrokeRatio * 2);
                params.horizontalBias = posOffset;
                params.matchConstraintPercentHeight = (seed - pageStrokeRatio * 2);
                pageIndicator.setLayoutParams(params);

                styleIndicator(pageIndicator);
                return;
            }
        }

        // From here on the code handles the front volume pair, which only exists with several
        // speakers.
        if (channelIds.size() == 1) {
            return;
        }

        // With pageTotal 5: start 0.4 (RPM page), first 0.2 (dynamic volume page), startmid 0.3.
        // The buttons appear while scrolling back from RPM toward the volume pages.
        float start = (float) (pageTotal - 3) / pageTotal;
        float first = 1f / pageTotal;

        float startmid = ((start - first) * 0.5f) + first;

        // From the RPM page onward (up to mid) the buttons are hidden.
        if (pt >= start) {
            pageButtonsHolder.setVisibility(View.INVISIBLE);
            return;
        }

        if (pt < start && pt > startmid) {
            // Both terms are negative, so the ratio is positive: pt 0.35 gives (-0.05) / (-0.1) *
            // 1.2 = 0.6.
            float factor = (pt - start) / (startmid - start) * 1.2f;
            pageButtonsHolder.setVisibility(View.VISIBLE);

            pageButtonsHolder.setScaleX(factor);
            pageButtonsHolder.setScaleY(factor);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
            params.width = (int) (pageButtonsHolder.getWidth() / 2 - pageButtonsHolder.getHeight() * pageStrokeRatio * 2);
            params.horizontalBias = 1;
            params.matchConstraintPercentHeight = (1 - pageStrokeRatio * 2);
            pageIndicator.setLayoutParams(params);

            styleIndicator(pageIndicator);
            return;
        }

        if (pt < startmid && pt > first) {
            // pt 0.25 gives 1.2 - 0.5 * 0.2 = 1.1, reaching 1 at first; horizontalBias 1 keeps the
            // indicator on page_2.
            float factor = 1.2f - (pt - startmid) / (first - startmid) * 0.2f;
            pageButtonsHolder.setVisibility(View.VISIBLE);

            pageButtonsHolder.setScaleX(factor);
            pageButtonsHolder.setScaleY(factor);

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
            params.width = (int) (pageButtonsHolder.getWidth() / 2 - pageButtonsHolder.getHeight() * pageStrokeRatio * 2);
            params.horizontalBias = 1;
            params.matchConstraintPercentHeight = (1 - pageStrokeRatio * 2);
            pageIndicator.setLayoutParams(params);

            styleIndicator(pageIndicator);
            return;
        }

        // Between the two volume pages the indicator follows posOffset, as for the tone panels.
        if (pt < first) {
            pageButtonsHolder.setVisibility(View.VISIBLE);
            pageButtonsHolder.setScaleX(1);
            pageButtonsHolder.setScaleY(1);

            if (posOffset < 0){
                return;
            }

            float offset = posOffset * 2;
            float seed = Math.max(1 - offset, offset - 1) * 0.3f + 0.7f;

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pageIndicator.getLayoutParams();
            params.width = (int) (pageButtonsHolder.getWidth() / 2 - pageButtonsHolder.getHeight() * pageStrokeRatio * 2);
            // Before layout the holder width is 0, so the width falls back to the fixed button
            // height minus the insets.
            if (pageButtonsHolder.getWidth() == 0){
                params.width = (int) (pageButtonsHeight - pageButtonsHeight * pageStrokeRatio * 2);
            }
            params.horizontalBias = posOffset;
            params.matchConstraintPercentHeight = (seed - pageStrokeRatio * 2);
            pageIndicator.setLayoutParams(params);

            styleIndicator(pageIndicator);
        }
    }

    /**
     * Moves the pager, then activates the knob that opens the page and enables or disables master
     * knob touch. Position 0 covers volume, and the numbers after it follow the multi-speaker
     * advanced layout.
     */
    private void showPage(int pos, boolean smoothScroll) {
        selectedPage = pos;
        setViewPagerItem(selectedPage, smoothScroll);

        // The knob indexes below assume buildKnobs has run; with no knobs yet only the pager
        // moves.
        if (allKnobs.size() == 0){
            return;
        }

        int newPage = pos;

        // With one speaker there is no dynamic volume page, so positions after 0 move up by one to
        // share case numbers with the multi-speaker layout: pager 1 (RPM) becomes case 2.
        if (newPage > 0 && channelIds.size() == 1 && PreferencesHelper.isAdvancedSettingsEnabled()) {
            newPage += 1;
        }

        // Stores max(1, page) in displayedPage.
        updateLastPage(newPage);
        Logger.logInfo("page :" + newPage);

        // Advanced allKnobs order is 2n volume knobs (n speakers), 4 RPM, 2 pedal, 4 left tone and
        // 2 right tone, which gives the offsets 2n, 2n+4, 2n+6 and 2n+10 below.
        if (PreferencesHelper.isAdvancedSettingsEnabled()){
            switch (newPage) {
                case 0: {
                    knobClickListener.onClick(allKnobs.get(0));
                    break;
                }
                case 1: {
                    knobClickListener.onClick(allKnobs.get(1));
                    break;
                }
                case 2: {
                    // First RPM knob; with three speakers that is index 6.
                    knobClickListener.onClick(allKnobs.get(channelIds.size() * 2));
                    break;
                }
                case 3: {
                    knobClickListener.onClick(allKnobs.get((channelIds.size() * 2) + 4));
                    break;
                }
                case 4: {
                    // Tone pages return early and so skip the re-enable below: when paired or
                    // empty on an ECU other than maxhaustEcu, the master knob stops taking touches
                    // while the label covers the panel.
                    knobClickListener.onClick(allKnobs.get((channelIds.size() * 2) + 6));
                    BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
                    if (connectionState != BoosterManager.ConnectionState.boosterConnectionStatePaired && connectionState != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                        return;
                    }

                    if (!EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu)) {
                        masterKnob.setTouchListenerState(false);
                    }
                    return;
                }
                case 5: {
                    knobClickListener.onClick(allKnobs.get((channelIds.size() * 2) + 10));
                    BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
                    if (connectionState != BoosterManager.ConnectionState.boosterConnectionStatePaired && connectionState != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                        return;
                    }

                    if (!EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu)) {
                        masterKnob.setTouchListenerState(false);
                    }

                    return;
                }
                default: {
                    return;
                }
            }

            // Reached only from cases 0 to 3, which re-enable touch after a tone page may have
            // turned it off.
            masterKnob.setTouchListenerState(true);
        }
        else{
            // Simple allKnobs order is idle 0, dynamic 1, RPM 2 to 4 and tone 5.
            switch (newPage) {
                case 0: {
                    knobClickListener.onClick(allKnobs.get(0));
                    break;
                }
                case 1: {
                    knobClickListener.onClick(allKnobs.get(2));
                    break;
                }
                case 2: {
                    // The single tone knob page follows the same ECU rule as the advanced tone
                    // panels.
                    knobClickListener.onClick(allKnobs.get(5));
                    BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
                    if (connectionState != BoosterManager.ConnectionState.boosterConnectionStatePaired && connectionState != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                        return;
                    }

                    if (!EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu)) {
                        masterKnob.setTouchListenerState(false);
                    }

                    return;
                }
                default: {
                    Logger.logInfo("unkown page");
                    return;
                }
            }
            masterKnob.setTouchListenerState(true);
        }
    }

    /**
     * page_1 moves to the left page of a pair and page_2 to the right one. The pairs are pages 0/1
     * and pageTotal-1/pageTotal, and on any other page a click does nothing.
     */
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.page_1: {
                    if (selectedPage == 1) {
                        showPage(0, true);
                        return;
                    }

                    if (selectedPage == pageTotal) {
                        showPage(pageTotal - 1, true);
                        return;
                    }
                    break;
                }
                case R.id.page_2: {
                    if (selectedPage == 0) {
                        showPage(1, true);
                        return;
                    }

                    if (selectedPage == pageTotal - 1) {
                        showPage(pageTotal, true);
                        return;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Places the category indicator with a bias from 0 to 1 across the buttons. With pageCount 4,
     * pos 1 and offset 0.5, the bias is 1.5 / 3 = 0.5.
     */
    private void positionIndicator(int pos, float posOffset) {
        float newpos = pos + posOffset;
        float fpos = (newpos) / (pageCount - 1);
        // The indicator shrinks to 70% height mid-swipe and returns to full height at whole
        // positions: offset 0.5 gives 0.7, and 0 or 1 gives 1.
        float factor = Math.max(1 - posOffset * 2, posOffset * 2 - 1) * 0.3f + 0.7f;

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) categoryIndicator.getLayoutParams();
        // One button's width minus a stroke-scaled inset on each side, using sizes measured after
        // layout.
        params.width = (int) ((settingButtonsHolder.getWidth() / pageCount) - (settingButtonsHolder.getHeight() * indicatorStrokeRatio * 2));

        // A negative category from the dynamic volume page offset, or a position past the last
        // button, is clamped, with no shrinking.
        if (fpos < 0) {
            fpos = 0;
            factor = 1;
        } else if (fpos > 1) {
            fpos = 1;
            factor = 1;
        }

        params.horizontalBias = fpos;

        // Subtracts three stroke widths from the height percentage, so even at full size the
        // indicator stays inside the outline.
        params.matchConstraintPercentHeight = (factor - indicatorStrokeRatio * 3);

        categoryIndicator.setLayoutParams(params);

        styleIndicator(categoryIndicator);
    }

    /**
     * Tag 2 asks for the dynamic volume knob: with several speakers in advanced mode it has its
     * own page, otherwise it sits on page 0 next to idle and is selected directly.
     */
    private void selectCategory(int tag, boolean smoothScroll) {
        if (tag == 2) {
            if (channelIds.size() > 1 && PreferencesHelper.isAdvancedSettingsEnabled()){
                showPage(1, smoothScroll);
            }
            else{
                // showPage selects allKnobs[0] first, so the extra click moves the selection to
                // the dynamic knob.
                showPage(0, smoothScroll);
                knobClickListener.onClick(allKnobs.get(1));
            }

            return;
        }

        showPage(0, smoothScroll);
    }

    /**
     * Makes the clicked knob the only active one and loads its range and value into the master
     * knob.
     */
    View.OnClickListener knobClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SeekArc seekArc = (SeekArc) view;
            int tag = (int) seekArc.getTag();

            // Tag 13, the second pedal knob, may first open the gas pedal info screen.
            if (tag == 13){
                showGasPedalInfo();
            }

            if (activeKnobs.size() == 1 && seekArc == activeKnobs.get(0)) {
                // already the only active knob
            } else if (activeKnobs.size() > 1) {
                // With more than one active knob a click only deselects the knob, if it is one of
                // them.
                if (!activeKnobs.contains(seekArc)) {
                    return;
                }

                seekArc.setActivationState(false);
                activeKnobs.remove(seekArc);
                return;
            } else {
                // Clears any previous selection before activating the clicked knob.
                for (int i = 0; i < activeKnobs.size(); i++) {
                    SeekArc prevSeekArc = activeKnobs.get(i);
                    prevSeekArc.setActivationState(false);
                    activeKnobs.remove(prevSeekArc);

                }

                seekArc.setActivationState(true);
                // The range must change before updateKnobValue sets the progress; the tag 17 knob,
                // for example, spans 1500 to 4000.
                masterKnob.setRange(seekArc.getRange());

                if (!activeKnobs.contains(seekArc)) {
                    activeKnobs.add(seekArc);
                }
            }

            // Also runs when the knob was already active, to reload its value into the master
            // knob.
            updateKnobValue(true);
        }
    };

    /**
     * displayedPage is never below 1; other methods shown here do not read it.
     */
    private void updateLastPage(int pos) {
        int page = Math.max(1, pos);

        if (page == displayedPage) {
            return;
        }

        displayedPage = page;
    }

    /**
     * Mirrors the single active knob into the master knob; with zero or several active knobs it
     * only logs.
     */
    private void updateKnobValue(boolean animated) {
        if (activeKnobs.size() == 0) {
            Logger.logInfo("NO active knobs!!!");
            return;
        }

        if (activeKnobs.size() > 1) {
            Logger.logInfo("multiple active knobs!!!");
            return;
        }

        SeekArc knob = activeKnobs.get(0);

        masterKnob.setProgress(knob.getProgress(), animated);
    }

    /**
     * Loads every knob from the backup byte at its tag. In simple mode the shared volume pair then
     * shows the integer average over speakers: idle values 40 and 45 display 42.
     */
    private void updateKnobValues(boolean animated) {
        byte[] values = ProfileStore.getProfileBackup();

        for (int i = 0; i < allKnobs.size(); i++) {
            SeekArc knob = allKnobs.get(i);
            // The tag must be below the backup length; the highest tag built is 19.
            knob.setProgress(values[(int) knob.getTag()], animated);
        }

        if (!PreferencesHelper.isAdvancedSettingsEnabled()){
            int avVolume = 0;
            int avDynamic = 0;

            ArrayList<Integer> ids = new ArrayList<>(EcuSoundConfig.getSpeakers());

            for (int i = 0; i < ids.size(); i++) {
                int index = 2 * (ids.get(i) - 1);
                avVolume += values[index];
                avDynamic += values[index + 1];
            }

            // Integer division truncates toward zero.
            avVolume /= ids.size();
            avDynamic /= ids.size();

            allKnobs.get(0).setProgress(avVolume, animated);
            allKnobs.get(1).setProgress(avDynamic, animated);
        }
    }

    /**
     * Order matters: views are found first, and the master holder height is set before
     * setupResetButton reads it. channelIds and the page counts exist before styling and knob
     * building. Knobs exist before connectionReceiver selects one, and the settings holder is
     * hidden and then popped in.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.profile_settings, container, false);
        Toolbar toolbar = AppDelegate.setupToolbar(rootView, null, false);

        if (toolbar != null) {
            toolbar.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        }

        findViews();

        bindRootTouch();

        bindListeners();

        // Makes the master knob area square-ish and bounded by both screen dimensions.
        knobMasterHolder.getLayoutParams().height = (int) Math.min(maxWidth, maxHeight);

        // Emptied here; refreshProfile or restoreTitle fills it later.
        titleEdit.setText("");

        bindEditorAction();

        //================================================================================== setup views

        channelIds = new ArrayList<>(EcuSoundConfig.getSpeakers());

        // Number of category buttons: 4 in advanced mode, 3 in simple mode.
        pageCount = PreferencesHelper.isAdvancedSettingsEnabled() ? defaultPageCount : defaultPageCount - 1;
        pageTotal = PreferencesHelper.isAdvancedSettingsEnabled() ? channelIds.size() == 1 ? defaultPageCount : defaultPageCount + 1 : defaultChannelCount;
        // The final value is 5 with several speakers (six pages) and 4 with one (five pages), the
        // last pager index in advanced mode.
        pageTotal = channelIds.size() != 1 ? defaultPageCount + 1 : defaultPageCount;

        styleSettingsHolder();
        styleCategoryButtons();
        updateTitleTextSize();
        // Must run after the styling steps and before setupResetButton and the connectionReceiver
        // call, which both use the knobs.
        buildKnobs();
        styleButton(soundControl);
        setupSaveButton();
        setupResetButton();
        refreshResetButton(false, false);
        animateVisibility(settingButtonsHolder, false, false);
        // A null intent marks this as the initial, unanimated sync.
        connectionReceiver.onReceive(getContext(), null);

        // After hiding without animation, the pop-in animation is posted 10 ms later on the main
        // thread's handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateVisibility(settingButtonsHolder, true, true);
            }
        }, 10);

        return rootView;
    }

    /**
     * The receivers are registered here and unregistered in onDestroy. The knob lists are created
     * before any view exists so receivers and listeners never see them null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            senderTag = getArguments().getInt("senderTag");
            newProfile = getArguments().getBoolean("newProfile");
            newTitle = getArguments().getString("newPrTitle");
            initForSoundSelection = getArguments().getBoolean("initForSoundSelection");
        }

        allKnobs = new ArrayList<>();
        activeKnobs = new ArrayList<>();

        // 10 matches none of the positions pageClickListener checks until showPage sets a real
        // page.
        selectedPage = 10;

        registerReceivers(true);
    }

    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    void showSaveDialog(){
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                alertDialogBuilder
                        .setTitle(" ")
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.profileSettings_saveChanges_alert_Msg))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // A null view is enough, since saveClickListener does not read it.
                                saveClickListener.onClick(null);
                            }
                        })
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No" asks the booster to reread the profile, restores the backup
                                // from stored values so no unsaved difference remains, and goes
                                // back.
                                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(1, 1));
                                ProfileStore.setProfileBackup(ProfileStore.getProfileValues());
                                AppDelegate.handleBack();
                            }
                        });
                AppDelegate.showDialog(alertDialogBuilder);
            }
        });
    }

    /**
     * Offline it goes back at once. When paired or empty it asks to save if the knob values or the
     * title differ from the stored profile, and goes back otherwise.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
            if (connectionState == BoosterManager.ConnectionState.boosterConnectionStatePaired || connectionState == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                // updateProfileTitle with false only compares, so a changed title counts as an
                // unsaved change without being written.
                if (hasUnsavedChanges() || updateProfileTitle(titleEdit.getText().toString(), false)) {
                    showSaveDialog();
                } else {
                    AppDelegate.handleBack();
                }
            } else {
                AppDelegate.handleBack();
                return;
            }

            // Hides the keyboard after a prompt or back navigation on the connected path; the
            // offline path returned above.
            AppDelegate.toggleKeyboard(titleEdit, false);
        }
    };

    /**
     * Toggles title editing, but an empty title or one containing "~" cannot leave edit mode.
     */
    View.OnClickListener titleEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isValidTitle(titleEdit.getText().toString())) {
                return;
            }

            setTitleEditing(!titleEditButton.isSelected(), true);
        }
    };

    /**
     * While editing, the title is focusable, red, with the cursor at the end, and the keyboard is
     * open. On leaving edit mode the title turns white, and a changed title reveals the reset
     * control; it is only stored when saved.
     */
    private void setTitleEditing(boolean enabled, boolean animated) {
        // The edit button's selected state doubles as the editing flag that the toggles read.
        AppDelegate.toggleKeyboard(titleEdit, enabled);
        titleEditButton.setSelected(enabled);
        titleEditButton.setImageTintList(ColorStateList.valueOf(enabled ? getResources().getColor(R.color.appColor) : getResources().getColor(R.color.white)));

        titleEdit.setClickable(enabled);
        titleEdit.setFocusable(enabled);
        titleEdit.setFocusableInTouchMode(enabled);

        if (!enabled) {
            if (updateProfileTitle(titleEdit.getText().toString(), false)) {
                refreshResetButton(true, true);
            }

            if (!animated) {
                titleEdit.setTextColor(whiteColor);
                return;
            }

            // ArgbEvaluator blends each colour channel over 500 ms, instead of counting through
            // the packed int values.
            AnimationHelper.animateIntProperty(titleEdit, "textColor", redColor, whiteColor, longFadeDuration, null).setEvaluator(new ArgbEvaluator());
            return;
        }

        titleEdit.setSelection(titleEdit.getText().length());

        if (!animated) {
            titleEdit.setTextColor(redColor);
            return;
        }

        AnimationHelper.animateIntProperty(titleEdit, "textColor", whiteColor, redColor, longFadeDuration, null).setEvaluator(new ArgbEvaluator());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reset control reflects both knob and title differences each time the screen returns.
        refreshResetButton(hasUnsavedChanges() || updateProfileTitle(titleEdit.getText().toString(), false), true);

        // New profiles start in edit mode with their proposed title; existing ones start
        // read-only.
        if (newProfile) {
            restoreTitle();
        }

        if (!newProfile) {
            setTitleEditing(false, false);
        }

        soundTitleLabel.setText(EcuSoundConfig.getSoundTitle(EcuSoundConfig.getSoundIndex(false)));

        // An initialised store shows the demo switch images; otherwise the images follow the main
        // switch state.
        showDemoSwitch(ProfileStore.isInitialized());

        // Cleared before switching, so this opens the sound list only once.
        if (initForSoundSelection){
            initForSoundSelection = false;
            Fragment fragment = new SoundsListFragment();

            AppDelegate.switchFragment(fragment, AppDelegate.AnimationType.animationTypeLeftRight, true, null);
        }
    }

    /**
     * Hides the keyboard so it does not stay up over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        AppDelegate.toggleKeyboard(titleEdit, false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        registerReceivers(false);
    }

    private void setViewPagerItem(int pos, boolean smoothScroll) {
        settingsPager.setCurrentItem(pos, smoothScroll);
    }

    /**
     * Each receiver listens for one local broadcast action; the same five are removed together.
     */
    private void registerReceivers(boolean register){
        if (register){
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(profileReceiver, new IntentFilter("boosterProfileChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(volumeReceiver, new IntentFilter("volumeSettingUpdate"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(carEcuReceiver, new IntentFilter("carECUChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(switchStateReceiver, new IntentFilter("boosterDelegateSwitchStateChanged"));
        }
        else{
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(profileReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(volumeReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(carEcuReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(switchStateReceiver);
        }
    }

    /**
     * Pill background for buttons. soundControl gets its own colour and a radius from 10% of
     * available height. The resting elevation of 70 is what setButtonPressed lowers to 5 while
     * pressed.
     */
    private void styleButton(View view) {
        GradientDrawable db = new GradientDrawable();
        db.setColor(buttonBackgroundColor);

        // Unspecified measure pass so getMeasuredHeight works before layout.
        view.measure(0, 0);

        int cornerSize;
        if (view == soundControl) {
            db.setColor(AppDelegate.getAppContext().getResources().getColor(R.color.button_background_profileSettings));
            cornerSize = (int) (AppDelegate.getAvailableHeight(true, false) * 0.1f);
        } else {
            cornerSize = view.getMeasuredHeight();
        }

        db.setCornerRadius(cornerSize / 2);
        db.setStroke(1, 0xFF000000);
        view.setBackground(db);
        view.setElevation(70);
        view.setOnTouchListener(touchListener);
    }

    /**
     * Rebuilt on every call because the indicator's height changes during scrolling; the radius
     * stays half the measured height.
     */
    private void styleIndicator(View indicator) {
        GradientDrawable indicatorDb = new GradientDrawable();
        indicatorDb.setColor(getResources().getColor(R.color.appColor));
        indicatorDb.setCornerRadius(indicator.getMeasuredHeight() / 2);
        indicator.setBackground(indicatorDb);
    }

    private void setBluetoothIcon(boolean connected) {
        Drawable d = (connected) ?
                AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.bluetooth_active) :
                AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.bluetooth_inactive);

        bluetoothImage.setImageDrawable(d);
    }

    /**
     * Buttons map to category 0 to 3. With several speakers in advanced mode, every category
     * except volume moves one page right to skip the dynamic volume page; with one speaker,
     * showPage does the shift.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int offset = channelIds.size() > 1 && view.getId() != R.id.profileSettings_button_volume && PreferencesHelper.isAdvancedSettingsEnabled() ? 1 : 0;

            int pos = 0;
            switch (view.getId()) {
                case R.id.profileSettings_button_volume:
                    pos = 0;
                    break;
                case R.id.profileSettings_button_rpm:
                    pos = 1;
                    break;
                case R.id.profileSettings_button_extras:
                    pos = 2;
                    break;
                case R.id.profileSettings_button_maxhaust:
                    pos = 3;
                    break;
            }

            showPage(pos + offset, true);
        }
    };

    /**
     * Returns early when the view already has the requested visibility. Animated hide grows to
     * 1.1, then shrinks to 0 before INVISIBLE. Unanimated show scales 0 to 1 in 1 ms. Animated
     * show bounces 0.5 to 1.1 to 0.9 to 1.
     */
    private void animateVisibility(final View v, final boolean show, final boolean animated) {
        if ((!show && v.getVisibility() == View.INVISIBLE) || (show && v.getVisibility() == View.VISIBLE)) {
            return;
        }

        float startScale, endScale;
        int duration;
        Runnable endAction;

        if (!show) {
            if (!animated) {
                v.setVisibility(View.INVISIBLE);
                return;
            }

            startScale = 1;
            endScale = 1.1f;
            duration = 200;

            endAction = new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.scaleView(v, 1.1f, 0f, 200, 0.5f, 0.5f, new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            };
        }
        else if (!animated) {
            startScale = 0f;
            endScale = 1f;
            duration = 1;
            endAction = null;
        }
        else {
            // The entrance is 400 ms while the master knob does not exist yet, and 200 ms
            // afterwards.
            duration = masterKnob != null ? 200 : 400;
            startScale = 0.5f;
            endScale = 1.1f;

            endAction = new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.scaleView(v, 1.1f, 0.9f, 200, 0.5f, 0.5f, new Runnable() {
                        @Override
                        public void run() {
                            AnimationHelper.scaleView(v, 0.9f, 1f, 200, 0.5f, 0.5f, null);
                        }
                    });
                }
            };
        }

        AnimationHelper.scaleView(v, startScale, endScale, duration, 0.5f, 0.5f, endAction);
    }

    /**
     * Handles raw touches on the save and sound buttons. A press is shown on down, and the action
     * runs only if the finger lifts inside the view; lifting outside or a cancel releases with no
     * action. Returning true consumes every event.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    setButtonPressed(view, true, false, true);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Raw coordinates are screen-based, matching isTouchInside's screen rectangle.
                    if (!isTouchInside(view, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                        setButtonPressed(view, false, false, true);
                        return true;
                    }

                    // performClick keeps accessibility click handling; the real action follows in
                    // setButtonPressed.
                    view.performClick();

                    setButtonPressed(view, false, true, true);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    setButtonPressed(view, false, false, true);
                    break;
                }
            }

            return true;
        }
    };

    /**
     * Press vibrates for 10 ms and either dims the save button's shadow or drops another view's
     * elevation to 5. Release restores elevation 70 and, if action is set, runs
     * switchClickListener for the save button or soundSelectClickListener for others.
     */
    private void setButtonPressed(final View view, final boolean pressed, final boolean action, boolean animated) {
        float oldElevation = view.getElevation();

        if (pressed) {
            AppDelegate.vibrate(10);

            if (view == saveButton) {
                float startAlpha = view.getAlpha();

                // If the shadow is blinking, the fade starts near the blink's current level, taken
                // from the animator's fraction before it is cancelled.
                if (null != blinkAnimator && blinkAnimator.isRunning()) {
                    startAlpha = 1 - blinkAnimator.getAnimatedFraction();
                    blinkAnimator.cancel();
                }

                AnimationHelper.animateFloatProperty(shadowImage, "alpha", startAlpha, 0.2f, shortFadeDuration, null);
            } else {
                view.setElevation(5);
            }
        } else {
            view.setElevation(70);

            if (view != saveButton) {
                if (action) {
                    soundSelectClickListener.onClick(view);
                }
            } else {
                AnimationHelper.animateFloatProperty(shadowImage, "alpha", 0.2f, 1f, shortFadeDuration, null);

                if (action) {
                    switchClickListener.onClick(view);
                }
            }
        }

        if (animated) {
            // The elevation was already set above, so the animation runs from the old value to the
            // new one; the save button's elevation does not change.
            AnimationHelper.animateFloatProperty(view, "elevation", oldElevation, view.getElevation(), shortFadeDuration, null);
        }
    }

    /**
     * Leaves title editing first, then opens the sound list for maxhaustEcu or an info screen for
     * any other ECU.
     */
    private View.OnClickListener soundSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            setTitleEditing(false, false);

            Fragment fragment;
            AppDelegate.AnimationType animationType;

            if (EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu)) {
                fragment = new SoundsListFragment();
                animationType = AppDelegate.AnimationType.animationTypeLeftRight;
            } else {
                fragment = InfoFragment.newInstance(InfoFragment.InfoType.infoTypeChangeSound);
                animationType = AppDelegate.AnimationType.animationTypeUpDown;
            }

            AppDelegate.switchFragment(fragment, animationType, true, null);
        }
    };

    /**
     * An initialised store sends a one-byte settings read (0xf0); otherwise a switch read is sent
     * with no payload.
     */
    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ProfileStore.isInitialized()){
                ByteArrayOutputStream report = new ByteArrayOutputStream();
                report.write(0xf0);

                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypSettings, BoosterManager.Opcode.sendOpcodeRead, report.toByteArray());

                return;
            }

            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypSwitch, BoosterManager.Opcode.sendOpcodeRead, null);
        }
    };

    /**
     * getDrawingRect is in view-local coordinates, so it is shifted by the view's screen position
     * before comparing with raw touch coordinates.
     */
    private boolean isTouchInside(View view, int x, int y) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);

        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        rect.offset(xy[0], xy[1]);

        return rect.contains(x, y);
    }

    /**
     * New profiles send the typed title with the Ack opcode. Otherwise, when paired or empty, it
     * sends a settings packet starting with 0xfa, with the title appended only if it changed and
     * the protocol version is not 1, then closes through the cancel path 200 ms later.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (newProfile) {
                // String.getBytes uses the platform default charset.
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeAck, titleEdit.getText().toString().getBytes());
            }
            else {
                BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
                if (connectionState == BoosterManager.ConnectionState.boosterConnectionStatePaired || connectionState == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                    ByteArrayOutputStream report = new ByteArrayOutputStream();
                    report.write(0xfa);

                    // With true, a changed title is also written into ProfileStore's title list
                    // before sending.
                    if (updateProfileTitle(titleEdit.getText().toString(), true)) {
                        if (BoosterManager.getProtocolVersion() != 1) {
                            // write(byte[]) is inherited from OutputStream, which declares
                            // IOException, so the catch is needed to compile.
                            try {
                                report.write(titleEdit.getText().toString().getBytes());

                            } catch (IOException e) {
                                e.printStackTrace();
                                AppDelegate.showErrorDialog(1001);
                                return;
                            }
                        }
                    }

                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypSettings, BoosterManager.Opcode.sendOpcodeRead, report.toByteArray());
                }

                // Runs offline too; cancelClickListener shows the save prompt again if
                // hasUnsavedChanges still finds a difference.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cancelClickListener.onClick(null);
                    }
                }, 200);
            }
        }
    };

    /**
     * Returns true only when a pending profile exists (1-based, 0 means none) and newTitle differs
     * from its stored title. With refreshUI the new title is also stored through setProfileTitles.
     */
    private boolean updateProfileTitle(String newTitle, boolean refreshUI) {
        if (ProfileStore.getPendingProfile() == 0) {
            return false;
        }

        int pendingProfileIndex = ProfileStore.getPendingProfile() - 1;
        ArrayList<String> titles = new ArrayList<>(ProfileStore.getProfileTitles());

        // Titles are compared with equals, so case or whitespace differences count as changes.
        if (newTitle.equals(titles.get(pendingProfileIndex))) {
            return false;
        }

        if (refreshUI) {
            titles.set(pendingProfileIndex, newTitle);
            ProfileStore.setProfileTitles(titles, true);
        }

        Logger.logInfo("old title: " + titles.get(pendingProfileIndex) + " new title: " + newTitle);
        return true;
    }

    /**
     * Offline, the backup is reset to the stored values, which discards edits. Index 0 shows the
     * no-sound text, and new profiles keep the typed title. Every knob and then the master knob
     * are reloaded.
     */
    private void refreshProfile(int index, boolean animated) {
        if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePaired
                && BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
            ProfileStore.setProfileBackup(ProfileStore.getProfileValues());
        }

        refreshResetButton(hasUnsavedChanges(), animated);

        if (index == 0) {
            titleEdit.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.soundmodule_no_sound));
        } else if (!newProfile) {
            titleEdit.setText(ProfileStore.getProfileTitles().get(index - 1));
        }

        soundTitleLabel.setText(EcuSoundConfig.getSoundTitle(EcuSoundConfig.getSoundIndex(false)));

        // updateKnobValues must run first so the active knob holds fresh data before it is copied
        // into the master knob.
        updateKnobValues(animated);
        updateKnobValue(animated);
    }

    /**
     * New profiles never show the reset control.
     */
    private void refreshResetButton(boolean show, boolean animated) {
        if (newProfile) {
            return;
        }

        resetButton.setActive(show, animated);
    }

    /**
     * The labels are added after the knobs, so the FrameLayouts draw them above the tone knobs.
     * Non-null fields mean they are already shown, which makes repeated calls do nothing.
     */
    private void setMaxhaustLabelVisible(boolean show) {
        if (!show) {
            if (null == maxhaustLabelLeft) {
                return;
            }

            leftPanel.removeView(maxhaustLabelLeft);
            rightPanel.removeView(maxhaustLabelRight);

            maxhaustLabelLeft = null;
            maxhaustLabelRight = null;

            return;
        }

        if (null != maxhaustLabelLeft) {
            return;
        }

        maxhaustLabelLeft = new TextView(AppDelegate.getCurrentActivity());
        // Text scales uniformly between 10 and 20 dp in 1 dp steps to fit the panel.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(maxhaustLabelLeft, 10, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        maxhaustLabelLeft.setText(AppDelegate.replaceBrandName(getResources().getString(R.string.profile_settings_category_maxahust)));
        maxhaustLabelLeft.setGravity(Gravity.CENTER);
        maxhaustLabelLeft.setBackgroundColor(0xCC272727);
        maxhaustLabelLeft.setTextColor(0xFFFFFFFF);
        maxhaustLabelLeft.setOnClickListener(null);
        leftPanel.addView(maxhaustLabelLeft);

        maxhaustLabelRight = new TextView(AppDelegate.getCurrentActivity());
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(maxhaustLabelRight, 10, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
        maxhaustLabelRight.setText(AppDelegate.replaceBrandName(getResources().getString(R.string.profile_settings_category_maxahust)));
        maxhaustLabelRight.setGravity(Gravity.CENTER);
        maxhaustLabelRight.setBackgroundColor(0xCC272727);
        maxhaustLabelRight.setTextColor(0xFFFFFFFF);
        maxhaustLabelRight.setOnClickListener(null);
        rightPanel.addView(maxhaustLabelRight);
    }

    /**
     * Ready state forces the blue images. An initialised store leaves the demo images from
     * showDemoSwitch alone. Blue stops the blink, and red starts it.
     */
    private void updateSwitchImages(boolean show) {
        if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady) {
            show = true;
        }

        if (ProfileStore.isInitialized()){
            return;
        }

        if (show) {
            saveImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.profile_settings_switch_blue_above));
            shadowImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.profile_settings_switch_blue_below));

            setBlinkAnimation(false);
        } else {
            saveImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.profile_settings_switch_red_above));
            shadowImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.profile_settings_switch_red_below));

            setBlinkAnimation(true);
        }
    }

    /**
     * Alpha pulses from 1 to 0.2 over 1000 ms, reversing endlessly; a running blink is not
     * restarted.
     */
    private void setBlinkAnimation(boolean on) {
        if (!on) {
            if (null != blinkAnimator && blinkAnimator.isRunning()) {
                blinkAnimator.cancel();
            }

            return;
        }

        if (null != blinkAnimator && blinkAnimator.isRunning()) {
            return;
        }

        blinkAnimator = AnimationHelper.animateFloatProperty(shadowImage, "alpha", 1f, 0.2f, 1000, null);
        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
    }

    /**
     * Without demo mode, the images fall back to the main switch state.
     */
    private void showDemoSwitch(boolean show) {
        if (!show){
            updateSwitchImages(ProfileStore.isMainSwitchOn());
            return;
        }

        saveImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.profile_settings_demo_blue_front));
        shadowImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.profile_settings_demo_blue_back));

        setBlinkAnimation(false);
    }

    /**
     * Logs the error text and returns false for an empty title or one with "~".
     */
    private boolean isValidTitle(String title){
        if(title.contains("~") || title.length() <= 0){
            Logger.logError(AppDelegate.getCurrentActivity().getResources().getString(R.string.invalid_character_title));
            return false;
        }

        return true;
    }

    /**
     * Serves a fixed list of prebuilt page views, in the order buildKnobs chose; each view is its
     * own key object.
     */
    public class ProfilePagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        ProfilePagerAdapter(ArrayList<View> views){
            // Copies the list so later changes to the caller's list do not alter the page count.
            this.views = new ArrayList<>(views);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = views.get(position);
            // A view can have only one parent, so a page still attached elsewhere is detached
            // before being added again.
            if (view.getParent() != null) {
                ( (ViewGroup) view.getParent() ).removeView(view);
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            // Removes the page from the pager but keeps the view in the list for reuse.
            container.removeView( (View) item);
        }
    }
}
