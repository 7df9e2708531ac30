/*
 * Shows a screen with two collapsible number pickers: one chooses how the car's buttons switch
 * profiles, the other chooses a kickdown profile and a return timer. Each choice the user settles
 * on is written to the booster. The pickers are rebuilt and the labels reloaded from ProfileStore
 * on every onResume, and a local connection-state broadcast also triggers this. When a picker
 * stops scrolling, the shared scroll listener updates the labels and calls sendProfileChange,
 * which sends a packet only while paired and only if the value differs from the stored one. In
 * presented mode the kickdown area is hidden and the car picker starts open. A choice made there
 * is stored and closes the screen.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ChangingMethodsFragment extends Fragment
{
    /**
     * Set from the arguments in onCreate. When true, the screen shows only the car-button picker
     * and returns to the root fragment after a choice.
     */
    private boolean presentedView;

    private ImageView carImage;
    private ImageView kickdownImage;
    private TextView carLabel;
    private TextView kickdownLabel;
    private NumberPicker carPicker;
    private NumberPicker kickdownProfilePicker;
    private NumberPicker kickdownTimePicker;

    /**
     * Kept so bindViews and configureVisibility can look up views after onCreateView has inflated
     * the layout.
     */
    private View rootView;

    /**
     * The flag travels in the arguments bundle and is read back in onCreate(Bundle).
     */
    public static ChangingMethodsFragment newInstance(boolean presentedView)
    {
        ChangingMethodsFragment fragment = new ChangingMethodsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isPresentedView", presentedView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments the flag keeps its default of false, which gives the full screen with
        // the kickdown area.
        if (getArguments() != null)
            presentedView = getArguments().getBoolean("isPresentedView");

        // Paired with the unregister in onDestroy(). Both use the current activity's
        // LocalBroadcastManager.
        setReceiverRegistered(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_profile_changing,
                container, false);
        AppDelegate.setupToolbar(rootView,
                AppDelegate.getCurrentActivity().getResources().getString(R.string.changing_method_title),
                true);

        // Views must be bound here, before onResume, because configureVisibility and
        // refreshSelection use them.
        bindViews();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // configureVisibility runs first so that picker ranges and displayed values exist before
        // refreshSelection sets values into them.
        configureVisibility();
        refreshSelection();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        setReceiverRegistered(false);
    }

    private View.OnClickListener carButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Toggles the picker open or closed. setPickerEnabled also animates the container
            // height and turns the arrow image.
            setPickerEnabled(carPicker, !carPicker.isEnabled(), true);
        }
    };

    private View.OnClickListener kickdownClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // canChangeKickdown may show a message, a dialog or another fragment instead; in that
            // case the kickdown picker stays as it is.
            if (!canChangeKickdown()) return;

            setPickerEnabled(kickdownProfilePicker, !kickdownProfilePicker.isEnabled(), true);
        }
    };

    private NumberPicker.OnScrollListener pickerScrollListener = new NumberPicker.OnScrollListener()
    {
        @Override
        public void onScrollStateChange(NumberPicker picker, int scrollState)
        {
            // Only a settled picker is acted on, so intermediate positions during a fling send
            // nothing.
            switch (scrollState)
            {
                case SCROLL_STATE_IDLE:
                    if (picker == carPicker)
                    {
                        // The car picker's entry at selectedProfile-1 means car profiles handle
                        // the buttons, so the kickdown picker is collapsed.
                        if (carPicker.getValue() == ProfileStore.getSelectedProfile()-1)
                            setPickerEnabled(kickdownProfilePicker, false, true);

                        int index = picker.getValue();
                        carLabel.setText(BoosterUtils.getLocalizedTitles().get(index));
                        // getKickdownSummary also moves the kickdown pickers back to the positions
                        // that match the stored kickdown settings.
                        kickdownLabel.setText(getKickdownSummary(ProfileStore.getKickdownProfile()));
                        // Picker indexes start at 0 while stored changing methods start at 1, so
                        // index 2 is sent as method 3.
                        sendProfileChange(index+1, 1);

                        if (presentedView)
                        {
                            ProfileStore.setChangingMethod(picker.getValue() + 1);
                            AppDelegate.popToRootFragment();
                        }
                    }
                    else
                    {
                        // für Profil 'inaktiv': Zeit auf 'inaktiv' setzen
                        if (kickdownProfilePicker.getValue() == 0)
                        {
                            // Profile index 0 forces the time back to index 0 as well. The message
                            // appears only when the user moved the time picker while no profile is
                            // chosen.
                            kickdownTimePicker.setValue(0);

                            if (picker == kickdownTimePicker)
                            {
                                ProgressHelper.showProgressMessage(getResources().getString(R.string.changingProfileMethods_kickdown_invalidProfile));
                            }
                            kickdownLabel.setText(getPickerText(kickdownProfilePicker, 0));
                        }
                        else
                        {
                            // The label is the profile text, the localized "back" word and the
                            // time text; for example, time index 4 ends the label with "30s".
                            String summary = getPickerText(kickdownProfilePicker, kickdownProfilePicker.getValue())
                                    + " "
                                    + getResources().getString(R.string.changingProfileMethods_kickdown_back)
                                    + " "
                                    + getPickerText(kickdownTimePicker, kickdownTimePicker.getValue());

                            kickdownLabel.setText(summary);
                        }

                        // Index 0 on either picker means inactive and is sent as -2. Other profile
                        // indexes map through the profiles order, so order [2, 1, 3] with index 1
                        // gives profile 2, and time index 4 gives timer 3.
                        int profileValue = kickdownProfilePicker.getValue() == 0 ? -2 : ProfileStore.getProfilesOrder().get(kickdownProfilePicker.getValue()-1);
                        int timerValue = kickdownTimePicker.getValue() == 0 ? -2 : kickdownTimePicker.getValue()-1;

                        // The timer goes above the lowest eight bits and the profile into them:
                        // timer 3 with profile 2 gives (3 << 8) | 2 = 770.
                        sendProfileChange((timerValue << 8) | profileValue, 2);
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver profileReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Re-runs onResume(), which rebuilds the pickers and reloads labels and selection from
            // ProfileStore after a connection state change.
            onResume();
        }
    };

    /**
     * Must run after rootView is inflated. The two control views are the tap targets that open and
     * close each picker.
     */
    private void bindViews()
    {
        carLabel                  = rootView.findViewById(R.id.changingMethods_label_carButtons);
        carPicker                 = rootView.findViewById(R.id.changingMethods_picker_carButtons);
        carImage                  = rootView.findViewById(R.id.changingMethods_image_carButtons);
        kickdownLabel             = rootView.findViewById(R.id.changingMethods_label_kickdown);
        kickdownProfilePicker     = rootView.findViewById(R.id.changingMethods_picker_kickdownProfile);
        kickdownTimePicker        = rootView.findViewById(R.id.changingMethods_picker_kickdownTime);
        kickdownImage             = rootView.findViewById(R.id.changingMethods_image_kickdown);

        rootView.findViewById(R.id.changingMethods_control_carButtons).setOnClickListener(carButtonClickListener);
        rootView.findViewById(R.id.changingMethods_control_kickdown).setOnClickListener(kickdownClickListener);
    }

    /**
     * Returns the kickdown label text and, as a side effect, moves both kickdown pickers to the
     * matching positions.
     */
    private String getKickdownSummary(int value)
    {
        // Fahrzeugtasten auf letztem Eintrag (CarProfiles)
        if (carPicker.getValue() == ProfileStore.getSelectedProfile()-1) return getResources().getString(R.string.car_profiles_text);

        // Values from -3 to 0 mean no kickdown profile; anything above 0 or below -3 counts as a
        // set profile.
        boolean profileChange = (value > 0) || (value < -3);

        if (!profileChange)
        {
            // Both pickers go to index 0, their inactive entries. A value of -1 returns the
            // not-available text, while -2, -3 or 0 return the inactive text.
            kickdownProfilePicker.setValue(0);
            kickdownTimePicker.setValue(0);

            if (value == -1)
                return getResources().getString(R.string.function_availability_not_available);

            return getResources().getString(R.string.changingProfileMethods_kickdown_inactive);
        }
        else
        {
            // indexOf gives -1 for a profile missing from the order, which lands on index 0.
            // Otherwise the position shifts up by one to skip the inactive entry.
            int kickdownProfileIndex = ProfileStore.getProfilesOrder().indexOf(ProfileStore.getKickdownProfile())+1;

            kickdownProfilePicker.setValue(kickdownProfileIndex);
            // A stored timer of -2 maps to index 0 ("never"), and other timers shift up by one;
            // for example, timer 3 shows index 4, "30s".
            int kickdownTimerIndex = ProfileStore.getKickdownTimer() == -2 ? 0 : ProfileStore.getKickdownTimer() + 1;
            kickdownTimePicker.setValue(kickdownTimerIndex);

            String summary = getPickerText(kickdownProfilePicker, kickdownProfileIndex)
                    + " "
                    + getResources().getString(R.string.changingProfileMethods_kickdown_back)
                    + " "
                    + getPickerText(kickdownTimePicker, kickdownTimerIndex);

            return summary;
        }
    }

    private void refreshSelection()
    {
        // Stored methods start at 1, and values of 0 or below clamp to index 0; for example,
        // method 3 selects index 2.
        int carSelection = Math.max(0, ProfileStore.getChangingMethod()-1);
        carLabel.setText(BoosterUtils.getLocalizedTitles().get(carSelection));
        carPicker.setValue(carSelection);

        kickdownLabel.setText(getKickdownSummary(ProfileStore.getKickdownProfile()));
    }

    private void configureVisibility()
    {
        // Each picker is set up and then collapsed without animation. In presented mode the car
        // picker is then opened again, also without animation.
        setupPicker(carPicker);
        setPickerEnabled(carPicker, false, false);

        // PresentedView: nur Fahrzeugtasten, Kickdown-Bereich ausblenden
        if (presentedView)
        {
            setPickerEnabled(carPicker, true, false);
            // The kickdown pickers are not set up in this mode, so they get no scroll listener and
            // no displayed values.
            rootView.findViewById(R.id.changingMethods_kickdownArea).setVisibility(View.GONE);
        }
        else
        {
            setupPicker(kickdownProfilePicker);
            setupPicker(kickdownTimePicker);
            setPickerEnabled(kickdownProfilePicker, false, false);
        }
    }

    /**
     * Maps a picker index to its displayed text. The profile picker's index 0 and the time
     * picker's indexes 0 and 1 are fixed words.
     */
    private String getPickerText(NumberPicker picker, int index)
    {
        if (picker == kickdownProfilePicker)
        {
            // keine Profileinstellung eingeben
            if (index == 0) return getResources().getString(R.string.changingProfileMethods_kickdown_inactive);

            // alle anderen Einträge
            return ProfileStore.getProfileTitles().get(ProfileStore.getProfilesOrder().get(index - 1) - 1);
        }
        else if (picker == kickdownTimePicker)
        {
            // keine Zeiteinstellung eingeben
            if (index == 0) return getResources().getString(R.string.changingProfileMethods_kickdown_never);
            // Index 1 means an immediate return. From index 2 on, each step adds ten seconds, so
            // index 4 shows "30s" and the last index, 19, shows "180s".
            if (index == 1) return getResources().getString(R.string.changingProfileMethods_kickdown_immediately);

            // alle anderen Einträge
            return 10 * (index-1) + "s";
        }

        // Reached only for a picker that is neither kickdown picker.
        return "Unknown";
    }

    private void setupPicker(NumberPicker picker)
    {
        // All pickers share one scroll listener, which tells them apart by reference.
        picker.setOnScrollListener(pickerScrollListener);
        setDividerColor(picker, getResources().getColor(R.color.appColor));
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);

        ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams) picker.getLayoutParams();
        // Two list items tall, the same height setPickerEnabled expands the container to.
        layout.height = getItemHeight();

        if (picker == carPicker)
        {
            ArrayList<String> values = BoosterUtils.getLocalizedTitles();
            picker.setMinValue(0);
            // The range matches the localized titles one to one, so picker index n shows title n.
            picker.setMaxValue(values.size()-1);
            picker.setDisplayedValues(values.toArray(new String[values.size()]));
        }
        else if (picker == kickdownProfilePicker)
        {
            picker.setMinValue(0);
            // One extra slot at index 0 holds the inactive entry, so three ordered profiles give
            // the range 0 to 3.
            picker.setMaxValue(ProfileStore.getProfilesOrder().size());

            String[] displayedValues = new String[ProfileStore.getProfilesOrder().size() + 1];

            for (int i = 0; i < displayedValues.length; i++)
            {
                displayedValues[i] = getPickerText(picker, i);
            }

            picker.setDisplayedValues(displayedValues);
        }
        else if (picker == kickdownTimePicker)
        {
            picker.setMinValue(0);
            // Twenty entries: never, immediately, then 10s through 180s.
            picker.setMaxValue(19);

            String[] displayedValues = new String[20];

            for (int i = 0; i < displayedValues.length; i++)
            {
                displayedValues[i] = getPickerText(picker, i);
            }

            picker.setDisplayedValues(displayedValues);
        }
        else
            ProgressHelper.logInfo("Unknown");
    }

    private void setPickerEnabled(final NumberPicker picker, boolean enabled, boolean animated)
    {
        // Returning when the state already matches stops repeated calls from re-running the height
        // change and rotation.
        if (enabled == picker.isEnabled()) return;

        picker.setEnabled(enabled);

        final ConstraintLayout container = (ConstraintLayout) picker.getParent();

        // Opening animates from the container's current height to two list items and turns the
        // image from 0 to 90 degrees. Closing goes from two list items to a height of 0 and turns
        // the image back to 0 degrees.
        int startHeight = container.getHeight();
        int endHeight = getItemHeight();
        float startRotation = 90f;
        float endRotation = 0f;

        if (!enabled)
        {
            startHeight = getItemHeight();
            endHeight = 0;
        }
        else
        {
            startRotation = 0f;
            endRotation = 90f;
        }

        // Keeps the two kickdown pickers enabled or disabled together.
        if (picker == kickdownProfilePicker)
            kickdownTimePicker.setEnabled(enabled);

        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();

        if (!animated)
        {
            // Without animation the height is set at once, and the image rotation uses a 1 ms
            // duration.
            params.height = endHeight;
            container.setLayoutParams(params);

            if (picker == carPicker)
                AnimationHelper.rotateViewLinear(carImage, startRotation, endRotation, 1, null);
            else
                AnimationHelper.rotateViewLinear(kickdownImage, startRotation, endRotation, 1, null);
        }
        else
        {
            // Each animation frame writes the interpolated height back into the layout params,
            // over 300 ms to match the image rotation.
            ValueAnimator parentAnimation = ValueAnimator.ofInt(startHeight, endHeight);

            parentAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    params.height = (int) valueAnimator.getAnimatedValue();
                    container.setLayoutParams(params);
                }
            });

            parentAnimation.setDuration(300);
            parentAnimation.setInterpolator(new LinearOutSlowInInterpolator());
            parentAnimation.start();

            if (picker == carPicker)
                AnimationHelper.rotateViewLinear(carImage, startRotation, endRotation, 300, null);
            else
                AnimationHelper.rotateViewLinear(kickdownImage, startRotation, endRotation, 300, null);
        }
    }

    /**
     * Returns true only when the kickdown picker may be opened. Every false path first shows a
     * message, a dialog or the kickdown info screen.
     */
    private boolean canChangeKickdown()
    {
        float fw = BoosterManager.getFirmwareVersion();

        // A firmware version of 0 skips all further checks and allows the change.
        if (fw == 0) return true;

        // With the car picker on the car-profile entry, kickdown cannot be set, so the car picker
        // is opened instead.
        if (carPicker.getValue() == ProfileStore.getSelectedProfile()-1)
        {
            ProgressHelper.showProgressMessage(getResources().getString(R.string.changingProfileMethods_kickdown_carProfile));
            setPickerEnabled(carPicker, true, true);
            return false;
        }

        // Stored kickdown values -1, 0 and -3 block opening; -2 and all other values allow it.
        switch (ProfileStore.getKickdownProfile())
        {
            case -1: // keine hud
                ProgressHelper.showProgressMessage(getResources().getString(R.string.function_availability_hud_not_available));
                return false;
            case -2: // geht immer
                return true;
            case 0:  // beschreibungslog
            case -3:
                fw = BoosterManager.getFirmwareVersion();
                // Firmware below 10.5 gets an update dialog and anything else gets the kickdown
                // info screen; for example, 10.4 shows the dialog.
                if (fw != 0 && fw < 10.5f)
                    showFirmwareDialog();
                else
                    AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeKickdown), AppDelegate.AnimationType.animationTypeUpDown, true, null);
                return false;
        }

        return true;
    }

    private int getItemHeight()
    {
        TypedValue typedValue = new TypedValue();
        AppDelegate.getCurrentActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        // Resolves the theme's preferred list item height to pixels for the current display.
        int itemHeight = (int) typedValue.getDimension(getResources().getDisplayMetrics());

        return itemHeight * 2;
    }

    private void showFirmwareDialog()
    {
        // Built and shown on the current activity's UI thread, so the dialog can be requested from
        // any thread.
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.dlcenter_check_update_button))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.update_firmware_text))
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null)
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.download_center_install_button), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                ArrayList<String> updateServices = new ArrayList<String>();
                                // The positive button starts an update limited to the sound
                                // booster update service.
                                updateServices.add(UpdateManager.soundBoosterUpdateUrlKey);

                                UpdateManager updateManager = UpdateManager.getInstance();
                                updateManager.startUpdate(updateServices, null);
                            }
                        });

                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * Kind 1 sends a changing method in one byte, and kind 2 sends a packed kickdown timer and
     * profile in two bytes. Either is skipped if it equals the stored value.
     */
    private void sendProfileChange(int profile, int kind)
    {
        switch (BoosterManager.getConnectionState())
        {
            // Packets go out only while paired. The empty-booster state and all other states show
            // a message and send nothing.
            case boosterConnectionStatePaired: {

                if (kind == 1)
                {
                    // gleiches Profil nicht nochmal senden
                    if (profile == ProfileStore.getChangingMethod())
                        return;

                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypChangingMethod, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(profile, 1));
                }
                else
                {
                    // gleiches Profil nicht nochmal senden
                    if (profile == ((ProfileStore.getKickdownTimer() << 8) | ProfileStore.getKickdownProfile()))
                        return;

                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypKickdownProfile, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(profile, 2));
                }

                break;
            }
            case boosterConnectionStateEmptyBooster: {
                ProgressHelper.showProgressMessage(getResources().getString(R.string.empty_booster_alert_title));

                break;
            }
            default: {
                ProgressHelper.showProgressMessage(getResources().getString(R.string.HUDErrorBoosterConnection));
                break;
            }
        }
    }

    // ########## Helper
    private void setDividerColor(NumberPicker picker, int color)
    {
        // Sets the divider by reflection on NumberPicker's private selection divider field. If no
        // field has that name, nothing changes.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();

        for (Field pf : pickerFields)
        {
            if (pf.getName().equals("mSelectionDivider"))
            {
                pf.setAccessible(true);

                try
                {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    // An alpha of 150 out of 255 makes the divider partly transparent.
                    colorDrawable.setAlpha(150);

                    pf.set(picker, colorDrawable);
                }
                catch (Exception e)
                {
                    // A failed write is only logged, which leaves the default divider in place.
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    private void setReceiverRegistered(boolean registered)
    {
        // The receiver listens only for the local action "boosterConnectionStateChanged".
        if (registered)
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(profileReceiver, new IntentFilter("boosterConnectionStateChanged"));
        else
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(profileReceiver);
    }
}
