/*
 * Collects an email address as one step of setting or changing a PIN. The PIN and a change flag
 * arrive as fragment arguments and are read in onCreate. When the keyboard's Done or Next action
 * fires, the typed address is validated and, if valid, passed on to PinCodeFragment together with
 * the PIN and the flag. A local broadcast receiver is live from onCreate to onDestroy and returns
 * to the root screen on any booster connection-state change. In change mode the field is prefilled
 * from the pending car list.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

public class PinCodeEmailFragment extends Fragment {
    private View rootView;
    private CustomEditText emailField;
    private String pinCode;
    private boolean changePinCode;

    // region BroadcastReceiver

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any connection-state broadcast ends this flow, whatever the new state is.
            AppDelegate.popToRootFragment();
        }
    };

    // endregion

    // region init

    public static PinCodeEmailFragment newInstance(String pinCode, boolean changePinCode) {

        // create a new instance of the fragment and pass the arguments as extras
        Bundle extras = new Bundle();

        PinCodeEmailFragment fragment = new PinCodeEmailFragment();
        // These keys must match the ones read back in onCreate().
        extras.putString("pinCode", pinCode);
        extras.putBoolean("changePinCode", changePinCode);

        fragment.setArguments(extras);

        return fragment;
    }

    // endregion

    // region private

    private void registerReceiver(boolean enabled) {

        if (enabled) {

            // Listens only for the "boosterConnectionStateChanged" action on the local broadcast
            // manager obtained from the current activity.
            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
        }
        else {

            LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(connectionReceiver);
        }
    }

    private void setupEditorAction() {

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Only Done and Next are acted on, but the listener returns true on every path, so
                // all editor actions are consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                    if (!isValidEmail(emailField.getText().toString())) {

                        Logger.showError(AppDelegate.getAppContext().getResources().getString(R.string.email_not_valid_status));
                        // Returning here keeps the user on this screen to correct the address;
                        // nothing is passed on.
                        return true;
                    }

                    AppDelegate.AnimationType animationType = AppDelegate.AnimationType.animationTypeLeftRight;
                    // The address is read from the field again, so the next screen gets exactly
                    // the validated text along with the pinCode and changePinCode read in
                    // onCreate.
                    AppDelegate.switchFragment(PinCodeFragment.newInstance(emailField.getText().toString(), pinCode, changePinCode), animationType, true, null);
                }

                return true;
            }
        });
    }

    private boolean isValidEmail(String target) {

        if (TextUtils.isEmpty(target)) {

            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private void bindViews() {

        emailField = (CustomEditText) rootView.findViewById(R.id.PinCodeEmail_emailField);
    }

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout and connect UI elements
        rootView = inflater.inflate(R.layout.pin_code_email, container, false);

        AppDelegate.setupToolbar(rootView, null, true);

        rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));

        bindViews();

        // Combines the text class with the email variation so the keyboard offers an email layout.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        setupEditorAction();

        if (changePinCode) {

            // Index 2 of the pending car list supplies the current address when changing the PIN,
            // so that list needs at least three entries in this mode.
            emailField.setText(BoosterManager.getPendingCarList().get(2));
            // Puts the cursor after the prefilled text so the user can edit from the end.
            emailField.setSelection(emailField.getText().length());
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();

        // Without arguments, pinCode stays null and changePinCode stays false.
        if (extras != null) {

            changePinCode = extras.getBoolean("changePinCode");
            pinCode = extras.getString("pinCode");
        }

        // Registered here rather than in onCreateView, so it survives view recreation and is
        // paired with the unregister in onDestroy.
        registerReceiver(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can also be called directly by the activity's back handling, so the keyboard is
        // shown only when this fragment is the current one.
        if (AppDelegate.getCurrentFragment() instanceof PinCodeEmailFragment) {

            AppDelegate.toggleKeyboard(emailField, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the keyboard whenever the fragment pauses, so it does not stay open over the next
        // screen.
        AppDelegate.toggleKeyboard(emailField, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate(). Without it the receiver would keep popping to root
        // after this screen is gone.
        registerReceiver(false);
    }
}
