/*
 * EditText that opts out of autofill and intercepts Back before the keyboard sees it. On PIN email
 * and diagnose PIN screens Back goes through AppDelegate.handleBack; on PIN set and enter screens
 * it only shows a cancel hint and is consumed. Other screens get default handling.
 */
package com.PrivoBex.SoundBooster;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.maxhaust.maxhaust.maxhaust.R;

@SuppressLint("AppCompatCustomView")
public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
        // The check is strictly greater than O, so API 26 keeps autofill and only later versions
        // are excluded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            disableAutofill();
        }
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            disableAutofill();
        }
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            disableAutofill();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void disableAutofill() {
        setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only key release is handled, so one press acts once; returning true keeps Back from
        // reaching the keyboard.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            final Fragment fragment = AppDelegate.getCurrentFragment();
            if (fragment instanceof PinCodeEmailFragment || fragment instanceof DiagnosePinFragment) {
                AppDelegate.handleBack();
                return true;
            } else if (fragment instanceof PinCodeSetFragment || fragment instanceof PinCodeEnterFragment) {
                ProgressHelper.showProgressMessage(AppDelegate.getAppContext().getResources().getString(R.string.tab_cancel_status));
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
