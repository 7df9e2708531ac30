package com.PrivoBex.SoundBooster;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

    public final ActivityController<activity_BottomNavigationBar> controller;
    public final activity_BottomNavigationBar activity;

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
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host host = new Host(Robolectric.buildActivity(activity_BottomNavigationBar.class).setup());
        shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return host;
    }

    /** Launches the app, lets it find and initialise the booster stand-in, and lets the screen settle. */
    public static Host launchPaired(standin.Booster booster) {
        Host host = launch();
        booster.advertise();
        if (!host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired, 10000)) {
            throw new AssertionError("booster not paired");
        }
        host.idle(3000);
        return host;
    }

    /** Taps "Allow" on the system's permission prompt, if the app shows one. */
    public void allowPermissionPrompt() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Taps "Deny" on the system's permission prompt. */
    public void denyPermissionPrompt() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper for the given time of the app's clock. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the app and waits real time for background work until the condition holds. */
    public boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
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
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touchEvent(down, action, at[0] + xy[i], at[1] + xy[i + 1]);
        }
        touchEvent(down, MotionEvent.ACTION_UP, at[0] + xy[xy.length - 2], at[1] + xy[xy.length - 1]);
        frames(500);
    }

    /** Runs the main looper while the screen draws a frame every 16 ms (what scrolls in draw, such
     *  as a ViewPager's page change, moves only then). */
    public void frames(long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** Turns a knob (value 0..100 clockwise over 270 degrees from its lower left) with one finger,
     *  from one value to another in steps of at most 5. */
    public void turn(View knob, float from, float to) {
        int steps = (int) Math.ceil(Math.abs(to - from) / 5);
        float[] xy = new float[2 * (steps + 1)];
        float r = Math.min(knob.getWidth(), knob.getHeight()) * 0.35f;
        for (int i = 0; i <= steps; i++) {
            double angle = Math.toRadians((from + (to - from) * i / steps + 0.25) * 2.7 + 135);
            xy[2 * i] = (int) (knob.getWidth() * 0.5f) + (float) (r * Math.cos(angle));
            xy[2 * i + 1] = (int) (knob.getHeight() * 0.5f) + (float) (r * Math.sin(angle));
        }
        touch(knob, xy);
    }

    private void touchEvent(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    /** The texts of the shown text views, in layout order. */
    public String screenText() {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps a bottom-navigation tab, then row `position` of the list it shows. */
    public void openTab(int tabId, int position) {
        activity.findViewById(tabId).performClick();
        idle(1000);
        tapRow(position, R.id.recycler_view_item_body);
    }

    /** Clicks a part (e.g. R.id.recycler_view_item_delete_button) of row `position` of the current screen's list. */
    public void tapRow(int position, int partId) {
        RecyclerView list = AppDelegate.getCurrentFragment().getView().findViewById(R.id.recycler_view_general_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(partId).performClick();
        idle(1000);
    }

    /** A finger down and up in the middle of a view (for views that listen to touches, not clicks). */
    public void touch(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /** The texts shown by the current screen (the fragment on top), in layout order. */
    public String currentText() {
        StringBuilder text = new StringBuilder();
        collectText(AppDelegate.getCurrentFragment().getView(), text);
        return text.toString();
    }

    /** The text of a text view of the current screen. */
    public String text(int viewId) {
        return ((TextView) AppDelegate.getCurrentFragment().getView().findViewById(viewId)).getText().toString();
    }

    /** The dialog on screen, or null. */
    public android.app.AlertDialog dialog() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on screen. */
    public void tapDialog(int which) {
        dialog().getButton(which).performClick();
        idle(500);
    }
}
