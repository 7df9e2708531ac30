/*
 * Shows a downloads screen whose entries open manuals in an external viewer. onCreateView inflates
 * the layout, binds five entry views, attaches their click listeners and then reads the language
 * code. The two general PDF entries build a URL from the app name and the language code, and the
 * video entry opens a fixed link. The two car-specific entries go through openSpecificManual,
 * which turns the selected car's names into a URL path, runs DownloadTask on it and opens the URL
 * only when the task reports success. When no car is selected, or when the task fails, a dialog is
 * posted to the UI thread instead; the app name decides which failure dialog appears.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;

public class ManualsFragment extends Fragment
{
	/**
	 * rootView is set in onCreateView. bindViews, setupClickListeners and the separator lookups
	 * all read it, so they must run after inflation.
	 */
	View 		rootView;
	View        appOperationVideoView;
	View        appOperationPdfView;
	View        mountingHelpView;
	View        mountingManualView;
	View        operationManualView;

	/**
	 * This is set in onCreateView. If it were null, string concatenation would put the text "null"
	 * into the URL path.
	 */
	String 		languageCode;

	/**
	 * Fixed video link that does not depend on the app name, the car or languageCode.
	 */
	private View.OnClickListener videoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/QH9qS6Kx3sU"));
			startActivity(intent);
		}
	};

	private View.OnClickListener generalOperationClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// languageCode is read when the click happens, so the assignment made after the listeners
			// are attached is still seen.
			String url = "https://manuals.vendor.example/app/" + AppDelegate.getAppName() + "/manuals/general/" + languageCode + "/general_app_operation.pdf";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	};

	private View.OnClickListener generalMountingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String url = "https://manuals.vendor.example/app/" + AppDelegate.getAppName() + "/manuals/general/" + languageCode + "/general_mounting.pdf";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
		}
	};

	/**
	 * The two car-specific listeners differ only in the file name. showManualContactDialog
	 * compares that name against "MountingManual.pdf" to pick its subject line.
	 */
	private View.OnClickListener mountingManualClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			openSpecificManual("MountingManual.pdf");
		}
	};

	private View.OnClickListener operationManualClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			openSpecificManual("OperationManual.pdf");
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.downloads, container, false);

		AppDelegate.setupToolbar(rootView, getResources().getString(R.string.my_car_label_downloads), true);

		// bindViews must come first, because setupClickListeners uses the fields that bindViews
		// fills.
		bindViews();
		setupClickListeners();

		// The language code is the path segment just before the file name in every manual URL.
		languageCode = PreferencesHelper.getLanguageCode();

		rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.my_car_background_sub));

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	private void bindViews()
	{
		appOperationVideoView = rootView.findViewById(R.id.downloads_general_appOperationVideo);
		appOperationPdfView = rootView.findViewById(R.id.downloads_general_appOperationPdf);
		mountingHelpView = rootView.findViewById(R.id.downloads_general_mountingHelp);
		mountingManualView = rootView.findViewById(R.id.downloads_specific_mounting);
		operationManualView = rootView.findViewById(R.id.downloads_specific_operation);
	}

	private void setupClickListeners()
	{
		appOperationVideoView.setOnClickListener(videoClickListener);
		appOperationPdfView.setOnClickListener(generalOperationClickListener);
		mountingHelpView.setOnClickListener(generalMountingClickListener);
		mountingManualView.setOnClickListener(mountingManualClickListener);
		operationManualView.setOnClickListener(operationManualClickListener);

		// Hide the general app operation entries for private labeling apps
		if(!AppDelegate.getAppName().equals("Maxhaust"))
		{
			appOperationVideoView.setVisibility(View.GONE);
			appOperationPdfView.setVisibility(View.GONE);

			View separator = rootView.findViewById(R.id.separator);
			View separator1 = rootView.findViewById(R.id.separator_1);
			separator.setVisibility(View.GONE);
			separator1.setVisibility(View.GONE);

			// matchConstraintPercentHeight gives the view's height as a fraction of its parent, so
			// 0.67f gives the mounting entry two thirds of the height. setLayoutParams applies the
			// edited params.
			ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) mountingHelpView.getLayoutParams();
			param.matchConstraintPercentHeight = 0.67f;
			mountingHelpView.setLayoutParams(param);
		}
	}

	/**
	 * Shown when DownloadTask fails and the app name is not the one checked in
	 * setupClickListeners.
	 */
	private void showNoManualDialog()
	{
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
			adb.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.downloads_alert_title_no_manual)).setMessage(getResources().getString(R.string.downloads_alert_body_manual_contact_private_labeling)).setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), null);
			AppDelegate.showDialog(adb);
			}
		});
	}

	/**
	 * Builds the manual URL from the selected car's names plus fileName. A progress status stays
	 * up while DownloadTask runs, and the callback dismisses it whatever the outcome.
	 */
	private void openSpecificManual(final String fileName)
	{
		// Make sure that a car is selected
		if (BoosterManager.getCarNamesOrOffline().size() < 1)
		{
			showSelectCarDialog();
			return;
		}

		// Build the URL path from the selected car, joining the second and third entry
		ArrayList<String> urlComponents = new ArrayList<>(BoosterManager.getCarNamesOrOffline());
		// Example: ["Brand", "Series 3", "Gen (-)", "V6-2.0"] becomes ["Brand", "Series 3 Gen
		// (-)", "V6-2.0"] after this line and the removal below.
		urlComponents.set(1, urlComponents.get(1) + " " + urlComponents.get(2));
		urlComponents.remove(2);
		for (int i = 0; i < urlComponents.size(); i++)
		{
			// Replace unwanted characters
			urlComponents.set(i, urlComponents.get(i).replace("/", "_"));
			// " (-)" is stripped before spaces and dashes turn into underscores; otherwise it
			// would survive as underscores. Tracing the example, "Series 3 Gen (-)" becomes
			// "Series 3 Gen", then "Series_3_Gen".
			urlComponents.set(i, urlComponents.get(i).replace(" (-)", ""));
			urlComponents.set(i, urlComponents.get(i).replace("(-) ", ""));
			urlComponents.set(i, urlComponents.get(i).replace(" ", "_"));
			urlComponents.set(i, urlComponents.get(i).replace("-", "_"));
			urlComponents.set(i, urlComponents.get(i).replace("(", ""));
			urlComponents.set(i, urlComponents.get(i).replace(")", ""));
			urlComponents.set(i, urlComponents.get(i).replace("__", "_"));

			// Lowercasing comes last, so the example path ends as "brand/series_3_gen/v6_2.0".
			urlComponents.set(i, urlComponents.get(i).toLowerCase());
		}

		// Open the URL
		final String url = "https://manuals.vendor.example/app/" + AppDelegate.getAppName() + "/manuals/specific/" + TextUtils.join("/", urlComponents) + "/" + languageCode + "/" + fileName;
		ProgressHelper.showProgressStatus(AppDelegate.getAppContext().getResources().getString(R.string.HUDPrepareStatus));
		new DownloadTask(url, new DownloadTask.ResultListener()
		{
			@Override
			public void onResult(boolean pSuccess)
			{
			ProgressHelper.logInfo("Manual URL " + url);
			ProgressHelper.dismissProgress();
			// A failure shows the e-mail contact dialog only for the app name checked in
			// setupClickListeners. Every other app name gets the plain no-manual dialog.
			if(pSuccess)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ManualsFragment.this.startActivity(intent);
			}
			else
			{
				if (AppDelegate.getAppName().equals("Maxhaust"))
					showManualContactDialog(fileName);
				else
					showNoManualDialog();
			}
			}
		}).execute();
	}

	/**
	 * This is static and needs no fragment instance. Its positive button switches to
	 * CarListFragment; the negative button just closes the dialog.
	 */
	public static void showSelectCarDialog()
	{
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
			adb.setTitle(R.string.select_car_btn_in_alert).setMessage(R.string.downloads_alert_body_select_car).setNegativeButton(R.string.cancel_in_alert, null).setPositiveButton(R.string.select_car_btn_in_alert, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				AppDelegate.switchFragment(CarListFragment.newInstance(true, null, null), AppDelegate.AnimationType.animationTypeUpDown, true, null);
				ProgressHelper.logInfo("select car pressed");
				}
			});
			AppDelegate.showDialog(adb);
			}
		});
	}

	/**
	 * Offers an e-mail to support when a car-specific manual cannot be fetched. fileName only
	 * decides which label starts the subject.
	 */
	private void showManualContactDialog(final String fileName)
	{
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
			adb.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.downloads_alert_title_no_manual)).setMessage(getResources().getString(R.string.downloads_alert_body_manual_contact)).setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.email_title), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				String messageType;
				// Only an exact "MountingManual.pdf" selects the mounting label; any other name
				// gets the operation label.
				if (fileName.equals("MountingManual.pdf"))
				{
					messageType = AppDelegate.getCurrentActivity().getResources().getString(R.string.downloads_specific_mounting);
				} else
				{
					messageType = AppDelegate.getCurrentActivity().getResources().getString(R.string.downloads_specific_operation);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
				// The subject is the label followed by the car names joined by spaces.
				i.putExtra(Intent.EXTRA_SUBJECT, messageType + " " + TextUtils.join(" ", BoosterManager.getCarNamesOrOffline()));
				i.putExtra(Intent.EXTRA_TEXT, "Hallo Vendor Team,\n\nbitte sende mir Informationen zur Montage und zur Bedienung f\u00fcr mein Fahrzeug");
				AppDelegate.getCurrentActivity().startActivity(Intent.createChooser(i, "Send mail"));
				}
			}).setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null);
			AppDelegate.showDialog(adb);
			}
		});
	}
}
