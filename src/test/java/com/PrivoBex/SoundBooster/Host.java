package com.PrivoBex.SoundBooster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.maxhaust.maxhaust.maxhaust.R;

/**
 * The host's part of a run under Robolectric: a phone with Bluetooth LE, Bluetooth and location
 * on, the app launched from its manifest, and a user who answers the permission prompt.
 */
public final class Host {

    /** The rows of the My car tab. */
    public static final int MY_CAR_DIAGNOSE = 0, MY_CAR_DOWNLOADS = 1, MY_CAR_REMOTE_SERVICE = 2, MY_CAR_SOFTWARE = 3;

    /**
     * Keeps the activity's lifecycle available to tests; activity is the instance it built.
     */
    public final ActivityController<activity_BottomNavigationBar> controller;
    public final activity_BottomNavigationBar activity;

    /**
     * Package-private; tests get a Host from start or the launch methods, which build the activity
     * first.
     */
    Host(ActivityController<activity_BottomNavigationBar> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches the launcher activity and lets the user allow the location prompt. */
    public static Host launch() {
        Host host = start();
        host.allowPermissionPrompt();
        host.idle(100);
        return host;
    }

    /** Launches the launcher activity; the location prompt is left for the test to answer. */
    public static Host start() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE and an enabled adapter are set before the activity is built, so its
        // creation already finds them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() takes the activity through create, start and resume and makes it visible.
        Host host = new Host(Robolectric.buildActivity(activity_BottomNavigationBar.class).setup());
        shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return host;
    }

    /** Launches the app, lets it find and initialise the booster stand-in, and lets the screen settle. */
    public static Host launchPaired(standin.Booster booster) {
        return launchConnected(booster, () -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired,
                "booster not paired");
    }

    /** Like launchPaired, but a booster without car data (the app calls it empty) will do too. */
    public static Host launchPairedOrEmpty(standin.Booster booster) {
        return launchConnected(booster, () -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired
                || BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster,
                "booster neither paired nor empty");
    }

    private static Host launchConnected(standin.Booster booster, BooleanSupplier connected, String failure) {
        Host host = launch();
        booster.advertise();
        // Fails the test with the given message after ten seconds, rather than returning an
        // unconnected host.
        if (!host.await(connected, 10000)) {
            throw new AssertionError(failure);
        }
        // Three more seconds of app time after connecting, for the screen to settle.
        host.idle(3000);
        return host;
    }

