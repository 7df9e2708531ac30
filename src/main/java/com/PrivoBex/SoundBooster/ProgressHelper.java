/*
 * Wraps one shared HUD object from the com.bigkoo.svprogresshud library in static methods, so any
 * screen can show or dismiss progress text; ManualsFragment does this around its download.
 * initProgressHud creates the object, and it is null until then. Every other method first checks
 * for null and then does nothing, returns false or returns a single space. The methods that change
 * the HUD post their work to the UI thread through AppDelegate's current activity. logInfo writes
 * to Logcat under the app's name.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.util.Log;

import com.maxhaust.maxhaust.maxhaust.R;

public class ProgressHelper
{
	private static com.bigkoo.svprogresshud.b progressHud;

	static void initProgressHud(Context pContext)
	{
		progressHud = new com.bigkoo.svprogresshud.b(pContext);
	}

	static void configureProgressHud(com.bigkoo.svprogresshud.b.a pListener)
	{
		if (progressHud != null)
			progressHud.a(pListener);
	}

	static boolean isProgressShowing()
	{
		if (progressHud != null)
			return progressHud.e();
		else
			return false;
	}

	static String getProgressText()
	{
		// d() is returned only when e() is true and d() is non-null, non-empty and not the literal
		// text "null". Every other case returns a single space.
		if (progressHud != null)
			if (progressHud.e())
				if (progressHud.d() != null && !progressHud.d().isEmpty() && !progressHud.d().equals("null"))
			 		return progressHud.d();
			 	else
			 		return " ";
			else
				return " ";
		else
			return " ";
	}

	static void showProgressMessage(final String pMessage)
	{
		if (progressHud != null)
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			// When e() returns true, g() is called before c() receives the message.
			// showProgressInfo and showProgressStatus follow the same pattern with b() and a().
			if (progressHud.e())
			progressHud.g();
			progressHud.c(pMessage);
			}
		});
	}

	static void showProgressInfo(final String pInfo)
	{
		if (progressHud != null)
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			if (progressHud.e())
			progressHud.g();
			progressHud.b(pInfo);
			}
		});
	}

	static void showProgressStatus(final String pStatus)
	{
		if (progressHud != null)
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			if (progressHud.e())
			progressHud.g();
			progressHud.a(pStatus);
			}
		});
	}

	static void dismissProgress()
	{
		if (progressHud != null)
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			// g() is called, then d() is given an empty string. After that, getProgressText
			// returns " ".
			progressHud.g();
			progressHud.d("");
			}
		});
	}

	static void logInfo(Object pObject)
	{
		// The tag is the app_name string resource, and a null argument is logged as the text
		// "null".
		if (pObject != null)
			Log.i(AppDelegate.getAppContext().getResources().getString(R.string.app_name), pObject.toString());
		else
			Log.i(AppDelegate.getAppContext().getResources().getString(R.string.app_name), "null");
	}
}
