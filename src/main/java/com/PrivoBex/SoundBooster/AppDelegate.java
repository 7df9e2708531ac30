/*
 * Process-wide Application subclass that keeps static UI state for the whole app: the app context,
 * the activity last passed to setCurrentActivity, the one open dialog, the fragment container in
 * use and a deferred back-navigation request. Activities register through setCurrentActivity, and
 * the fragment helpers then cast that activity to activity_BottomNavigationBar and work on its
 * support FragmentManager, so they need that activity on top. Startup runs attachBaseContext,
 * which stores the base context and applies the locale, then onCreate, which swaps in the
 * application context, loads the label, registers BLE receivers and resets BoosterManager. Dialogs
 * and pop requests can be held back and replayed later through getPendingDialogBuilder and
 * processPendingPop.
 */
package com.PrivoBex.SoundBooster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.Locale;

public class AppDelegate extends Application {

    static boolean introAnimationPlayed = false;
    /**
     * Builder that showDialog held back because an UpdateFragment was on top; a later builder
     * overwrites it, and it is cleared once that same builder is shown.
     */
    static private AlertDialog.Builder pendingDialogBuilder;

    private static Context appContext;
    /**
     * Starts as a directly constructed object that the system never launched; helpers that read
     * its window, resources or fragments need a running activity set through setCurrentActivity
     * first.
     */
    private static Activity currentActivity = new activity_BottomNavigationBar();
    /**
     * While true, handleBack and popToRootFragment only record their request in pendingPopRequest,
     * and processPendingPop replays it later.
     */
    private static boolean popDeferred = false;
    /**
     * Container that switchFragment adds into: an up-down switch moves it to the layout with the
     * bar, a root replace moves it back, and a left-right switch keeps whatever the last one set.
     */
    private static int fragmentContainerId = R.id.activity_bottomNavigationBar_layout_without_bar;
    /**
     * Holds "popCurrentFragment" or "popToRootFragment"; a second deferred request overwrites the
     * first, so only the newest is replayed.
     */
    private static String pendingPopRequest = null;
    private static String appName;

    public enum AnimationType {
        animationTypeUpDown,
        animationTypeLeftRight
    }

    /**
     * Subtracts status bar, toolbar and bottom bar from the display height, each bar only when
     * requested. Example: display 1920, status bar 72, toolbar 168, bottom bar 168 gives 1920 - 72
     * - 168 - 168 = 1512. The float dimensions are truncated by the int casts.
     */
    static int getAvailableHeight(boolean showToolbar, boolean showBottomBar) {
        int deviceHeight = getScreenSize().y - getStatusBarHeight();
        Resources r = AppDelegate.getCurrentActivity().getResources();
        int availableHeight;
        if(showToolbar) {
            availableHeight = (int) (deviceHeight - r.getDimension(R.dimen.toolbar_height));
        }
        else {
            availableHeight = deviceHeight;
        }
        if(showBottomBar) {
            availableHeight = (int) (availableHeight - r.getDimension(R.dimen.bottom_navigation_bar_height));
        }
        return availableHeight;
    }

   static public Context getAppContext() {
        return AppDelegate.appContext;
    }

