/*
 * Lets the user type a four-digit PIN and compares it with the PIN held at index 1 of the pending
 * car list. It either confirms a PIN (check mode) or completes pairing with a booster that is
 * waiting for its passcode. An InputFilter on a number field accepts one digit at a time and
 * mirrors each keystroke into four digit views. A TextWatcher compares the PIN once the field
 * holds four characters. A wrong PIN uses up one attempt, and the last attempt cancels the screen.
 * A correct PIN either broadcasts success or restarts scanning with a delayed timeout check. The
 * mode flag is static and is set from the arguments in onCreate.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

public class PinCodeEnterFragment extends Fragment {

    /**
     * Static, so it is shared by every instance, and the most recent onCreate decides the mode
     * that all listeners and receivers of this class read.
     */
    private static boolean checkPinCode;

    private final int pinLength = 4;
    /**
     * 15 * 800 = 12000 ms, the wait after a correct pairing PIN before onConnectionTimeout checks
     * whether the booster is still passcode-pending.
     */
    private int retryDelayMs = 15 * 800;
    private int maxAttempts = 3;
    /**
     * Set to maxAttempts in onCreate and decremented on each wrong PIN.
     */
    int attemptsLeft = 0;

    private View rootView;
    TextView carNameTextView;
    TextView explanationTextView;
    CustomEditText pinField;
    TextView failedAttemptsTextView;
    TextView digit1View;
    TextView digit2View;
    TextView digit3View;
    TextView digit4View;
    Button forgotPinButton;
    /**
     * Filled in onCreateView in left-to-right order; the filter indexes it by cursor position, 0
     * to 3.
     */
    TextView[] digitViews;

    // region Pin handling

    private InputFilter digitFilter = new InputFilter() {

        private String digits = "0123456789";

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned destination, int dstart, int dend) {

            // Rejects any change whose source spans more than one character, such as pasting "12"
            // (end 2), so digits only ever arrive one at a time.
            if (end > 1) {

                return "";
            }

            // Non-empty input outside the ten digit characters shows an error and inserts nothing.
            if (!source.equals("") && !digits.contains("" + source)) {

                Logger.showError(AppDelegate.getAppContext().getResources().getString(R.string.pincodeField_a_digit));
                return "";
            }

            // Once the field already holds four characters, further digits are dropped, so the
            // field never exceeds pinLength.
            if (!source.equals("") && destination.length() > pinLength - 1) {

                return "";
            }

            // An empty source is a deletion, so the affected view goes back to the dash
            // placeholder; otherwise it shows the typed digit.
            String digit = source.toString().equals("") || source.toString() == null ? "–" : String.valueOf(source);
            // On deletion dend points just past the removed character, so it is decremented:
            // deleting the third digit gives dend 3 and index 2. On insertion dend is the
            // insertion offset: the first digit at dend 0 fills digitViews[0].
            int index = source.toString().equals("") || source.toString() == null ? --dend : dend;

            // Keeps a deletion at the start of the field from indexing before the first view.
            if (index < 0) {

                index = 0;
            }

            final int finalIndex = index;
            digitViews[index].setText(digit);
            // Pops the digit view up to 1.2 times its size over 150 ms around its centre, then
            // shrinks it back to 1.0 over 200 ms.
            AnimationHelper.scaleView(digitViews[index], 1.0f, 1.2f, 150, 0.5f, 0.5f, new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.scaleView(digitViews[finalIndex], 1.2f, 1.0f, 200, 0.5f, 0.5f, null);
                }
            });
            // Returning null tells Android to keep the source unchanged, so the accepted character
            // goes into the field.
            return null;
        }
    };

    private void addPinWatcher(EditText editText) {

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Every edit reaches this watcher, including clearing after a wrong PIN; only a
                // field of exactly four characters is checked.
                if (pinField.length() != pinLength) {

                    return;
                }

                if (pinField.getText().toString().equals(BoosterManager.getPendingCarList().get(1))) {

                    if (checkPinCode) {

                        // In check mode the screen is left first and then "passcodeWasCorrect" is
                        // broadcast.
                        AppDelegate.handleBack();
                        AppDelegate.broadcastAction("passcodeWasCorrect");
                    }
                    else if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {

                        // In pairing mode this runs only while the booster is waiting for its
                        // passcode: a preparing status is shown and scanning is restarted.
                        Logger.showStatus(AppDelegate.getAppContext().getResources().getString(R.string.HUDPrepareStatus));
                        BoosterBleManager.setScanning(true);

                        // Nothing cancels this callback, so onConnectionTimeout rechecks the
                        // connection state itself after retryDelayMs.
                        new Handler().postDelayed(new Runnable() {

                            public void run() {

                                onConnectionTimeout();
                            }
                        }, retryDelayMs);
                    }
                }
                else {

                    onWrongPin();
                }
            }
        });
    }

    private void onConnectionTimeout() {

        // If the booster left the passcode-pending state within the delay, the timeout does
        // nothing.
        if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {

            return;
        }

        Logger.hideHud();

        Logger.showError(AppDelegate.getAppContext().getResources().getString(R.string.HUDErrorBoosterConnection));

        AppDelegate.handleBack();

        // Leaves the screen, then sets the connection state to ready, so later timeouts or checks
        // no longer see a pending passcode.
        BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStateReady);
    }

    private void onWrongPin() {

        failedAttemptsTextView.setAlpha(1f);
        // Decremented before it is shown. With maxAttempts 3, the first failure shows 2, the
        // second 1, and the third shows 0 and cancels.
        attemptsLeft--;
        String attemptsText = AppDelegate.getAppContext().getResources().getString(R.string.attempts_left) + attemptsLeft;
        failedAttemptsTextView.setText(attemptsText);

        if (attemptsLeft == 0) {

            // Reuses the cancel behaviour; the listener never reads its view, so passing null is
            // enough.
            cancelClickListener.onClick(null);
        }
        else {

            // Shakes the counter sideways through ten offsets over 200 ms and vibrates for 300 ms
            // to signal the wrong PIN.
            AnimationHelper.animateFloatValues(failedAttemptsTextView, "translationX", new float[]{0, 25, -25, 25, -25, 15, -15, 6, -6, 0}, 200, null);
            AppDelegate.vibrate(300);

            // Clears the field and all four placeholders so the next attempt starts again at the
            // first digit.
            pinField.setText("");
            digit1View.setText("–");
            digit2View.setText("–");
            digit3View.setText("–");
            digit4View.setText("–");

            AnimationHelper.scaleView(forgotPinButton, 1.0f, 1.2f, 200, 0.5f, 0.5f, new Runnable() {
                @Override
                public void run() {
                    AnimationHelper.scaleView(forgotPinButton, 1.2f, 1.0f, 300, 0.5f, 0.5f, null);
                }
            });
        }
    }

    private void resetPinFields() {

        pinField.setText("");
        digit1View.setText("–");
        digit2View.setText("–");
        digit3View.setText("–");
        digit4View.setText("–");

        // In check mode the explanation is replaced with the passcode-continue text at 14sp.
        if (checkPinCode) {

            explanationTextView.setText(AppDelegate.getAppContext().getResources().getString(R.string.passcode_continue));
            explanationTextView.setTextSize(14);
        }
    }

    private void setupPinEditorAction() {

        pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Done with fewer than four digits only shows an error. Done is always consumed;
                // other actions return false and get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (pinField.length() < pinLength) {

                        Logger.showError(AppDelegate.getAppContext().getResources().getString(R.string.pincodeField_digits));
                    }

                    return true;
                }

                return false;
            }
        });
    }

    // endregion

    // region Click listeners

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Both modes go back first; only pairing mode then calls BoosterManager.cancelPairing.
            AppDelegate.handleBack();

            // When cancelling a pairing (not a check), the booster is banned after going back.
            if (!checkPinCode) {

                BoosterManager.cancelPairing();
            }
        }
    };

    private View.OnClickListener forgotPinClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // Recovery is reachable only with a network; otherwise an error is shown and the user
            // stays here.
            if (!PreferencesHelper.isNetworkAvailable()) {

                Logger.showError(AppDelegate.getAppContext().getResources().getString(R.string.HUDErrorInternet));
                return;
            }

            PinCodeRecoveryFragment fragment = new PinCodeRecoveryFragment();
            AppDelegate.switchFragment(fragment, AppDelegate.AnimationType.animationTypeUpDown, true, null);
        }
    };

    // endregion

    // region BroadcastReceiver

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Only check mode reacts, closing the screen when the booster reports ready; in
            // pairing mode these broadcasts are ignored here.
            if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady && checkPinCode) {

                AppDelegate.handleBack();
            }
        }
    };

    // endregion

    // region Private

    private void bindViews() {

        carNameTextView = (TextView) rootView.findViewById(R.id.pinCodeEnter_carNameTextView);
        explanationTextView = (TextView) rootView.findViewById(R.id.pinCodeEnter_explanationText);
        pinField = (CustomEditText) rootView.findViewById(R.id.pinCodeEnter_textField);
        failedAttemptsTextView = (TextView) rootView.findViewById(R.id.pinCodeEnter_failed_attemptsTextView);
        digit1View = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_1);
        digit2View = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_2);
        digit3View = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_3);
        digit4View = (TextView) rootView.findViewById(R.id.pinCodeEnter_digit_4);

        rootView.findViewById(R.id.pinCodeEnter_button_cancel).setOnClickListener(cancelClickListener);

        forgotPinButton = (Button) rootView.findViewById(R.id.pinCodeEnter_button_forgotPin);
        forgotPinButton.setOnClickListener(forgotPinClickListener);
    }

    private void registerConnectionReceiver(boolean enabled) {

        if (enabled) {

            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
        }
        else {

            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
        }
    }

    // endregion

    // region Init

    public static PinCodeEnterFragment newInstance(boolean checkPinCode) {

        // create a new instance of the fragment and pass the arguments as extras
        Bundle extras = new Bundle();

        PinCodeEnterFragment fragment = new PinCodeEnterFragment();
        extras.putBoolean("checkPinCode", checkPinCode);

        fragment.setArguments(extras);

        return fragment;
    }

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout and connect UI elements
        rootView = inflater.inflate(R.layout.pin_code_enter, container, false);

        AppDelegate.setupToolbar(rootView, null, false);

        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));

        bindViews();
        // The order must match the filter's indexing: position 0 is the first digit.
        digitViews = new TextView[] { digit1View, digit2View, digit3View, digit4View };

        // A fresh view hides the counter while no attempt has failed. A view recreated after
        // failures shows the remaining count again at its existing alpha.
        if (attemptsLeft == maxAttempts) {

            failedAttemptsTextView.setAlpha(0f);
        }
        else {

            String attemptsText = AppDelegate.getAppContext().getResources().getString(R.string.attempts_left) + attemptsLeft;
            failedAttemptsTextView.setText(attemptsText);
        }

        // Numeric keyboard with password masking, so only the digit views reveal what was typed.
        pinField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        addPinWatcher(pinField);
        setupPinEditorAction();

        // setFilters replaces any filters already on the field, leaving digitFilter as the only
        // one.
        pinField.setFilters(new InputFilter[] {digitFilter});
        // Index 0 of the pending car list is shown as the car name.
        carNameTextView.setText(BoosterManager.getPendingCarList().get(0));

        // Each new view starts with an empty field and dash placeholders.
        resetPinFields();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        if (extras != null) {

            // Writes the shared static flag, which changes the mode for every instance of this
            // class.
            checkPinCode = extras.getBoolean("checkPinCode");
        }

        registerConnectionReceiver(true);

        // Reset on every creation, so each new instance starts with the full number of attempts.
        attemptsLeft = maxAttempts;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can also be called directly by the activity's back handling, so the keyboard is
        // shown only when this fragment is the current one.
        if (AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment) {

            AppDelegate.toggleKeyboard(pinField, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        AppDelegate.toggleKeyboard(pinField, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate().
        registerConnectionReceiver(false);
    }
}