    /** Taps "Allow" on the system's permission prompt, if the app shows one. */
    public void allowPermissionPrompt() {
        // The request recorded when the app asked for permissions; it is null when the app never
        // asked, which counts as nothing to answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Granting in the shadow application first makes later permission checks agree with the
        // result reported next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Taps "Deny" on the system's permission prompt. */
    public void denyPermissionPrompt() {
        // Expects a prompt to have been requested, since request is used without a null test.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the reported result is denied; the permissions also stay ungranted in the shadow
        // application.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper for the given time of the app's clock. */
    public void idle(long millis) {
        // idleFor moves Robolectric's clock forward and runs the tasks falling due in that span,
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the app and waits real time for background work until the condition holds. */
    public boolean await(BooleanSupplier condition, long millis) {
        // The deadline is in wall-clock time, since background threads progress in real time, not
        // with the app's clock.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round gives the app 50 ms of clock for posted results and other threads 20 ms
            // of real time; a condition that is already true returns before any idling.
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports the condition as not reached.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A finger tap on the view's centre, delivered through the activity's window. */
    public void tap(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger on the view: down at the first point, moves through the others, up at the last
     *  (x, y pairs in the view's own pixels), delivered through the activity's window. */
    public void touch(View view, float... xy) {
        // Points are given relative to the view and converted to window coordinates, which
        // dispatchTouchEvent on the activity expects.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // All events share one down time, so the activity sees them as one gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Needs at least one x, y pair; the first pair becomes ACTION_DOWN and each further
            // pair an ACTION_MOVE.
            touchEvent(down, action, at[0] + xy[i], at[1] + xy[i + 1]);
        }
        // ACTION_UP repeats the last point, so with a single pair the tap is DOWN then UP at the
        // same place.
        touchEvent(down, MotionEvent.ACTION_UP, at[0] + xy[xy.length - 2], at[1] + xy[xy.length - 1]);
        // Half a second of drawn frames, so that animations and scrolls the gesture started can
        // finish.
        frames(500);
    }

    /** Runs the main looper while the screen draws a frame every 16 ms (what scrolls in draw, such
     *  as a ViewPager's page change, moves only then). */
    public void frames(long millis) {
        View root = activity.getWindow().getDecorView();
        // The canvas is sized to the window, and draw is what advances scrolls computed during
        // drawing.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // For 500 ms this is 32 frames, at t = 0, 16, ... 496.
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** Turns a knob (value 0..100 clockwise over 270 degrees from its lower left) with one finger,
     *  from one value to another in steps of at most 5. */
    public void turn(View knob, float from, float to) {
        // Steps of at most 5 units: from 40 to 50 gives 2 steps and points at 40, 45 and 50.
        int steps = (int) Math.ceil(Math.abs(to - from) / 5);
        float[] xy = new float[2 * (steps + 1)];
        // The finger stays at 35% of the knob's smaller side from its centre.
        float r = Math.min(knob.getWidth(), knob.getHeight()) * 0.35f;
        for (int i = 0; i <= steps; i++) {
            // Value v becomes (v + 0.25) × 2.7 degrees past 135. With y pointing down, 135 degrees
            // is lower left, so v = 0 lands at 135.675 degrees and v = 100 at 405.675, which is
            // lower right. The quarter unit puts each point just past its value.
            double angle = Math.toRadians((from + (to - from) * i / steps + 0.25) * 2.7 + 135);
            // The centre is truncated to whole pixels before the offset is added.
            xy[2 * i] = (int) (knob.getWidth() * 0.5f) + (float) (r * Math.cos(angle));
            xy[2 * i + 1] = (int) (knob.getHeight() * 0.5f) + (float) (r * Math.sin(angle));
        }
        touch(knob, xy);
    }

    private void touchEvent(long down, int action, float x, float y) {
        // The event time is the current uptime, while downTime stays the gesture's start; the
        // event is recycled after dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // 20 ms of app clock between events, so a gesture of n points spans about n × 20 ms.
        idle(20);
    }

    /** The texts of the shown text views, in layout order. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too; each non-empty text is followed by a newline,
        // in depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Draws the window into a PNG file (needs @GraphicsMode(NATIVE) to draw text). */
    public void screenshot(File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates missing directories so the file can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100; PNG is lossless, so the value does not change the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps a bottom-navigation tab (R.id.navigation_more, ...). */
    public void openTab(int tabId) {
        activity.findViewById(tabId).performClick();
        // One second of app time for the tab's screen to be shown.
        idle(1000);
    }

    /** Taps a bottom-navigation tab, then row `position` of the list it shows (for the My car tab
     *  one of MY_CAR_DIAGNOSE, ...). */
    public void openTab(int tabId, int position) {
        openTab(tabId);
        tapRow(position);
    }

    /** Taps row `position` of the current screen's list. */
    public void tapRow(int position) {
        tapRow(position, R.id.recycler_view_item_body);
    }

    /** Clicks a part (e.g. R.id.recycler_view_item_delete_button) of row `position` of the current
     *  screen's list, scrolled into sight first. */
    public void tapRow(int position, int partId) {
        // Throws NullPointerException if the row is not laid out after scrolling, or if it lacks
        // the part.
        scrollToRow(position).itemView.findViewById(partId).performClick();
        idle(1000);
    }

    /** Scrolls the current screen's list to row `position` and returns that row. */
    public RecyclerView.ViewHolder scrollToRow(int position) {
        RecyclerView list = currentList();
        // scrollToPosition only requests a layout, and the idle lets it run;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The switch on row `position` of the current screen's list, or null. */
    public Switch rowSwitch(int position) {
        // Only direct children of the row's content view are searched, and the first Switch wins.
        ViewGroup row = scrollToRow(position).itemView.findViewById(R.id.recycler_view_item_content_view);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Switch) {
                return (Switch) row.getChildAt(i);
            }
        }
        return null;
    }

    /** The list of the current screen. */
    public RecyclerView currentList() {
        return currentView(R.id.recycler_view_general_view);
    }

    /** A view of the current screen (the fragment on top). */
    public <T extends View> T currentView(int viewId) {
        // Looks only inside the top fragment's view, so views of the activity outside it are not
        // found.
        return AppDelegate.getCurrentFragment().getView().findViewById(viewId);
    }

    /** Clicks a view of the current screen (runs its click listener, as the view's own tap
     *  handling would); for views that listen to touches rather than clicks use tap(View). */
    public void click(int viewId) {
        currentView(viewId).performClick();
        idle(500);
    }

    /** Drags the wheel of an open number picker by `steps` entries (up = next value), holds, and
     *  lets go. The events go to the picker itself with their own times (through the window, as
     *  touch(View, float...) does, the pickers of the changing-method screen do not take the drag). */
    public void scrollPicker(NumberPicker picker, int steps) {
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        // An entry is taken as a third of the picker's height, and half an entry more carries the
        // wheel past the midpoint. The touch slop is added because that distance passes before
        // dragging starts. Positive steps give a negative, upward dy: steps 1, height 300 and slop
        // 8 give dy = -(150 + 8) = -158.
        float dy = -Math.signum(steps) * ((Math.abs(steps) + 0.5f) * picker.getHeight() / 3f
                + ViewConfiguration.get(picker.getContext()).getScaledTouchSlop());
        long down = SystemClock.uptimeMillis();
        pickerEvent(picker, down, down, MotionEvent.ACTION_DOWN, x, y);
        // The last 10 moves hold at the end point, so the finger is still when it lifts.
        for (int i = 1; i <= 20; i++) { // 10 moves to the end point, then 10 held there
            pickerEvent(picker, down, down + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * Math.min(i, 10) / 10);
        }
        // Up at 420 ms, 20 ms after the last held move at 400 ms.
        pickerEvent(picker, down, down + 420, MotionEvent.ACTION_UP, x, y + dy);
        idle(1000);
    }

    private static void pickerEvent(View picker, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        // Dispatched to the picker directly, not through the window, with the explicit times given
        // rather than the looper's clock.
        picker.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Types text into a field of the current screen, one key at a time, as a keyboard does. */
    public void type(int viewId, String text) {
        EditText field = currentView(viewId);
        for (char c : text.toCharArray()) {
            // Appends to the Editable so listeners see one change per character, with 100 ms of
            // app time after each.
            field.getText().append(c);
            idle(100);
        }
    }

    /** The texts shown by the current screen (the fragment on top), in layout order. */
    public String currentText() {
        StringBuilder text = new StringBuilder();
        // Like screenText, but limited to the top fragment's view.
        collectText(AppDelegate.getCurrentFragment().getView(), text);
        return text.toString();
    }

    /** The text of a text view of the current screen. */
    public String text(int viewId) {
        return ((TextView) currentView(viewId)).getText().toString();
    }

    /** The dialog on screen, or null. */
    public AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog counts, and only while it is showing; a dismissed one gives null.
        return d != null && d.isShowing() ? d : null;
    }

    /** The title and message of the dialog on screen, as "title / message". */
    public String dialogText() {
        AlertDialog d = dialog();
        // Expects a dialog on screen.
        return shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on screen. */
    public void tapDialog(int which) {
        // Expects a dialog on screen; the half second of app time lets its click handling run.
        dialog().getButton(which).performClick();
        idle(500);
    }

    /** The next activity the app started (browser, dialer, mail, its own restart; not the
     *  permission prompt), or null. */
    public Intent startedActivity() {
        Intent intent;
        do {
            // Each call takes the next recorded start off Robolectric's queue, so an intent is
            // returned only once; permission-request intents are consumed and skipped.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }
}
