/*
 * Shows the installed software versions and drives the check-for-updates and update flow. Tapping
 * the check control clears updateInfoMap and starts a spinning icon. The spin's start triggers a
 * chain of four version checks (app, booster firmware, car list, sound module), and each one fills
 * updateInfoMap and colors its label. Meanwhile checkUpdateReady polls every two seconds until
 * updateState reaches 2, then enables download and info if anything was found. Download either
 * shows a store dialog for an app update or hands the found keys to UpdateManager. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, resets the screen or leaves
 * it when the booster connection or ECU changes.
 */
package com.PrivoBex.SoundBooster;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SoftwareUpdateFragment extends Fragment {

    /**
     * Computed once, when the class loads. For example, a 1080-pixel-wide screen gives 16.2, which
     * setTextSize reads as scaled pixels.
     */
    private static float cellTextSize = 0.015f * AppDelegate.getScreenWidth();
    private View rootView;
    private TextView carNameLabel1;
    private TextView carNameLabel2;
    private View checkUpdateControl;
    private ImageView checkUpdateImage;
    private TextView checkUpdateLabel;
    private View updateInfoButton;
    private TextView appVersionLabel;
    private TextView boosterFwLabel;
    private TextView boosterHwLabel;
    private TextView bleVersionLabel;
    private TextView carSwLabel;
    private TextView soundModuleLabel;
    private View downloadButton;
    private TextView downloadLabel;
    private View resetButton;
    /**
     * Maps an UpdateManager key to the version text found by the last check. A key is present only
     * when its check returned a non-null version, so an empty map means there is nothing to
     * update.
     */
    private HashMap<String, String> updateInfoMap;
    /**
     * Static, so the value is shared by every instance of this fragment. onCreateView resets it to
     * 0, and the check chain moves it from 1 to 2.
     */
    private static int updateState; // 0: idle, 1: checking, 2: all checked


    //OnClickListener
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network, the check does not start and only an error message is shown.
            if (!PreferencesHelper.isNetworkAvailable()) {
                ProgressHelper.showProgressMessage(getResources().getString(R.string.HUDErrorInternet));
                return;
            }
            // animate only after idle state
            if (updateState != 0) {
                return;
            }

            // Clear update keys
            updateInfoMap.clear();

            // starts rotating icon
            setCheckingState(true);
            // Hides the info button and disables download before the new checks run, so results
            // from an earlier check cannot be acted on meanwhile.
            setUpdateInfoVisible(false);
            setDownloadEnabled(false);

            // poll for progress
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The first poll runs 2000 ms after the tap. checkUpdateReady then
                            // reschedules itself until all four checks have answered.
                            checkUpdateReady();
                        }
                    },
                    2000);
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // start only when there is something to update
            downloadLabel.setEnabled(false);
            // An empty map means the last check found nothing (or no check has run yet), so no
            // update starts.
            if (updateInfoMap == null || updateInfoMap.size() < 1) {
                return;
            }

            // An app update takes priority: only the store dialog is shown, and none of the other
            // found updates start from this tap.
            if (updateInfoMap.get(UpdateManager.appUpdateUrlKey) != null) {
                showAppUpdateDialog();
                return;
            }

            // If UpdateManager returns a message for the reset key, no update starts.
            if (UpdateManager.getInstance().getErrorMessageOrLog(UpdateManager.soundBoosterResetUpdateUrlKey, true) != null) {
                return;
            }

            // start update
            UpdateManager.getInstance().startUpdate(new ArrayList<>(updateInfoMap.keySet()), null);
        }
    };

    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The reset always includes the reset key. The sound module key is added only if its
            // availability check returns a version. The list is final because the callback below
            // adds to it.
            final ArrayList<String> updateList = new ArrayList<>();
            updateList.add(UpdateManager.soundBoosterResetUpdateUrlKey);

            // The progress message stays up until the sound module check answers, and is dismissed
            // right before the update starts.
            ProgressHelper.showProgressStatus(getResources().getString(R.string.HUDPrepareStatus));
            UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundModuleUpdateUrlKey, new UpdateManager.VersionCallback() {
                @Override
                public void onVersionChecked(String version) {
                    if (version != null) {
                        updateList.add(UpdateManager.soundModuleUpdateUrlKey);
                    }

                    ProgressHelper.dismissProgress();
                    UpdateManager.getInstance().startUpdate(updateList, null);
                }
            });
        }
    };

    private View.OnClickListener updateInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the current map, so the next screen lists the updates found by the last
            // check.
            AppDelegate.switchFragment(UpdateInfoFragment.newInstance(updateInfoMap), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
        }
    };


    //Life Cycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because bindViews looks up every control from it.
        rootView = inflater.inflate(R.layout.softwares, container, false);

        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.my_car_background));
        AppDelegate.setupToolbar(rootView, null,true);

        bindViews();

        bindListeners();

        // Disabled download, a hidden info button, an empty map and updateState 0 together form
        // the idle state that checkClickListener requires before it starts a check.
        setDownloadEnabled(false);

        setUpdateInfoVisible(false);
        updateInfoMap = new HashMap<>();
        updateState = 0;

        ConstraintLayout.LayoutParams checkUpdateParams = (ConstraintLayout.LayoutParams)checkUpdateControl.getLayoutParams();

        // The check control becomes a square whose side is 0.8 × 0.35 = 0.28 of the screen width.
        // For example, a 1080-pixel screen gives 302 by 302 pixels.
        checkUpdateParams.width = (int)(AppDelegate.getScreenWidth()*0.8*0.35);
        checkUpdateParams.height = (int)(AppDelegate.getScreenWidth()*0.8*0.35);

        checkUpdateControl.setLayoutParams(checkUpdateParams);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver registered here is removed again in onDestroy().
        registerConnectionReceiver(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The version labels are read again each time onResume() runs, so changes made elsewhere show up.
        updateVersionInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the receiver from both actions registered in onCreate, so it no longer runs
        // after the fragment is destroyed.
        registerConnectionReceiver(false);
    }


    //Private Methods
    private void setCheckingState(final boolean active) {
        // Turning checking on sets state 1, refreshes the labels and starts the spin that launches
        // the checks. Turning it off sets state 0, stops the spin and restores the check caption,
        // but leaves the background color to the caller.
        updateState = active ? 1 : 0;

        if (!active) {
            checkUpdateImage.clearAnimation();
            checkUpdateLabel.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.software_button_check_update));
            return;
        }
        else {
            // Resets every version label to black text before the checks recolor them red or
            // green.
            updateVersionInfo();
        }

        checkUpdateControl.setBackgroundColor(Color.WHITE);
        // The animation is queued on the UI thread, where views may be changed.
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // One full turn around the image center every 2000 ms at constant speed. With
            // Integer.MAX_VALUE repeats, it keeps turning until clearAnimation stops it.
            final RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(2000);
                rotateAnimation.setFillAfter(true);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setRepeatCount(Integer.MAX_VALUE);
                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Each check is started from the previous check's callback, so the order
                        // is always app, booster firmware, car list, sound module. updateState
                        // reaches 2 only after the last one answers.
                        UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.appUpdateUrlKey, new UpdateManager.VersionCallback() {
                            @Override
                            public void onVersionChecked(String version) {
                                if (version != null) {
                                    // A null version means no update for this item: the key stays
                                    // out of the map and the label turns green instead of red.
                                    updateInfoMap.put(UpdateManager.appUpdateUrlKey, version);
                                }
                                animateTextColor(appVersionLabel, version != null);

                                UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundBoosterUpdateUrlKey, new UpdateManager.VersionCallback() {
                                    @Override
                                    public void onVersionChecked(String version) {
                                        if (version != null) {
                                            updateInfoMap.put(UpdateManager.soundBoosterUpdateUrlKey, version);
                                        }
                                        animateTextColor(boosterFwLabel, version != null);

                                        UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.carListUpdateUrlKey, new UpdateManager.VersionCallback() {
                                            @Override
                                            public void onVersionChecked(String version) {
                                                if (version != null) {
                                                    updateInfoMap.put(UpdateManager.carListUpdateUrlKey, version);
                                                }
                                                animateTextColor(carSwLabel, version != null);

                                                UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundModuleUpdateUrlKey, new UpdateManager.VersionCallback() {
                                                    @Override
                                                    public void onVersionChecked(String version) {
                                                        if (version != null) {
                                                            updateInfoMap.put(UpdateManager.soundModuleUpdateUrlKey, version);
                                                        }
                                                        animateTextColor(soundModuleLabel, version != null);

                                                        // allow download after all checked
                                                        updateState = 2;
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                checkUpdateImage.startAnimation(rotateAnimation);
            }
        });
        // The caption switches to the preparing text at once, while the spin itself starts when
        // the queued runnable runs.
        checkUpdateLabel.setText(AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDPrepareStatus));
    }

    private void bindViews() {
        carNameLabel1 = rootView.findViewById(R.id.software_label_car_name_1);
        carNameLabel2 = rootView.findViewById(R.id.software_label_car_name_2);
        checkUpdateControl = rootView.findViewById(R.id.software_check_update_control);
        checkUpdateLabel = rootView.findViewById(R.id.software_label_check_update);
        checkUpdateImage = rootView.findViewById(R.id.software_image_check_update);
        updateInfoButton = rootView.findViewById(R.id.software_button_update_info);
        appVersionLabel = rootView.findViewById(R.id.software_versionApp);
        boosterFwLabel = rootView.findViewById(R.id.software_versionSoundBoosterFW);
        boosterHwLabel = rootView.findViewById(R.id.software_versionSoundBoosterHW);
        bleVersionLabel = rootView.findViewById(R.id.software_versionBLE);
        carSwLabel = rootView.findViewById(R.id.software_versionCarSW);
        soundModuleLabel = rootView.findViewById(R.id.software_versionSoundModule);
        downloadButton = rootView.findViewById(R.id.software_button_download);
        downloadLabel = rootView.findViewById(R.id.software_label_download_button);
        resetButton = rootView.findViewById(R.id.software_button_reset);
    }

    private void bindListeners() {
        // The listeners are fields created with the fragment; attaching them needs the view fields
        // that bindViews has just filled.
        checkUpdateControl.setOnClickListener(checkClickListener);
        downloadButton.setOnClickListener(downloadClickListener);
        resetButton.setOnClickListener(resetClickListener);
        updateInfoButton.setOnClickListener(updateInfoClickListener);
    }

    private void updateVersionInfo() {
        updateCarNameLabels();

        // An exception from the package lookup or from any booster or ECU getter is only logged.
        // Labels set before the failure show new text, and the rest keep their previous text.
        try {
            String version;
            Context context = AppDelegate.getCurrentActivity();

            // Shows the installed package's versionName with a "v" prefix; for example, "1.4" is
            // shown as "v1.4".
            version = "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            appVersionLabel.setText(version);
            appVersionLabel.setTextColor(Color.BLACK);

            boosterFwLabel.setText("v" + BoosterManager.getFirmwareVersion());
            boosterFwLabel.setTextColor(Color.BLACK);

            boosterHwLabel.setText("v" + BoosterManager.getHardwareVersion());
            boosterHwLabel.setTextColor(Color.BLACK);

            bleVersionLabel.setText("v" + BoosterManager.getProtocolVersion());
            bleVersionLabel.setTextColor(Color.BLACK);

            carSwLabel.setText("v" + BoosterManager.getCarDataVersion());
            carSwLabel.setTextColor(Color.BLACK);

            String ecu = EcuSoundConfig.getCurrentEcu();
            soundModuleLabel.setText(AppDelegate.replaceBrandName(ecu));
            soundModuleLabel.setTextColor(Color.BLACK);

            // For this ECU, the sound module's hardware and software versions are appended to the
            // displayed name in the same label.
            if (ecu.equals(EcuSoundConfig.maxhaustEcu)) {
                version = "HW:"+EcuSoundConfig.getHardwareVersion()+" SW:"+EcuSoundConfig.getSoftwareVersion();
                version = soundModuleLabel.getText().toString() + version;
                soundModuleLabel.setText(version);
            }
        }
        catch (Exception ex) {
            ProgressHelper.logInfo("versions Init Error " + ex);
        }
    }

    private void updateCarNameLabels() {
        carNameLabel1.setTextSize(cellTextSize);
        carNameLabel2.setTextSize(cellTextSize);

        Resources res = AppDelegate.getCurrentActivity().getResources();

        // The first label uses the app color, or red whenever BoosterManager reports at least one
        // offline car.
        carNameLabel1.setTextColor(res.getColor(R.color.appColor));
        if (BoosterManager.getOfflineCars().size() > 0) {
            carNameLabel1.setTextColor(res.getColor(R.color.red));
        }
        carNameLabel2.setTextColor(res.getColor(R.color.white));
        carNameLabel1.setBackgroundColor(getResources().getColor(R.color.black));
        // An alpha of 204 out of 255 makes the black backgrounds about 80% opaque.
        carNameLabel1.getBackground().setAlpha(204);
        carNameLabel2.setBackgroundColor(getResources().getColor(R.color.black));
        carNameLabel2.getBackground().setAlpha(204);

        ArrayList<String> carNames = new ArrayList<>(BoosterManager.getCarNamesOrOffline());
        // With fewer than four entries, the labels get a status text chosen by the connection
        // state. In any state other than empty booster or ready, they keep their previous text.
        if (carNames.size() < 4) {
            BoosterManager.ConnectionState connectionState = BoosterManager.getConnectionState();
            if (connectionState == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                carNameLabel1.setText(res.getString(R.string.empty_booster_alert_title));
                carNameLabel2.setText(res.getString(R.string.my_car_select_car_text));
            }
            else if (connectionState == BoosterManager.ConnectionState.boosterConnectionStateReady) {
                carNameLabel1.setText(res.getString(R.string.when_no_boostr_connection) + "...");
                carNameLabel2.setText("");
                // In the ready state, the second label is empty and its background turns
                // transparent, so only the first label shows a bar.
                carNameLabel2.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }
        else {
            // The first four entries are shown in pairs: ["A","B","C","D"] gives "A B" on the
            // first label and "C D" on the second. Any further entries are not shown.
            String name = carNames.get(0)+" "+carNames.get(1);
            carNameLabel1.setText(name);
            name = carNames.get(2)+" "+carNames.get(3);
            carNameLabel2.setText(name);
        }
    }



    private void pulseDownloadButton() {
        // The loop ends by itself: once the label is disabled, the next scheduled run returns
        // without scaling or rescheduling.
        if (!downloadLabel.isEnabled()) {
            return;
        }

        // Scales the label to 1.1 over 200 ms, then back to 1.0 in the completion callback.
        AnimationHelper.scaleView(downloadLabel, 1.0f, 1.1f, 200, 0.0f, 0.5f, new Runnable() {
            @Override
            public void run() {
                AnimationHelper.scaleView(downloadLabel, 1.1f, 1.0f, 200, 0.0f, 0.5f, null);
            }
        });

        // repeat every 2 sec
        new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        pulseDownloadButton();
                    }
                },
                2000);
    }

    /**
     * Polls every 2000 ms until the version chain sets updateState to 2. Only then does the screen
     * leave the checking state.
     */
    private void checkUpdateReady() {
        if (updateState != 2) {
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            checkUpdateReady();
                        }
                    },
                    2000);
            return;
        }

        // update UI for availability
        setCheckingState(false);

        // Any found update turns the check control red and enables download and info. No updates
        // turn it green.
        if (updateInfoMap.keySet().size() > 0) {
            setDownloadEnabled(true);
            setUpdateInfoVisible(true);
            // red update button
            checkUpdateControl.setBackgroundColor(Color.RED);
        }
        else {
            checkUpdateControl.setBackgroundColor(AppDelegate.getCurrentActivity().
                    getResources().getColor(R.color.software_update_green));
        }
    }

    private void openStoreListing() {
        // The market: URI opens the store app. If no activity can handle it, the
        // ActivityNotFoundException leads to the Google Play web page for the same package.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + AppDelegate.getAppContext().getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + AppDelegate.getAppContext().getPackageName())));
        }
    }

    private void showAppUpdateDialog() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ContextThemeWrapper applies the DialogCustom style to the dialog built from the
                // current activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.software_alert_app_update_title))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.software_alert_app_update_body))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only an OK button is set, and it opens the store listing for
                                // this package.
                                openStoreListing();
                            }
                        });
                AppDelegate.showDialog(builder);
            }
        });
    }

    private void setDownloadEnabled(boolean enabled) {
        if (!enabled) {
            // Disabled look: inactive text color, size 13 and normal weight. Because the label is
            // disabled, pulseDownloadButton stops on its next run.
            downloadLabel.setTextColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.textViewInactive));
            downloadLabel.setEnabled(false);
            downloadLabel.setTypeface(null, Typeface.NORMAL);
            downloadLabel.setTextSize(13.0f);
        }
        else {
            downloadLabel.setTextColor(Color.BLACK);
            downloadLabel.setEnabled(true);
            // Enabled look: black bold text at size 16, and the button view is made clickable.
            downloadButton.setClickable(true);
            downloadLabel.setTextSize(16.0f);
            downloadLabel.setTypeface(null, Typeface.BOLD);

            // start pulse animation with slight delay
            new android.os.Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // The first pulse runs 100 ms after enabling. pulseDownloadButton then
                        // reschedules itself every 2000 ms for as long as the label stays enabled.
                        pulseDownloadButton();
                    }
                },
                100);
        }
    }

    private void animateTextColor(final TextView label, final boolean changed) {
        // Posted to the UI thread because it is called from the UpdateManager version callbacks.
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Red marks an available update, and the app's green color marks none.
                int endColor = changed ?  Color.RED : AppDelegate.getCurrentActivity().
                        getResources().getColor(R.color.software_update_green);
                if (label == soundModuleLabel && EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu)) {
                    ProgressHelper.logInfo("no animation for change partially");
                }
                // Animates the text color from black to the end color over 300 ms. ArgbEvaluator
                // blends each color channel separately rather than stepping through the raw
                // integer values.
                ObjectAnimator animator = AnimationHelper.animateIntProperty(label, "textColor", Color.BLACK, endColor, 300, null);
                animator.setEvaluator(new ArgbEvaluator());
            }
        });
    }

    private void setUpdateInfoVisible(boolean visible) {
        if (!visible) {
            // Hiding sets the info button INVISIBLE. When an app update was found, nothing is
            // done, because download goes to the store dialog.
            updateInfoButton.setVisibility(View.INVISIBLE);
        }
        else if (updateInfoMap.get(UpdateManager.appUpdateUrlKey) != null) {
            // an app update is handled by the store dialog
        }
        else {

            // Vibrates for 50, then pops the button in: scale 0 to 1.2, then to 0.8, then to 1.0,
            // 200 ms per step. Each step starts from the previous step's completion callback.
            AppDelegate.vibrate(50);
            AnimationHelper.scaleView(updateInfoButton, 0.0f, 1.2f, 200, 0.5f, 0.5f, new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.scaleView(updateInfoButton, 1.2f, 0.8f, 200, 0.5f, 0.5f, new Runnable() {
                        @Override
                        public void run() {
                            AnimationHelper.scaleView(updateInfoButton, 0.8f, 1.0f, 200, 0.5f, 0.5f, null);
                        }
                    });
                }
            });
        }
    }

    private void registerConnectionReceiver(boolean enabled) {
        if (enabled) {
            // The same receiver is registered for two actions: booster connection changes and ECU
            // changes.
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver,
                    new IntentFilter("boosterConnectionStateChanged"));
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver,
                    new IntentFilter("carECUChanged"));
        }
        else {
            // unregisterReceiver removes the receiver from every action it was registered for.
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
        }
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // do nothing if not visible
            if (!(AppDelegate.getCurrentFragment() instanceof SoftwareUpdateFragment)) {
                return;
            }

            // if connected back show root
            if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady) {
                // In the ready state, the app pops back to the root fragment and skips the rest,
                // including the background reset below.
                AppDelegate.popToRootFragment();
                return;
            }

            // display basic info again
            if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired ||
                    BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster) {
                // For a paired or empty booster, the labels are read again and the screen returns
                // to idle with an empty map, so a new check is needed.
                updateVersionInfo();
                setUpdateInfoVisible(false);
                setCheckingState(false);
                setDownloadEnabled(false);
                updateInfoMap.clear();
            }

            // Reached for every state except ready, so the check control's red or green result
            // color is cleared.
            checkUpdateControl.setBackgroundColor(Color.WHITE);
        }
    };
}
