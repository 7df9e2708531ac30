/*
 * Stand-in for the progress HUD library com.bigkoo.svprogresshud (SVProgressHUD), which no
 * registry serves. It is not that library: it has only the members the app calls, under the
 * names the app calls them by (see ProgressHelper), written from those calls alone.
 *
 * It really shows its text on screen: a small dark rounded box, centred over the activity's
 * content view (android.R.id.content), with a spinner above the text in status mode.
 *   a(String)  status: spinner and text, stays until g()
 *   b(String)  info message, dismisses itself after about 2 s
 *   c(String)  error message, dismisses itself after about 2 s
 *   d(String)  sets the stored text without showing anything
 *   d(), e()   the stored text, and whether the HUD is showing
 *   g()        dismisses the HUD at once
 *   a(b.a)     the single listener; it is called once after each show, while the HUD is still
 *              showing (e() true, d() still the shown text), posted to the main looper.
 * Call it on the main thread, as ProgressHelper does.
 */
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class b {

    /** Listener called once the HUD has been shown, while it is still showing. */
    public interface a {
        void a(b hud);
    }

    private static final long MESSAGE_DURATION_MS = 2000;

    private static final int MODE_STATUS = 0;
    private static final int MODE_INFO = 1;
    private static final int MODE_ERROR = 2;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private a listener;
    private String text;
    private boolean showing;
    private int showCount;
    private View hudView;
    private TextView textView;

    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            g();
        }
    };

    public b(Context context) {
        this.context = context;
    }

    /** Sets or (with null) clears the listener. */
    public void a(a listener) {
        this.listener = listener;
    }

    /** True while the HUD is on screen. */
    public boolean e() {
        return showing;
    }

    /** The text of the HUD: what it shows, or what d(String) stored last. */
    public String d() {
        return text;
    }

    /** Dismisses the HUD at once; nothing happens if none is showing. */
    public void g() {
        handler.removeCallbacks(autoDismiss);
        if (hudView != null) {
            ViewParent parent = hudView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(hudView);
            }
        }
        hudView = null;
        textView = null;
        showing = false;
    }

    /** Shows a status with a spinner; it stays until g(). */
    public void a(String status) {
        show(status, MODE_STATUS);
    }

    /** Shows an info message that dismisses itself. */
    public void b(String info) {
        show(info, MODE_INFO);
    }

    /** Shows an error message that dismisses itself. */
    public void c(String error) {
        show(error, MODE_ERROR);
    }

    /** Stores the text without showing anything; a HUD on screen shows the new text. */
    public void d(String message) {
        text = message;
        if (textView != null) {
            textView.setText(message);
        }
    }

    private void show(String message, int mode) {
        g();
        text = message;
        showing = true;
        final int shown = ++showCount;

        ViewGroup content = findContentView();
        if (content != null) {
            hudView = createView(message, mode);
            ViewGroup.LayoutParams params;
            if (content instanceof FrameLayout) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            } else {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            content.addView(hudView, params);
            hudView.bringToFront();
        }

        if (mode != MODE_STATUS) {
            handler.postDelayed(autoDismiss, MESSAGE_DURATION_MS);
        }

        // Once shown: only for this show, and only while it is still on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showing && shown == showCount && listener != null) {
                    listener.a(b.this);
                }
            }
        });
    }

    private ViewGroup findContentView() {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (!(c instanceof Activity)) {
            return null;
        }
        View content = ((Activity) c).findViewById(android.R.id.content);
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }

    private View createView(String message, int mode) {
        Context c = context;
        int padding = dp(18);

        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth(dp(120));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(220, 30, 30, 30));
        background.setCornerRadius(dp(12));
        if (mode == MODE_INFO) {
            background.setStroke(dp(2), Color.rgb(76, 175, 80));
        } else if (mode == MODE_ERROR) {
            background.setStroke(dp(2), Color.rgb(229, 57, 53));
        }
        box.setBackground(background);
        // Above the app's bars and cards.
        box.setElevation(dp(24));
        box.setTranslationZ(dp(24));
        // Touches pass through to the screen below.
        box.setClickable(false);
        box.setFocusable(false);

        if (mode == MODE_STATUS) {
            ProgressBar spinner = new ProgressBar(c);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(40), dp(40));
            spinnerParams.bottomMargin = dp(12);
            box.addView(spinner, spinnerParams);
        }

        textView = new TextView(c);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxWidth((int) (c.getResources().getDisplayMetrics().widthPixels * 0.7f));
        box.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return box;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
