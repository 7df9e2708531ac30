package com.PrivoBex.SoundBooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the My car tab and its screens (jobs 31-36), shared by their tests. */
final class MyCar {

    static final int DIAGNOSE = 0, DOWNLOADS = 1, REMOTE_SERVICE = 2, SOFTWARE = 3;

    private MyCar() { }

    /** Taps the My car tab, then the row of one of its screens. */
    static void open(Host host, int row) {
        tab(host, R.id.navigation_my_car);
        tapRow(host, row);
    }

    /** Taps a tab of the bottom navigation. */
    static void tab(Host host, int id) {
        host.activity.findViewById(id).performClick();
        host.idle(500);
    }

    /** Taps the list row at this adapter position on the shown screen. */
    static void tapRow(Host host, int position) {
        scrollTo(host, position).itemView.findViewById(R.id.recycler_view_item_body).performClick();
        host.idle(1000);
    }

    /** Scrolls the list of the shown screen to the row at this adapter position. */
    static RecyclerView.ViewHolder scrollTo(Host host, int position) {
        RecyclerView list = AppDelegate.getCurrentFragment().getView().findViewById(R.id.recycler_view_general_view);
        list.scrollToPosition(position);
        host.idle(100);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps a view of the shown screen. */
    static void tap(Host host, int id) {
        AppDelegate.getCurrentFragment().getView().findViewById(id).performClick();
        host.idle(500);
    }

    /** A finger down and up on the middle of the view. */
    static void touch(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types text into a field of the shown screen, one key at a time, as a keyboard does. */
    static void type(Host host, int id, String text) {
        EditText field = AppDelegate.getCurrentFragment().getView().findViewById(id);
        for (char c : text.toCharArray()) {
            field.getText().append(c);
            host.idle(100);
        }
    }

    /** The text of a view of the shown screen. */
    static String text(int id) {
        return ((TextView) AppDelegate.getCurrentFragment().getView().findViewById(id)).getText().toString();
    }

    /** The dialog on screen, or null. */
    static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static String dialogText(AlertDialog d) {
        return shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE, ...) of the dialog on screen. */
    static void press(Host host, int which) {
        dialog().getButton(which).performClick();
        host.idle(500);
    }

    /** The next activity the app started (browser, dialer, mail; not the permission prompt), or null. */
    static Intent started(Host host) {
        Intent intent;
        do {
            intent = shadowOf(host.activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }
}
