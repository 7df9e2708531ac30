package com.PrivoBex.SoundBooster;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.NumberPicker;

import com.maxhaust.maxhaust.maxhaust.R;

import standin.Booster;

/** The user's taps on the More tab and its list screens, shared by the tests of jobs 17-26. */
final class MoreTab {

    private MoreTab() { }

    /** Launches the app, lets it connect the booster (if any) and opens the More tab. */
    static Host open(Booster booster) {
        Host host = Host.launch();
        if (booster != null) {
            booster.advertise();
            host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired
                    || BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster, 10000);
            host.idle(3000);
        }
        while (shadowOf(host.activity).getNextStartedActivity() != null) { } // the permission prompt
        host.activity.findViewById(R.id.navigation_more).performClick();
        host.idle(500);
        return host;
    }

    /** Taps row {@code position} of the list on the current screen. */
    static void tapRow(Host host, int position) {
        RecyclerView list = list(host);
        list.scrollToPosition(position);
        host.idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_view_item_body).performClick();
        host.idle(500);
    }

    /** The switch on row {@code position} of the list on the current screen. */
    static Switch rowSwitch(Host host, int position) {
        RecyclerView list = list(host);
        list.scrollToPosition(position);
        host.idle(100);
        ViewGroup row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_view_item_content_view);
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i) instanceof Switch) return (Switch) row.getChildAt(i);
        return null;
    }

    /** The list of the current screen. */
    static RecyclerView list(Host host) {
        return AppDelegate.getCurrentFragment().getView().findViewById(R.id.recycler_view_general_view);
    }

    /** The view {@code id} on the current screen. */
    static <T extends View> T view(Host host, int id) {
        return AppDelegate.getCurrentFragment().getView().findViewById(id);
    }

    /** Drags the wheel of an open picker by {@code steps} entries (up = next value), holds, and lets go. */
    static void scrollPicker(Host host, NumberPicker picker, int steps) {
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f, dy = -Math.signum(steps) * ((Math.abs(steps) + 0.5f)
                * picker.getHeight() / 3f + ViewConfiguration.get(picker.getContext()).getScaledTouchSlop());
        long t = SystemClock.uptimeMillis();
        touch(picker, t, t, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 20; i++) touch(picker, t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 10) / 10);
        touch(picker, t, t + 420, MotionEvent.ACTION_UP, x, y + dy);
        host.idle(1000);
    }

    /** A finger tap on the middle of the view (screen coordinates, as touch listeners see them). */
    static void tap(Host host, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t, t + 50, MotionEvent.ACTION_UP, x, y);
        host.idle(500);
    }

    private static void touch(View v, long down, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
