/*
 * Shadows Toast.makeText so that each text toast carries the platform's text view, built from the
 * same context and text.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.view.View;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host setup (robolectric.properties). Robolectric's ShadowToast replaces Toast.makeText with a
 * toast that has no view, whatever the app targets. On a phone an app that targets SDK 28 (as
 * this one does) gets the platform's text view from makeText (ToastPresenter.getTextToastView,
 * TextView android.R.id.message); only apps that target SDK 30 and up get none. This shadow adds
 * that view, so AppDelegate.showToast can colour it as on a phone.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        // The parent shadow still builds the toast; only its view is set afterwards.
        Toast toast = ShadowToast.makeText(context, text, duration);
        View view = ToastPresenter.getTextToastView(context, text);
        toast.setView(view);
        return toast;
    }
}
