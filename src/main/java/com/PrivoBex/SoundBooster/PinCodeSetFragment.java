/*
 * Collects a four-digit PIN through a hidden number field whose digits are mirrored into four
 * separate digit views, then hands the PIN to PinCodeEmailFragment. An input filter accepts one
 * digit per edit, caps the field at four characters, and updates and animates the matching digit
 * view. A text watcher moves to the next screen once the field holds four digits. The
 * changePinCode flag, set through newInstance and read in onCreate, chooses how cancel behaves and
 * which explanation is shown. A local broadcast receiver, active from onCreate to onDestroy,
 * leaves the screen on any connection state change.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

public class PinCodeSetFragment extends Fragment {
   private View rootView;
   private Button cancelButton;
   TextView explanationText;
   TextView noteText;
   private boolean changePinCode;
   TextView digit1;
   TextView digit2;
   TextView digit3;
   TextView digit4;
   CustomEditText pinField;
   TextView[] digitViews;
   private final int DIGIT_COUNT = 4;
   /**
    * Mirrors each accepted edit into digitViews, so that array must be built before this filter is
    * installed on pinField.
    */
   private InputFilter digitInputFilter = new InputFilter() {
      private String allowedChars = "0123456789";

      // Returning "" rejects the edit and returning null keeps it as typed. Deletions arrive with
      // an empty source.
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
         // An edit of more than one character (a paste) is dropped outright.
         if(end > 1) {
            return "";
         }
         // The source must be a substring of "0123456789". For example "7" passes, while "a" is
         // rejected with a hint.
         if(!source.equals("") && !this.allowedChars.contains("" + source)) {
            ProgressHelper.showProgressMessage(AppDelegate.getAppContext().getResources().getString(R.string.pincodeField_a_digit));
            return "";
         }
         // When dest already holds four characters, any further digit is rejected, but a deletion
         // still passes because its source is empty.
         if(!source.equals("") && dest.length() > 3) {
            return "";
         }

         String digitText;
         if(!source.toString().equals("") && source.toString() != null) {
            digitText = String.valueOf(source);
         } else {
            // A deletion clears the digit before the cursor
            digitText = "\u2013";
            // A backspace on "123" arrives with dstart 2 and dend 3, and dend becomes 2, so the
            // third view is cleared. The clamp keeps the index at 0 when dend was already 0.
            if(--dend < 0) {
               dend = 0;
            }
         }

         // When typing, dend is the insertion point, so typing into "12" gives dend 2 and the
         // third view shows the digit.
         PinCodeSetFragment.this.digitViews[dend].setText(digitText);
         final int digitIndex = dend;
         // Scales the view up to 1.2 over 150 ms around its centre, then back to 1.0 over 200 ms
         // in the callback. digitIndex is a final copy so the inner Runnable can use it.
         AnimationHelper.scaleView(PinCodeSetFragment.this.digitViews[dend], 1.0F, 1.2F, 150, 0.5F, 0.5F, new Runnable() {
            public void run() {
               AnimationHelper.scaleView(PinCodeSetFragment.this.digitViews[digitIndex], 1.2F, 1.0F, 200, 0.5F, 0.5F, null);
            }
         });
         return null;
      }
   };

   private View.OnClickListener cancelClickListener = new View.OnClickListener() {
      public void onClick(View view) {
         // In initial-set mode, cancel sends a pairing write packet with no payload instead of
         // navigating. In change mode it simply goes back.
         if(!PinCodeSetFragment.this.changePinCode) {
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypPairing, BoosterManager.Opcode.sendOpcodeWrite, null);
         } else {
            AppDelegate.handleBack();
         }

      }
   };
   /**
    * Reacts to every broadcast it is registered for without looking at the intent, so any
    * connection state change pops this screen.
    */
   private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         AppDelegate.handleBack();
      }
   };

   public static PinCodeSetFragment newInstance(boolean changePinCode) {
      PinCodeSetFragment fragment = new PinCodeSetFragment();
      Bundle arguments = new Bundle();
      arguments.putBoolean("changePinCode", changePinCode);
      // The "changePinCode" key must match the one read in onCreate(Bundle).
      fragment.setArguments(arguments);
      return fragment;
   }

   private void addPinTextWatcher(EditText editText) {
      editText.addTextChangedListener(new TextWatcher() {
         public void afterTextChanged(Editable editable) {
            // Runs after every change, but only a field of exactly four digits moves on. The PIN
            // text and the mode flag are passed to the email screen.
            if(PinCodeSetFragment.this.pinField.length() == DIGIT_COUNT) {
               AppDelegate.switchFragment(PinCodeEmailFragment.newInstance(PinCodeSetFragment.this.pinField.getText().toString(), PinCodeSetFragment.this.changePinCode), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
            }

         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence text, int start, int before, int count) {
         }
      });
   }

   private void setupEditorActions() {
      this.pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            boolean handled;
            // Done with fewer than four digits shows a hint and stays put. The action is reported
            // as handled either way, so the default Done behaviour does not run.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
               if(PinCodeSetFragment.this.pinField.length() < DIGIT_COUNT) {
                  ProgressHelper.showProgressMessage(AppDelegate.getAppContext().getResources().getString(R.string.pincodeField_digits));
               }

               handled = true;
            } else {
               handled = false;
            }

            return handled;
         }
      });
   }

   private void resetPinFields() {
      this.pinField.setText("");
      this.digit1.setText("\u2013");
      this.digit2.setText("\u2013");
      this.digit3.setText("\u2013");
      this.digit4.setText("\u2013");
      // In initial-set mode the explanation and note keep whatever the layout supplies.
      if(this.changePinCode) {
         this.explanationText.setText(AppDelegate.getAppContext().getResources().getString(R.string.explanation_change_pincode));
         this.noteText.setText(null);
      }

   }

   private void setConnectionListening(boolean listen) {
      if(listen) {
         // Registration happens in onCreate(Bundle) and removal in onDestroy(), so the two calls must stay
         // paired.
         LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(this.connectionReceiver, new IntentFilter("boosterConnectionStateChanged"));
      } else {
         LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(this.connectionReceiver);
      }

   }

   private void bindViews() {
      this.cancelButton = (Button)this.rootView.findViewById(R.id.cancelButton);
      this.explanationText = (TextView)this.rootView.findViewById(R.id.pinCodeEnter_explanationText);
      this.noteText = (TextView)this.rootView.findViewById(R.id.pinCodeEnter_noteText);
      this.digit1 = (TextView)this.rootView.findViewById(R.id.pinCodeEnter_digit_1);
      this.digit2 = (TextView)this.rootView.findViewById(R.id.pinCodeEnter_digit_2);
      this.digit3 = (TextView)this.rootView.findViewById(R.id.pinCodeEnter_digit_3);
      this.digit4 = (TextView)this.rootView.findViewById(R.id.pinCodeEnter_digit_4);
      this.pinField = (CustomEditText)this.rootView.findViewById(R.id.pinCodeEnter_textField);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
      this.rootView = inflater.inflate(R.layout.pin_code_set, container, false);
      AppDelegate.setupToolbar(this.rootView, null, false);

      Resources resources = AppDelegate.getCurrentActivity().getResources();
      Drawable background = resources.getDrawable(R.drawable.background_gradient);
      rootView.setBackground(background);

      this.bindViews();
      // Built after bindViews so the four views exist, and before setFilters so the filter never
      // indexes a null array.
      this.digitViews = new TextView[]{this.digit1, this.digit2, this.digit3, this.digit4};
      // A numeric keypad with the digits masked as a password.
      this.pinField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
      this.addPinTextWatcher(this.pinField);
      this.setupEditorActions();
      this.pinField.setFilters(new InputFilter[]{this.digitInputFilter});
      this.cancelButton.setOnClickListener(this.cancelClickListener);
      return this.rootView;
   }

   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      // Without arguments changePinCode stays false, so the screen behaves as initial PIN setup.
      if(this.getArguments() != null) {
         this.changePinCode = this.getArguments().getBoolean("changePinCode");
      }

      this.setConnectionListening(true);
   }

   @Override
   public void onResume() {
      super.onResume();
      // Runs on every resume, so returning from the email screen starts again with an empty PIN
      // and dashes.
      this.resetPinFields();
      // The keyboard is raised only when this fragment is the current one, not while another
      // screen is on top.
      if(AppDelegate.getCurrentFragment() instanceof PinCodeSetFragment) {
         AppDelegate.toggleKeyboard(this.pinField, true);
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      // Hides the keyboard whenever the screen is paused, matching the show in onResume.
      AppDelegate.toggleKeyboard(this.pinField, false);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      this.setConnectionListening(false);
   }
}