   /**
    * Returns null when no activity is registered or the activity yields no support action bar, so
    * callers must null-check. A null title hides the title instead of leaving an empty one.
    */
   static Toolbar setupToolbar(View viewRoot, String title, boolean enableHomeButton) {
        Toolbar toolbar = viewRoot.findViewById(R.id.toolbar);
        if (AppDelegate.getCurrentActivity() == null) {
            return null;
        }
        ((AppCompatActivity) AppDelegate.getCurrentActivity()).setSupportActionBar(toolbar);

        if (((AppCompatActivity) AppDelegate.getCurrentActivity()).getSupportActionBar() == null) {
            return null;
        }

        if (title == null) {
            ((AppCompatActivity) AppDelegate.getCurrentActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        else {
            toolbar.setTitle(title);
        }

        if (enableHomeButton) {
            ((AppCompatActivity) AppDelegate.getCurrentActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) AppDelegate.getCurrentActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        return toolbar;
    }

   /**
    * The translucent flag is cleared and system bar drawing enabled because setStatusBarColor only
    * takes effect with that flag combination. Any Exception, such as a missing activity, is
    * printed and swallowed.
    */
   static void setStatusBarColor(int color) {
        try {
            Window window = AppDelegate.getCurrentActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Each registered activity gets keep-screen-on and triggers a BLE scan requirement check; a
    * null argument throws at the log call before anything else happens.
    */
   static void setCurrentActivity (Activity currentActivity) {
        AppDelegate.currentActivity = currentActivity;
        ProgressHelper.logInfo("current activity changed to : " + currentActivity.getLocalClassName());
        AppDelegate.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BoosterBleManager.checkScanRequirements();
    }

   /**
    * Progress is dismissed first, then the dialog is either parked while UpdateFragment is current
    * or replaces the single open dialog. Dialogs are never cancelable, so the user must press a
    * button. Creating and showing touches views, which is why showErrorDialog posts here on the UI
    * thread.
    */
   static void showDialog(AlertDialog.Builder builder) {
        ProgressHelper.dismissProgress();
        if (AppDelegate.getCurrentFragment() instanceof UpdateFragment) {
            pendingDialogBuilder = builder;
            return;
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        currentDialog = builder.create();
        currentDialog.setCancelable(false);
        currentDialog.show();
        // Comparing identity lets a caller pass getPendingDialogBuilder back in and have the
        // parked builder cleared once shown.
        if (builder == pendingDialogBuilder) {
            pendingDialogBuilder = null;
        }
    }

    public static void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).sendBroadcast(intent);
    }

   /**
    * Runs on the UI thread. With toBackStack, the fragment is added on top and tagged one above
    * the back stack count; without it, the whole stack is cleared and the fragment replaces the
    * root with tag "0", which getRootFragment looks up. Activities other than
    * activity_BottomNavigationBar only get a log line.
    */
   static void switchFragment(final Fragment fragment, final AnimationType animationType, final boolean toBackStack, String action) {

        if(AppDelegate.getCurrentActivity() == null) {
            return;
        }

        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final FragmentManager fragmentManager = ((FragmentActivity)AppDelegate.getCurrentActivity()).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = ((FragmentActivity)AppDelegate.getCurrentActivity()).getSupportFragmentManager().beginTransaction();

                if (animationType != null) {
                    switch (animationType) {
                        case animationTypeUpDown:
                            fragmentTransaction.setCustomAnimations(R.animator.fragment_slide_up, R.animator.fragment_slide_down, R.animator.fragment_slide_up, R.animator.fragment_slide_down);
                            fragmentContainerId = R.id.activity_bottomNavigationBar_layout_with_bar;
                            break;
                        case animationTypeLeftRight:
                            fragmentTransaction.setCustomAnimations(R.animator.fragment_open, R.animator.fragment_close, R.animator.fragment_open, R.animator.fragment_close);
                            break;
                    }
                }

                if (AppDelegate.getCurrentActivity() instanceof activity_BottomNavigationBar) {

                    // A null editText means only the immediate hide runs, since the delayed hide
                    // fires only when focus equals editText.
                    AppDelegate.toggleKeyboard(null, false);
                    if (toBackStack) {
                        // Both counts are read before commit, and commit is asynchronous, so they
                        // match: with 2 entries the fragment gets tag "3" and the entry name "2".
                        fragmentTransaction.add(AppDelegate.fragmentContainerId, fragment, String.valueOf(fragmentManager.getBackStackEntryCount() + 1)).addToBackStack(String.valueOf(fragmentManager.getBackStackEntryCount())).commit();
                    } else {
                        fragmentContainerId = R.id.activity_bottomNavigationBar_layout_without_bar;
                        ((activity_BottomNavigationBar) AppDelegate.getCurrentActivity()).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        fragmentTransaction.replace(AppDelegate.fragmentContainerId, fragment, String.valueOf(0)).commit();
                    }
                } else {
                    ProgressHelper.logInfo("new activity");
                }

            }
        });


    }

    /**
     * Showing needs a non-null editText and waits 50 ms before focusing and forcing the keyboard
     * up. Hiding returns early when nothing is focused or the focused view has no window token
     * yet.
     */
    public static void toggleKeyboard(final EditText editText, boolean showKeyboard) {
        final InputMethodManager lInputMethodManager = (InputMethodManager) getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (showKeyboard) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editText.requestFocus();
                    lInputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            }, 50);
        } else {
            View currentFocus = getCurrentActivity().getCurrentFocus();
            if (currentFocus == null || currentFocus.getWindowToken() == null) {
                return;
            }
            if (getCurrentActivity().getCurrentFocus() != null) {
                lInputMethodManager.hideSoftInputFromWindow(getCurrentActivity().getCurrentFocus().getWindowToken(), 0);
            }
            // A second hide 50 ms later covers the keyboard reappearing, but only if focus is
            // still on editText.
            currentFocus.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentActivity().getCurrentFocus() != null) {
                        if (getCurrentActivity().getCurrentFocus() == editText) {
                            lInputMethodManager.hideSoftInputFromWindow(getCurrentActivity().getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }
            }, 50);
        }
    }

   /**
    * Uses the app context rather than the activity, so it works while no activity is registered
    * but not after onTerminate nulls the context.
    */
   static public void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(AppDelegate.appContext).sendBroadcast(intent);
    }

   public static void setPopDeferred(boolean popDeferred) {
        AppDelegate.popDeferred = popDeferred;
    }

   static public Activity getCurrentActivity() { return currentActivity; }

   /**
    * Title is the error title, a space and the code, so 404 gives "<error title> 404". It goes
    * through showDialog, so it is parked while an update fragment is shown.
    */
   static void showErrorDialog(final int statusCode) {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.alert_title_error) + " " + statusCode)
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.alertError_body))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), null);
                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * The one dialog showDialog keeps open; showing a new one dismisses it first.
     */
    static private AlertDialog currentDialog;


   /**
    * Long toast whose message text is recolored red through the platform message TextView inside
    * the toast view.
    */
   public static void showToast(String message) {
        Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_LONG);
        TextView text = toast.getView().findViewById(android.R.id.message);
        text.setTextColor(Color.RED);
        toast.show();
    }

    /**
     * Leaves text unchanged when the app label is the built-in brand word; otherwise swaps both
     * the mixed-case and the upper-case spelling. Example: label "Alpha" turns the upper-case
     * brand word into "ALPHA".
     */
    static String replaceBrandName(String input) {
        if(AppDelegate.getAppName().equals("Brandix")) {
            return input;
        } else {
            return input.replace("Brandix", AppDelegate.getAppName()).replace("BRANDIX", AppDelegate.getAppName().toUpperCase());
        }
    }

    /**
     * The current fragment's simple class name travels in the "reference" extra so the relaunched
     * activity can find it; the activity is finished and then started again with its own intent.
     */
    static void restartCurrentActivity() {
        Intent intent = currentActivity.getIntent();
        intent.putExtra("reference", AppDelegate.getCurrentFragment().getClass().getSimpleName());
        currentActivity.finish();
        currentActivity.startActivity(intent);
    }

    /**
     * Uses the single-argument, deprecated vibrate with a duration in milliseconds.
     */
    @SuppressWarnings("deprecation")
   static void vibrate(int milliseconds) {
        // Get instance of Vibrator from current Context
        Vibrator lVibrator = (Vibrator) AppDelegate.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        lVibrator.vibrate(milliseconds);
    }

   public static boolean isPopDeferred() { return popDeferred; }

   /**
    * Reads the default display size into a new Point, so callers get x as width and y as height.
    */
   static Point getScreenSize() {
        WindowManager wm = (WindowManager) AppDelegate.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

   /**
    * Looks up the platform dimension by name; getIdentifier returns 0 when it is absent, and the
    * result then stays 0.
    */
   static int getStatusBarHeight() {
      int result = 0;
      int resourceId = AppDelegate.getAppContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
         result = AppDelegate.getAppContext().getResources().getDimensionPixelSize(resourceId);
      }
      return result;
   }

   /**
    * Same lookup as getScreenSize but returns only the width.
    */
   static int getScreenWidth() {
        WindowManager wm = (WindowManager) AppDelegate.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

   /**
    * Checks the container with the bar first and falls back to the one without, so the fragment in
    * the bar container wins when both hold one. A current activity of another type throws
    * ClassCastException.
    */
   static Fragment getCurrentFragment() {
        Fragment currentFragment;
        currentFragment = ((activity_BottomNavigationBar)getCurrentActivity()).getSupportFragmentManager().findFragmentById(R.id.activity_bottomNavigationBar_layout_with_bar);
        if (currentFragment == null) {
            currentFragment = ((activity_BottomNavigationBar)getCurrentActivity()).getSupportFragmentManager().findFragmentById(R.id.activity_bottomNavigationBar_layout_without_bar);
        }
        return currentFragment;
    }

   /**
    * Tag "0" is only given by a non-back-stack switchFragment, so this is null until one has run.
    */
   static Fragment getRootFragment() {
        return ((activity_BottomNavigationBar)getCurrentActivity()).getSupportFragmentManager().findFragmentByTag(String.valueOf(0));
    }

   /**
    * Does nothing at the root, so Back never leaves the root fragment through here; otherwise it
    * either records the request while popping is deferred or lets the activity pop.
    */
   static void handleBack() {
        if (AppDelegate.getCurrentFragment() == AppDelegate.getRootFragment()) {
            return;
        }
        if (isPopDeferred()) {
            pendingPopRequest = "popCurrentFragment";
            return;
        }
        currentActivity.onBackPressed();
    }

   /**
    * The pop is queued asynchronously, then the root's onResume is called by hand so it refreshes
    * at once.
    */
   static void popToRootFragment() {
        if (isPopDeferred()) {
            pendingPopRequest = "popToRootFragment";
            return;
        }
        ((activity_BottomNavigationBar)getCurrentActivity()).getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppDelegate.getRootFragment().onResume();
    }

   /**
    * Replaces everything with a new HomeFragment as root and marks the first navigation item
    * selected to match.
    */
   static void showStartFragment() {
        AppDelegate.switchFragment(new HomeFragment(), null, false, null);
        ((activity_BottomNavigationBar)AppDelegate.currentActivity).selectFirstNavigationItem();
    }

   /**
    * The request is cleared before replaying, so if popping is still deferred the replay stores a
    * fresh request instead of losing it.
    */
   static void processPendingPop() {
        if (pendingPopRequest == null) {
            return;
        }
        if (pendingPopRequest.equals("popCurrentFragment")) {
            pendingPopRequest = null;
            AppDelegate.handleBack();
            return;
        }
        if (pendingPopRequest.equals("popToRootFragment")) {
            pendingPopRequest = null;
            AppDelegate.popToRootFragment();
            return;
        }
        ProgressHelper.logInfo("unknown pop request");
    }


    /**
     * Lets the code that leaves an update screen pass the parked builder back to showDialog.
     */
    static AlertDialog.Builder getPendingDialogBuilder() {
        return pendingDialogBuilder;
    }

    /**
     * Dismisses without clearing the reference; a later showDialog dismisses the old one again
     * before replacing it.
     */
    public static void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
    }
    /**
     * A stored "language" wins; otherwise German systems get "de" and all others "en". This also
     * sets the JVM default locale. The app context's resources are changed in place, so texts
     * read through getAppContext follow a change too; from API 25 a new context is returned,
     * below that the same context.
     */
    public static Context updateLocale() {
        // Reads appContext, so attachBaseContext stores the base context before calling this.
        Context context = AppDelegate.appContext;
        String myLanguage = PreferenceStorage.loadString("language");
        if(myLanguage == null || myLanguage.isEmpty()) {
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
                myLanguage = "de";
            }
            else {
                myLanguage = "en";
            }
        }

        Locale myLocale = new Locale(myLanguage);

        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.setLocale(myLocale);

        context.getResources().updateConfiguration(config, null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            context = context.createConfigurationContext(config);
        }
        return context;
    }

    /**
     * Reads the launcher label through the package manager; one full label is shortened to its
     * first word, and replaceBrandName uses the result.
     */
    static void loadAppName() {
        AppDelegate.appName = AppDelegate.appContext.getApplicationInfo().loadLabel(AppDelegate.appContext.getPackageManager()).toString();
        if(AppDelegate.getAppName().equalsIgnoreCase("Partnerline Audio")) {
            AppDelegate.appName = "Partnerline";
        }
    }

    static String getAppName() {
        return AppDelegate.appName;
    }

    /**
     * The base context is stored first because updateLocale reads it; the parent then receives the
     * localized context.
     */
    @Override
    protected void attachBaseContext(Context base) {
       AppDelegate.appContext = base;
       super.attachBaseContext(updateLocale());
    }
    /**
     * Replaces the base context with the application context, then loads the label, registers BLE
     * receivers and marks the booster ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppDelegate.appContext = getApplicationContext();
        AppDelegate.loadAppName();
        BoosterBleManager.registerReceivers(true);
        // reset variables
        BoosterManager.reset();

        BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStateReady);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 2000);
    }

    /**
     * Unregisters receivers and hides the keyboard before nulling the context, since both still
     * need it.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        BoosterBleManager.registerReceivers(false);
        AppDelegate.toggleKeyboard(new EditText(AppDelegate.appContext), false);
        AppDelegate.appContext = null;
    }
}
