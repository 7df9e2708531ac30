/*
 * Passes every log, message, status and hide call straight on to ProgressHelper and keeps no state
 * of its own. Several pairs do exactly the same thing: showError and showMessage, showStatus and
 * showProgressStatus, and hideHud and hideProgressStatus. setActivity builds the HUD that the show
 * calls draw on.
 */
package com.PrivoBex.SoundBooster;

import android.app.Activity;

/**
 * Log and HUD facade used across the app. Every member hands on to ProgressHelper, which owns the
 * single progress HUD; setActivity is what binds that HUD to the activity.
 */
public class Logger
{
	static void setActivity(Activity pActivity)
	{
		// A new HUD for each call, so messages appear on the activity that is current now.
		ProgressHelper.initProgressHud(pActivity);
	}

	static void logInfo(Object pObject)
	{
		ProgressHelper.logInfo(pObject);
	}

	static void log(String pMessage)
	{
		ProgressHelper.logInfo(pMessage);
	}

	static void showError(String pError)
	{
		// The error is only shown; unlike logError, nothing goes to the log.
		ProgressHelper.showProgressMessage(pError);
	}

	static void showMessage(String pMessage)
	{
		ProgressHelper.showProgressMessage(pMessage);
	}

	static void logError(String pError)
	{
		// The error is written to the log and also shown to the user.
		ProgressHelper.logInfo(pError);
		ProgressHelper.showProgressMessage(pError);
	}

	static void showStatus(String pStatus)
	{
		ProgressHelper.showProgressStatus(pStatus);
	}

	static void showProgressStatus(String pStatus)
	{
		ProgressHelper.showProgressStatus(pStatus);
	}

	static void hideHud()
	{
		ProgressHelper.dismissProgress();
	}

	static void hideProgressStatus()
	{
		ProgressHelper.dismissProgress();
	}
}
