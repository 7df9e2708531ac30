/*
 * Runs the home screen that shows and adjusts the booster's speaker volumes. It has one master
 * knob and two side knobs, a main switch, a reset button, a Bluetooth icon and the profile title.
 * ProfileStore supplies per-speaker byte pairs; applyBandVolumes averages them onto the side
 * knobs, and showProfile also places the master knob there and stores that position in
 * currentVolume as the baseline. Dragging the master knob makes interpolateVolume scale every
 * speaker pair from that baseline and send the result through BoosterManager. Local broadcasts,
 * registered in onCreate and unregistered in onDestroy, redraw the screen when the connection,
 * profile, volumes, ECU or switch state change.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeFragment extends Fragment {
    /**
     * Inflated in onCreateView; bindViews and every setup method read from it, so they only work
     * after inflation.
     */
    private View rootView;

    private boolean refreshPending = false;

    private ImageView bluetoothImage;
    private ConstraintLayout equaliserButton;
    private TextView profileTitleLabel;

    private ImageView soundTitleImage;

    private View volumeContainerIdle;
    private TextView volumeKnobLabelIdle;
    private ConstraintLayout volumeKnobHolderIdle;

    private View volumeContainerDynamic;
    private TextView volumeKnobLabelDynamic;
    private ConstraintLayout volumeKnobHolderDynamic;

    private ConstraintLayout volumeKnobHolderMaster;
    private ImageView switchImage;
    private ImageView switchImageShadow;
    private Button switchButton;
    /**
     * The looping pulse on the switch shadow, null until setPulseAnimation first starts it; kept
     * so a press or a switch update can cancel it.
     */
    private ObjectAnimator shadowAnimator;

    private ConstraintLayout resetButton;
    private AnimatedCheckView resetView;

    private SeekArc masterKnob;
    private SeekArc idleKnob;
    private SeekArc dynamicKnob;

    /**
     * Starts at 0, so a first knob move whose whole value is 0 is ignored.
     */
    private int lastKnobProgress;
    /**
     * Master-knob baseline set by showProfile: interpolateVolume measures every move from it, and
     * the reset button returns the knob to it.
     */
    private int currentVolume;

    /**
     * Computed once when the class loads; onCreateView sizes the master knob holder to the smaller
     * of this and MAX_HEIGHT, e.g. a 1080 px width gives 756.
     */
    private static final float MAX_WIDTH = AppDelegate.getScreenWidth() * 0.7f;
    private static final float MAX_HEIGHT = AppDelegate.getAvailableHeight(true, true) * 0.45f;

    private static final int buttonBackgroundColor = AppDelegate.getCurrentActivity().getResources().getColor(R.color.button_background);

    private View.OnClickListener equaliserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the profile settings screen with sender 0 and an up-down transition, pushing
            // it on top of this fragment.
            AppDelegate.switchFragment(ProfileSettingsFragment.newInstanceForSender(0), AppDelegate.AnimationType.animationTypeUpDown, true, null);
            // This makes onResume() reload the pending profile when this fragment becomes active again.
            refreshPending = true;
        }
    };

    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Interpolating to currentVolume gives a factor of 0, so each speaker byte goes back
            // to its stored profile value, and that is sent to the booster.
            updateResetView(false, true);
            masterKnob.setProgress(currentVolume, true);
            interpolateVolume(currentVolume, true, true);
        }
    };

    private View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Once ProfileStore is initialized, a settings read with a one-byte argument is sent;
            // before that, a switch read with no payload.
            if (ProfileStore.isInitialized()) {
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypSettings, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(0x00F0, 1));
            } else {
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypSwitch, BoosterManager.Opcode.sendOpcodeRead, null);
            }
        }
    };

    /**
     * Attached only to the master knob in setupKnobs, so only that knob's moves reach
     * interpolateVolume and the booster.
     */
    SeekArc.OnSeekArcChangeListener knobChangeListener = new SeekArc.OnSeekArcChangeListener() {
        @Override
        public void onProgressChanged(SeekArc seekArc, float progress) {
            // lastKnobProgress holds the last handled knob progress, so a move that keeps the
            // same whole value sends nothing. The knob change is applied without animation and is
            // sent to the booster.
            if (lastKnobProgress != (int) seekArc.getProgress()) {
                lastKnobProgress = (int) seekArc.getProgress();

                updateResetView(true, true);
                interpolateVolume((int) seekArc.getProgress(), false, true);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
        }
    };

    private View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Down presses the button, cancel releases it, and up either releases it or, when the
            // finger is still over the button, releases it and runs the switch action through
            // animatePress.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    animatePress(view, true, false, true);
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    animatePress(view, false, false, true);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Raw screen coordinates are checked against the button's on-screen rectangle,
                    // so lifting the finger outside the button does not toggle it.
                    if (!isPointInView(view, (int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                        animatePress(view, false, false, true);
                    } else {
                        view.performClick();
                        animatePress(view, false, true, true);
                    }

                    break;
                }
            }

            // Every event is consumed, including moves, so this listener keeps receiving the
            // stream through to ACTION_UP.
            return true;
        }
    };

    // receivers

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is null only when onCreateView calls this receiver directly, so the first
            // draw sets the knobs without animation.
            boolean animateVolumes = (intent != null);

            BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();

            // Empty-booster and paired states show the active Bluetooth icon and leave demo mode;
            // the ready state shows the inactive icon and forces the switch on; other states
            // change nothing here before the common refresh below.
            switch (connectionState) {
                case boosterConnectionStateEmptyBooster:
                case boosterConnectionStatePaired: {
                    setBluetoothIcon(true);
                    showDemoState(false);
                    break;
                }

                case boosterConnectionStateReady: {
                    setBluetoothIcon(false);
                    updateSwitch(true);
                    break;
                }

                default: {
                    break;
                }
            }

            updateSwitch(ProfileStore.isMainSwitchOn());
            showProfile(ProfileStore.getPendingProfile(), animateVolumes);
        }
    };

    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProfile(ProfileStore.getPendingProfile(), true);
        }
    };

    private BroadcastReceiver dataSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProfile(ProfileStore.getPendingProfile(), true);
        }
    };

    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry a "volumes" byte array laid out like the profile data; the
            // average of the two sides moves the master knob, but currentVolume is left unchanged.
            byte[] volumes = intent.getByteArrayExtra("volumes");
            int avarage = applyBandVolumes(volumes, true);
            masterKnob.setProgress(avarage, true);

            // The reset view is activated because the knobs now differ from the stored profile.
            updateResetView(true, true);
        }
    };

    private BroadcastReceiver ecuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            soundTitleImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(EcuSoundConfig.getEcuDrawable()));
        }
    };

    private BroadcastReceiver switchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSwitch(ProfileStore.isMainSwitchOn());
        }
    };

    // methods

    private int applyBandVolumes(byte[] profileData, boolean animate) {
        // Speaker numbers are 1-based and each speaker owns two adjacent bytes: speaker n reads
        // bytes 2(n-1) and 2(n-1)+1. With speakers [1,3] and bytes 40,60,_,_,20,80, the idle knob
        // gets (40+20)/2=30, the dynamic knob (60+80)/2=70, and the method returns 50.
        List<Integer> speakers = new ArrayList<>(EcuSoundConfig.getSpeakers());

        int leftVolume = 0;
        int rightVolume = 0;

        for (int i = 0; i < speakers.size(); ++i) {
            int index = (speakers.get(i) - 1) * 2;

            leftVolume += profileData[index];
            rightVolume += profileData[index + 1];
        }

        // Integer division truncates; an empty speaker list would make this throw
        // ArithmeticException.
        leftVolume /= speakers.size();
        rightVolume /= speakers.size();

        idleKnob.setProgress(leftVolume, animate);
        dynamicKnob.setProgress(rightVolume, animate);

        return (leftVolume + rightVolume) / 2;
    }

    /**
     * Profile 0 shows the no-connection title; profile n needs at least n titles and uses title
     * n-1, otherwise it logs and returns without touching the knobs.
     */
    private void showProfile(int profile, boolean animateVolumes) {
        String profileTitle;

        if (profile == 0) {
            profileTitle = AppDelegate.getCurrentActivity().getResources().getString(R.string.when_no_boostr_connection);

            // Skips setText when the label already shows this title.
            if (!profileTitleLabel.getText().equals(profileTitle)) {
                profileTitleLabel.setText(profileTitle);
            }
        } else {
            if (ProfileStore.getProfileTitles().size() > profile - 1) {
                profileTitleLabel.setText(ProfileStore.getProfileTitles().get(profile - 1));
            } else {
                Logger.logInfo("Error in setProfileData!!!!");
                return;
            }
        }

        soundTitleImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(EcuSoundConfig.getEcuDrawable()));

        // The averaged volume becomes both the master knob position and the new baseline, and the
        // reset view is dimmed because the knobs now match the profile.
        int volume = applyBandVolumes(ProfileStore.getProfileData(), animateVolumes);
        masterKnob.setProgress(volume, animateVolumes);
        currentVolume = volume;

        updateResetView(false, animateVolumes);
    }

    // Moves each speaker's volume towards 0 or 100 in proportion to how far the master knob left its stored position
    private void interpolateVolume(int toVolume, boolean animate, boolean sendValue) {
        // Each move is computed from the stored profile data, not from the previous move, so
        // dragging back to the baseline restores the exact profile bytes.
        byte[] profileData = ProfileStore.getProfileData();

        // Only the speaker slots are overwritten in the backup array; other bytes keep their
        // backup values before it is stored again.
        byte[] volumes = ProfileStore.getProfileBackup();
        float rf = 0f;

        // rf is the room left in the direction of travel: currentVolume going down, 100 minus it
        // going up; Math.max(1f, rf) avoids dividing by zero at either end.
        if (toVolume < currentVolume) {
            rf = currentVolume;
        } else {
            rf = 100 - currentVolume;
        }

        // From baseline 50 to 75, rf is 50 and vf is 0.5, so a byte of 40 has room 60 and becomes
        // 40+30=70. Going down to 25, vf is -0.5 and 40 becomes 40-20=20.
        float vf = ((float) (toVolume - currentVolume)) / Math.max(1f, rf);
        List<Integer> speakers = new ArrayList<>(EcuSoundConfig.getSpeakers());

        for (int i = 0; i < speakers.size(); ++i) {
            int index = (speakers.get(i) - 1);

            float vl = vf > 0f ? 100 - (int) profileData[index * 2] : (int) profileData[index * 2];
            float vr = vf > 0f ? 100 - (int) profileData[index * 2 + 1] : (int) profileData[index * 2 + 1];

            // The float result is truncated toward zero before being narrowed to a byte.
            volumes[index * 2] = (byte) (int) (profileData[index * 2] + vl * vf);
            volumes[index * 2 + 1] = (byte) (int) (profileData[index * 2 + 1] + vr * vf);
        }

        ProfileStore.setProfileBackup(volumes);
        applyBandVolumes(volumes, animate);

        if (sendValue) {
            // Only the first eight bytes go out, which are the pairs of speakers 1 to 4.
            byte[] dataToSend = Arrays.copyOfRange(volumes, 0, 8);
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypKnobControl, BoosterManager.Opcode.sendOpcodeWrite, dataToSend);
        }
    }

    private void animatePress(View view, boolean pressed, boolean performClick, boolean animate) {
        // The elevation is read before any change, so the animation below runs from the old value
        // to the new one.
        float initial = view.getElevation();

        if (pressed) {
            // Each press vibrates for 10 ms; the switch dims its shadow to 0.2 instead of lowering
            // elevation.
            AppDelegate.vibrate(10);

            if (view == switchButton) {
                float fromAlpha = view.getAlpha();

                // If the pulse is running, the fade starts from 1 minus the pulse's animated
                // fraction and the pulse is cancelled so the two alpha animations do not run
                // together.
                if (shadowAnimator != null && shadowAnimator.isRunning()) {
                    fromAlpha = 1f - shadowAnimator.getAnimatedFraction();
                    shadowAnimator.cancel();
                }

                AnimationHelper.animateFloatProperty(switchImageShadow, "alpha", fromAlpha, 0.2f, 300, null);
            } else {
                view.setElevation(5);
            }
        } else {
            // Every release raises elevation to 70; the switch also fades its shadow back to full
            // and, when performClick is set, runs the switch action.
            view.setElevation(70);

            if (view == switchButton) {
                AnimationHelper.animateFloatProperty(switchImageShadow, "alpha", 0.2f, 1f, 300, null);
                if (performClick) {
                    switchClickListener.onClick(view);
                }
            }
        }

        if (animate) {
            AnimationHelper.animateFloatProperty(view, "elevation", initial, view.getElevation(), 300, null);
        }
    }

    private void showDemoState(boolean showDemo) {
        // Leaving demo mode defers to updateSwitch; since updateSwitch returns early once
        // ProfileStore is initialized, the demo images set here are not replaced by switch
        // updates.
        if (!showDemo) {
            updateSwitch(ProfileStore.isMainSwitchOn());
        } else {
            switchImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.demo_blue_front));
            switchImageShadow.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.demo_blue_back));
            setPulseAnimation(false);
        }
    }

    private void updateResetView(boolean active, boolean animated) {
        resetView.setActive(active, animated);
    }

    /**
     * getDrawingRect is in the view's own coordinates, so it is offset by the on-screen location
     * before comparing with raw touch coordinates.
     */
    private boolean isPointInView(View view, int x, int y) {
        Rect viewRect = new Rect();
        view.getDrawingRect(viewRect);

        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        viewRect.offset(viewLocation[0], viewLocation[1]);

        return viewRect.contains(x, y);
    }

    // setup

    private void setupEqualiserTouch() {
        // A gesture on the whole screen opens the equaliser exactly as tapping the equaliser
        // button does.
        rootView.setOnTouchListener(new TouchCallback(AppDelegate.getCurrentActivity()) {
            @Override
            public void onGesture() {
                equaliserClickListener.onClick(equaliserButton);
            }
        });
    }

    private void bindViews() {
        bluetoothImage = rootView.findViewById(R.id.bluetooth_image);
        equaliserButton = rootView.findViewById(R.id.home_equaliser);
        // The equaliser button is 20% of the screen width wide and the toolbar dimension tall.
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams((int) (AppDelegate.getScreenWidth() * 0.2f), (int) AppDelegate.getCurrentActivity().getResources().getDimension(R.dimen.toolbar_height));
        equaliserButton.setLayoutParams(lp);
        equaliserButton.setOnClickListener(equaliserClickListener);

        profileTitleLabel = rootView.findViewById(R.id.home_profile_title_label);
        soundTitleImage = rootView.findViewById(R.id.home_sound_title_image_view);

        volumeContainerIdle = rootView.findViewById(R.id.home_volume_container_idle);
        volumeKnobLabelIdle = rootView.findViewById(R.id.home_volume_knob_label_idle);
        volumeKnobHolderIdle = rootView.findViewById(R.id.home_volume_knob_holder_idle);

        volumeContainerDynamic = rootView.findViewById(R.id.home_volume_container_dynamic);
        volumeKnobLabelDynamic = rootView.findViewById(R.id.home_volume_knob_label_dynamic);
        volumeKnobHolderDynamic = rootView.findViewById(R.id.home_volume_knob_holder_dynamic);

        volumeKnobHolderMaster = rootView.findViewById(R.id.home_volume_knob_holder_master);

        switchButton = rootView.findViewById(R.id.home_switch_button);
        switchImage = rootView.findViewById(R.id.home_switch_image);
        switchImageShadow = rootView.findViewById(R.id.home_switch_image_shadow);

        resetButton = rootView.findViewById(R.id.home_reset_button);
    }

    private void setupKnobs() {
        // Only the master knob gets the "knobMain" argument and the change listener; the side
        // knobs are only set in code by applyBandVolumes.
        masterKnob = new SeekArc(AppDelegate.getCurrentActivity(), "knobMain");
        volumeKnobHolderMaster.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        volumeKnobHolderMaster.addView(masterKnob);
        masterKnob.setOnSeekArcChangeListener(knobChangeListener);

        idleKnob = new SeekArc(AppDelegate.getCurrentActivity(), null);
        volumeKnobHolderIdle.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        volumeKnobHolderIdle.addView(idleKnob);

        dynamicKnob = new SeekArc(AppDelegate.getCurrentActivity(), null);
        volumeKnobHolderDynamic.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        volumeKnobHolderDynamic.addView(dynamicKnob);
    }

    private void updateTextStyles() {
        // Runs after the first layout pass, copying the dynamic label's pixel size onto the idle
        // label so both match.
        volumeKnobLabelIdle.setTextSize(TypedValue.COMPLEX_UNIT_PX, volumeKnobLabelDynamic.getTextSize());
        profileTitleLabel.setTextColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.appColor));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupSwitchTouch() {
        switchButton.setOnTouchListener(switchTouchListener);
        // Brought to front so the button sits above the switch images and gets the touches.
        switchButton.bringToFront();
    }

    private void setupResetButton() {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) resetButton.getLayoutParams();
        // The height is 11% of the master holder height, which onCreateView sets before calling
        // this method; swapping those two steps would size it from the layout value instead.
        lp.height = (int) (volumeKnobHolderMaster.getLayoutParams().height * 0.11f);
        resetButton.setLayoutParams(lp);

        resetView = new AnimatedCheckView(AppDelegate.getCurrentActivity());
        resetButton.addView(resetView);
        resetButton.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        resetButton.setOnClickListener(resetClickListener);
        resetButton.bringToFront();
    }

    private void playIntroAnimation() {
        // The static flag is set only when the 2-second fade finishes, so the intro plays once per
        // process unless the fragment is rebuilt during the fade.
        if (AppDelegate.introAnimationPlayed) {
            return;
        }

        AnimationHelper.animateFloatProperty(switchImageShadow, "alpha", 0f, 1f, 2000, null);
        AnimationHelper.animateFloatProperty(switchImage, "alpha", 0f, 1f, 2000, new Runnable() {
            @Override
            public void run() {
                AppDelegate.introAnimationPlayed = true;
            }
        });
    }

    private void setBluetoothIcon(boolean active) {
        Drawable drawable = AppDelegate.getCurrentActivity().getResources().getDrawable(active ? R.drawable.bluetooth_active : R.drawable.bluetooth_inactive);
        bluetoothImage.setImageDrawable(drawable);
    }

    private void onLayoutReady() {
        updateTextStyles();
    }

    private void updateSwitch(boolean on) {
        // The ready connection state always shows the switch as on; once ProfileStore is
        // initialized, the images are left as they are.
        if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady) {
            on = true;
        }

        if (ProfileStore.isInitialized()) {
            return;
        }

        // On shows the blue images and stops the pulse; off shows the red images and starts it.
        if (on) {
            switchImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.switch_blue_above));
            switchImageShadow.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.switch_blue_below));
            setPulseAnimation(false);
        } else {
            switchImage.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.switch_red_above));
            switchImageShadow.setImageDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.switch_red_below));
            setPulseAnimation(true);
        }
    }

    private void setPulseAnimation(boolean animate) {
        if (!animate) {
            if (shadowAnimator != null && shadowAnimator.isRunning()) {
                shadowAnimator.cancel();
            }
        } else {
            // The running check keeps repeated off updates from stacking several pulse animators.
            if (shadowAnimator != null && shadowAnimator.isRunning()) {
                return;
            }

            // Shadow alpha goes from 1.0 to 0.2 over one second and then reverses, repeating until
            // cancelled.
            shadowAnimator = AnimationHelper.animateFloatProperty(switchImageShadow, "alpha", 1.0f, 0.2f, 1000, null);
            shadowAnimator.setRepeatCount(ValueAnimator.INFINITE);
            shadowAnimator.setRepeatMode(ValueAnimator.REVERSE);
        }
    }

    private void registerReceivers(boolean register) {
        if (register) {
            // Each receiver listens for one local broadcast name on the current activity's
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(profileReceiver, new IntentFilter("boosterProfileChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(volumeReceiver, new IntentFilter("volumeSettingUpdate"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(ecuReceiver, new IntentFilter("carECUChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(switchStateReceiver, new IntentFilter("boosterDelegateSwitchStateChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(dataSavedReceiver, new IntentFilter("boosterDelegateDataSaved"));

        } else {
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(profileReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(volumeReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(ecuReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(switchStateReceiver);
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(dataSavedReceiver);
        }
    }

    // life cycle

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.logInfo("onCreateView Home");
        // The order matters: views are bound before setup, the master holder height is set before
        // the reset button is sized, and the reset view exists before updateResetView and the
        // direct connection refresh use it.
        rootView = inflater.inflate(R.layout.home_new, container, false);

        Toolbar toolbar = AppDelegate.setupToolbar(rootView,null, false);

        if (toolbar != null) {
            toolbar.setBackgroundColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.transparent));
        }
        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.home_background));

        bindViews();

        setupEqualiserTouch();
        setupKnobs();

        // The smaller of 70% of screen width and 45% of available height, e.g. 756 and 720 give
        // 720, keeps the master knob square within both limits.
        volumeKnobHolderMaster.getLayoutParams().height = (int) Math.min(MAX_WIDTH, MAX_HEIGHT);

        setupSwitchTouch();
        setupResetButton();

        updateResetView(false, false);
        // A direct call with null draws the current connection state, switch and profile without
        // animation.
        connectionReceiver.onReceive(null, null);

        playIntroAnimation();

        // Runs once after the first layout, when label sizes are known, then removes itself.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayoutReady();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Handler handler = new Handler();
        // One second after creation, the tutorial screen opens if the preferences report an app
        // update and the app name matches a fixed value.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean appUpdated = PreferencesHelper.checkAppUpdated();

                if (appUpdated && AppDelegate.getAppName().equals("ExampleBrand")) {
                    AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeTutorial), AppDelegate.AnimationType.animationTypeUpDown, true, null);
                }
            }
        }, 1000);

        // These receivers are unregistered in onDestroy(), so the two calls must stay paired.
        registerReceivers(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the profile when returning from the equaliser screen, then clears the flag so
        // other resumes skip the reload.
        if (refreshPending) {
            refreshPending = false;
            showProfile(ProfileStore.getPendingProfile(), true);
        }

        // The null check makes sure onCreateView has built the views before the demo state is
        // applied.
        if (masterKnob != null) {
            showDemoState(ProfileStore.isInitialized());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the six receivers registered in onCreate.
        registerReceivers(false);
    }
}
