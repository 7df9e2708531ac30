/*
 * Final confirm screen of the PIN flow. newInstance packs the e-mail, the PIN and the change flag
 * into arguments; onCreate reads them back and registers a local receiver for connection state
 * changes; onCreateView then fills the reused layout from those fields. On confirm the PIN and
 * e-mail reach BoosterManager twice: once as a pending list it keeps for the booster's answer, and
 * once inside a pairing write packet. The receiver stays registered for the fragment's whole life
 * until onDestroy, and it is what ends the flow by popping to the root.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

/**
 * Last step of setting or changing the PIN: shows the new PIN and e-mail and, on confirm, writes
 * both to the booster. Reuses the pin_code_set layout: the digit boxes show the PIN, the
 * explanation and note texts show the e-mail and the car, and its button confirms.
 */
public class PinCodeFragment extends Fragment {
    private View rootView;
    private Button confirmButton;
    private TextView explanationText;
    private TextView noteText;
    private TextView digit1;
    private TextView digit2;
    private TextView digit3;
    private TextView digit4;
    private CustomEditText pinField;
    private String email;
    private String pinCode;
    private boolean changePinCode;

    // region BroadcastReceiver

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The booster answers the PIN write with its init block, which changes the connection
            // state. Any state change ends the PIN flow and returns to the root screen.
            AppDelegate.popToRootFragment();
        }
    };

    // endregion

    // region Click listeners

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Same layout as the booster's own pairing answer, with spaces for the car name: index
            // 0 car name, 1 PIN, 2 e-mail. BoosterManager reads it when the booster confirms.
            ArrayList<String> pendingCarList = new ArrayList<>();
            pendingCarList.add(TextUtils.join(" ", BoosterManager.getCarNames()));
            pendingCarList.add(pinCode);
            pendingCarList.add(email);
            BoosterManager.setPendingCarList(pendingCarList);

            // "carName%words,PIN,email", the format the booster sends back in its pairing answer.
            String payload = TextUtils.join("%", BoosterManager.getCarNames()) + "," + pinCode + "," + email;
            // getBytes() with no argument encodes with the platform's default charset, so that
            // charset decides the bytes for any non-ASCII character in the car name or e-mail.
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypPairing, BoosterManager.Opcode.sendOpcodeWrite, payload.getBytes());

            // Replaced by "set successfully" when the booster answers with its init block.
            ProgressHelper.showProgressStatus(AppDelegate.getAppContext().getResources().getString(R.string.HUDPrepareStatus));
        }
    };

    // endregion

    // region init

    public static PinCodeFragment newInstance(String email, String pinCode, boolean changePinCode) {

        // create a new instance of the fragment and pass the arguments as extras
        Bundle extras = new Bundle();

        PinCodeFragment fragment = new PinCodeFragment();
        // These keys must match the ones read back in onCreate().
        extras.putString("email", email);
        extras.putString("pinCode", pinCode);
        extras.putBoolean("changePinCode", changePinCode);

        fragment.setArguments(extras);

        return fragment;
    }

    // endregion

    // region private

    private void registerReceiver(boolean enabled) {

        // Called with true from onCreate and with false from onDestroy. Unregistering must use the
        // same receiver object that was registered, and the receiver field lives as long as the
        // fragment does.
        if (enabled) {

            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
        }
        else {

            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
        }
    }

    private void bindViews() {

        // The layout's cancelButton view is the one used as the confirm button; onCreateView
        // replaces its text and its listener.
        confirmButton = (Button) rootView.findViewById(R.id.cancelButton);
        explanationText = (TextView) rootView.findViewById(R.id.pinCodeEnter_explanationText);
        noteText = (TextView) rootView.findViewById(R.id.pinCodeEnter_noteText);
        digit1 = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_1);
        digit2 = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_2);
        digit3 = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_3);
        digit4 = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_4);
        pinField = (CustomEditText) rootView.findViewById(R.id.pinCodeEnter_textField);
    }

    private void showPinCode() {

        // One digit per box; a shorter PIN keeps the dash placeholder in the remaining boxes.
        TextView[] digitViews = new TextView[] { digit1, digit2, digit3, digit4 };
        for (int i = 0; i < digitViews.length; i++) {

            // For the PIN "12" the boxes read 1, 2, –, –. A null PIN gives four dashes, and any
            // digit past the fourth is not shown.
            digitViews[i].setText(pinCode != null && i < pinCode.length() ? String.valueOf(pinCode.charAt(i)) : "\u2013");
        }

        explanationText.setText(AppDelegate.getAppContext().getResources().getString(R.string.email_title) + ": " + email);
        noteText.setText(TextUtils.join(" ", BoosterManager.getCarNames()));
    }

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout and connect UI elements
        rootView = inflater.inflate(R.layout.pin_code_set, container, false);

        // onCreate runs before onCreateView, so changePinCode has already been read from the
        // arguments when the title is chosen here.
        String title = AppDelegate.getAppContext().getResources().getString(changePinCode ? R.string.pincode_updated_title : R.string.set_passcode_alert);
        AppDelegate.setupToolbar(rootView, title, true);

        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));

        bindViews();

        // The PIN is only shown here, so the hidden input field takes no focus and no keyboard.
        pinField.setFocusable(false);
        pinField.setEnabled(false);

        showPinCode();

        confirmButton.setText(AppDelegate.getAppContext().getResources().getString(R.string.set_passcode_alert));
        confirmButton.setOnClickListener(confirmClickListener);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        // Without arguments the e-mail and PIN stay null and the flag stays false, so the screen
        // shows four dashes under the set-PIN title.
        if (extras != null) {

            email = extras.getString("email");
            pinCode = extras.getString("pinCode");
            changePinCode = extras.getBoolean("changePinCode");
        }

        registerReceiver(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate().
        registerReceiver(false);
    }
}
