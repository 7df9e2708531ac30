/*
 * Shows the remote diagnosis screen with two buttons: one opens the phone dialer with the
 * diagnosis number, the other asks the booster for a diagnosis. What the request does depends on
 * state held by BoosterManager and UpdateManager. A protocol 1.0 booster gets an info screen, a
 * car-list update problem stops the request, firmware below 8.7 gets an update dialog, and only
 * otherwise is a diagnosis packet sent. When diagnosis is banned, onResume greys out the request
 * button and shows a failure dialog a moment later.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

public class DiagnosisFragment extends Fragment {
    /**
     * Set in onCreateView before findButtons runs, because the button lookups read from it.
     */
    View rootView;
    Button contactButton;
    Button enterCodeButton;

    private View.OnClickListener dialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills in the dialer; the user still places the call.
            intent.setData(Uri.parse("tel:" + AppDelegate.getAppContext().getResources().getString(R.string.diagnose_phoneNumber)));
            startActivity(intent);
        }
    };

    private View.OnClickListener enterCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Protocol version 1.0 takes the info-screen path and sends no packet.
            if (BoosterManager.getProtocolVersion() == 1.0f) {
                InfoFragment infoFragment = InfoFragment.newInstance(InfoFragment.InfoType.infoTypeBlev1);
                AppDelegate.switchFragment(infoFragment, AppDelegate.AnimationType.animationTypeUpDown, true, null);
            } else {
                // A non-null message for the car-list key stops the request here, before the
                // firmware check.
                if (UpdateManager.getInstance().getErrorMessageOrLog(UpdateManager.carListUpdateUrlKey, true) != null) {
                    return;
                }

                // Firmware 8.6 shows the update dialog; 8.7 or later sends the diagnosis read
                // request with no payload.
                if (BoosterManager.getFirmwareVersion() < 8.7f) {
                    DiagnosisFragment.showFirmwareUpdateDialog();
                } else {
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypDiag, BoosterManager.Opcode.sendOpcodeRead, null);
                }
            }
        }
    };

    /**
     * Must run after rootView is inflated, which onCreateView makes sure of.
     */
    private void findButtons() {
        contactButton = rootView.findViewById(R.id.diagnose_description_contactButton);
        enterCodeButton = rootView.findViewById(R.id.diagnose_description_EnterCodeButton);
    }

    private void bindClickListeners() {
        contactButton.setOnClickListener(dialClickListener);
        enterCodeButton.setOnClickListener(enterCodeClickListener);
    }

    /**
     * Built on the UI thread through runOnUiThread, so it can be called from any thread; the OK
     * button only closes the dialog.
     */
    private void showDiagnosisFailedDialog() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                builder
                        .setTitle(R.string.failed_diagnoosis_code_alert_title)
                        .setMessage(R.string.ban_diagnosis_function_alert_msg)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * Static, so other code can show it without a DiagnosisFragment instance; it builds the dialog
     * on the current activity inside the UI thread.
     */
    public static void showFirmwareUpdateDialog() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder
                        .setTitle(AppDelegate.getAppContext().getResources().getString(R.string.firmware_update_alert_title))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.updateFirmware_diagnosis_function_alert_msg))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.download_install_btn), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // If getErrorMessageOrLog reports a message for the sound
                                        // booster key, nothing is downloaded.
                                        if (UpdateManager.getInstance().getErrorMessageOrLog(UpdateManager.soundBoosterUpdateUrlKey, true) != null) {
                                            return;
                                        }

                                        // One update covers both the sound booster firmware and
                                        // the car list, queued in that order.
                                        ArrayList<String> downloadKeys = new ArrayList<>();
                                        downloadKeys.add(UpdateManager.soundBoosterUpdateUrlKey);
                                        downloadKeys.add(UpdateManager.carListUpdateUrlKey);

                                        UpdateManager.getInstance().startUpdate(downloadKeys, null);
                                    }
                                }
                        )
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only writes a log line; no update starts.
                                ProgressHelper.logInfo("Cancel btn pressed");
                            }
                        });
                AppDelegate.showDialog(builder);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.diagnosis_descreption, container, false);
        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));
        AppDelegate.setupToolbar(rootView, getResources().getString(R.string.my_car_label_remote_service), true);
        findButtons();
        bindClickListeners();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the ban is applied each time the screen comes back; nothing
        // in this class enables the button again.
        if (BoosterManager.isDiagnosisBanned()) {
            enterCodeButton.setEnabled(false);
            enterCodeButton.setTextColor(Color.GRAY);
            enterCodeButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));

            // This Handler posts to the looper of the thread running onResume().
            final Handler handler = new Handler();
            // Shows the dialog 200 ms later, after onResume has returned, instead of during it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDiagnosisFailedDialog();
                }
            }, 200);
        }
    }
}
