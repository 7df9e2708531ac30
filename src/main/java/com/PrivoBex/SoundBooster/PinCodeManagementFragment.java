/*
 * Settings screen that shows whether a PIN is set and lets the user add, remove or change it.
 * Turning the switch on opens PinCodeSetFragment in set mode. Turning it off asks for confirmation
 * and, on OK, sends a pairing write packet with no payload. The change row opens
 * PinCodeSetFragment in change mode. onResume derives the switch from the pending car list and
 * enables the change row to match it. A connection receiver, live from onCreate to onDestroy,
 * returns to the root screen when the booster reports ready.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

public class PinCodeManagementFragment extends Fragment {

    View rootView;
    Switch pinSwitch;
    TextView changePinLabel;
    View changePinRow;

    // region Click Listeners

    private View.OnClickListener changePinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            AppDelegate.switchFragment(PinCodeSetFragment.newInstance(true), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
        }
    };

    private View.OnClickListener pinSwitchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The switch has already toggled when the click arrives, so unchecked means the user
            // just turned it off.
            if (!pinSwitch.isChecked()) {

                showRemovePinDialog();
            }
            else {

                // Turning the switch on opens the PIN screen with false (set mode); the change row
                // passes true.
                AppDelegate.switchFragment(PinCodeSetFragment.newInstance(false), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
            }

            // Runs after both branches. When turning off, the row is disabled while the dialog is
            // open, and Cancel enables it again.
            setChangePinEnabled(pinSwitch.isChecked());
        }
    };

    // endregion

    // region BroadcastReceiver

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Other connection states leave this screen as it is.
            if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady) {

                AppDelegate.popToRootFragment();
            }
        }
    };

    // endregion

    // region Private

    private void setChangePinEnabled(boolean enabled) {

        // Disabling stops row clicks from opening the change screen; the grey label only shows
        // that state.
        changePinRow.setClickable(enabled);
        changePinLabel.setTextColor(enabled ? Color.BLACK : Color.GRAY);
    }

    private void updatePinSwitch() {

        // On when the pending car list exists and has at least one entry. A null or empty list
        // turns it off; for example, a list of size 1 turns it on.
        pinSwitch.setChecked(BoosterManager.getPendingCarList() != null && BoosterManager.getPendingCarList().size() >= 1);
    }

    private void showRemovePinDialog() {

        // Builds and shows the dialog on the current activity's UI thread.
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.pincode_updated_title))
                .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.remove_pincode_warning))
                .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // OK sends a pairing write with a null payload and keeps the switch off.
                        BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypPairing, BoosterManager.Opcode.sendOpcodeWrite, null);
                        pinSwitch.setChecked(false);
                    }
                })
                .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Cancel undoes the click: the switch is checked again and the change row
                        // is enabled again.
                        pinSwitch.setChecked(true);
                        setChangePinEnabled(true);
                    }
                });

                AppDelegate.showDialog(builder);
            }
        });
    }

    private void registerConnectionReceiver(boolean enabled) {

        if (enabled) {

            // Listens only for "boosterConnectionStateChanged" broadcasts, through the current
            // activity's local broadcast manager.
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
        }
        else {

            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
        }
    }

    private void bindViews() {

        pinSwitch = (Switch) rootView.findViewById(R.id.pinSwitch);
        pinSwitch.setOnClickListener(pinSwitchClickListener);

        changePinLabel = (TextView) rootView.findViewById(R.id.change_pin);

        changePinRow = rootView.findViewById(R.id.pincodeChangeRow);
        changePinRow.setOnClickListener(changePinClickListener);
    }

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout and connect UI elements
        rootView = inflater.inflate(R.layout.pin_code_management, container, false);

        AppDelegate.setupToolbar(rootView, null, true);

        bindViews();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered once per fragment instance; the matching unregister is in onDestroy.
        registerConnectionReceiver(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        updatePinSwitch();
        // Re-read every time onResume() runs, so the switch reflects changes made on the PIN screens.
        setChangePinEnabled(pinSwitch.isChecked());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate().
        registerConnectionReceiver(false);
    }
}
