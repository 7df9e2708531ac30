/*
 * Runs a diagnosis session that relays traffic both ways between the booster and a diagnostics
 * server over TCP, with four LEDs showing internet, booster, server and data state. onCreate
 * registers the receivers, creates the timeout handler and starts ConnectTask, which fetches
 * server data and runs a TcpClient on a port taken from the diagnosis result. onCreateView binds
 * the views, installs the BLE packet listener and sets the initial LEDs. Once the server is
 * connected, booster packets go to the server through a single-thread executor, and server data is
 * sent to the booster with a length prefix. Each red LED arms a three-minute timer that opens a
 * problem dialog, a green LED cancels it, and the dialog's OK closes the diagnosis. The
 * connection, flags and handlers are static, so they are shared by every instance and by the
 * static helpers.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import pl.droidsonroids.gif.GifImageView;

public class DiagnoseProcessFragment extends Fragment {

	private View rootView;

	GifImageView processGif;

	private ImageView internetLed;
	private ImageView boosterLed;
	private ImageView serverLed;
	private ImageView dataLed;

	/**
	 * Replaced each time ConnectTask runs with a port; a "reconnect" run reuses the current
	 * client.
	 */
	static private TcpClient boosterConnection;
	/**
	 * Written only on the UI thread inside setServerLed and read by onPacket to gate forwarding.
	 */
	static private boolean serverConnected;
	/**
	 * Holds only the two-second data checks, so scheduleDataCheck(false) can clear them without
	 * touching the three-minute problem timers on timeoutHandler.
	 */
	static private Handler delayHandler = new Handler();
	/**
	 * Assigned in onCreate(Bundle). Every LED setter and the static helpers dereference it.
	 */
	static private Handler timeoutHandler;
	/**
	 * setDataLed acts only when this flag changes. Being static, it keeps its last value when the
	 * screen opens again, so onCreateView sets it before turning the data LED red.
	 */
	static private boolean diagnoseActive = true;
	/**
	 * Each of the four problem runnables is posted to timeoutHandler for 180000 ms when its LED
	 * turns red and removed when it turns green.
	 */
	static private Runnable problemBoosterRunnable = new Runnable() {
		@Override
		public void run() {
			showProblemDialog(AppDelegate.getAppContext().getResources().getString(R.string.diagnose_problem_booster));
		}
	};
	static private Runnable problemInternetRunnable = new Runnable() {
		@Override
		public void run() {
			showProblemDialog(AppDelegate.getAppContext().getResources().getString(R.string.diagnose_problem_internet));
		}
	};
	static private Runnable problemServerRunnable = new Runnable() {
		@Override
		public void run() {
			showProblemDialog(AppDelegate.getAppContext().getResources().getString(R.string.diagnose_problem_server));
		}
	};
	static private Runnable problemDataRunnable = new Runnable() {
		@Override
		public void run() {
			showProblemDialog(AppDelegate.getAppContext().getResources().getString(R.string.diagnose_problem_data));
		}
	};

	/**
	 * Leaves the screen, sends the booster the little-endian packet built from (251, 1) over BLE,
	 * stops the TCP client, detaches the packet listener and drops all pending problem timers.
	 */
	static private void closeDiagnosis() {
		AppDelegate.showStartFragment();

		BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(251, 1), BoosterBleManager.BleVersion.bleVersionSingle);

		if (boosterConnection != null)
			boosterConnection.stopClient();

		BoosterManager.setListener(null);

		timeoutHandler.removeCallbacksAndMessages(null);
	}

	public static void showProblemDialog(final String reason) {
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing every pending timer first stops other red LEDs from stacking more
				// dialogs behind this one.
				timeoutHandler.removeCallbacksAndMessages(null);

				String diagnoseExit = AppDelegate.getAppContext().getResources().getString(R.string.diagnose_exit_alert_body) + reason;

				AlertDialog.Builder diagnoseDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
				diagnoseDialogBuilder.setTitle(R.string.diagnose_exit_alert_title)
				.setMessage(diagnoseExit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						closeDiagnosis();
					}
				});

				AppDelegate.showDialog(diagnoseDialogBuilder);
			}
		});
	}

	private BoosterManager.PacketListener bleListener = new BoosterManager.PacketListener() {
		@Override
		public void onNack() {

		}

		@Override
		public void onPacket(byte[] packet) {
			// Booster packets are dropped until the server connection is up.
			if (!serverConnected) {
				return;
			}

			sendBleData(packet);
		}

		@Override
		public void onDiagRead() {

		}

		@Override
		public void onInitRequest() {

		}
	};

	private BroadcastReceiver boosterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BoosterManager.ConnectionState state = BoosterManager.getConnectionState();
			boolean ledState;

			// Empty-booster and paired states show green and the ready state shows red; any other
			// state leaves the LED unchanged.
			switch (state) {
				case boosterConnectionStateEmptyBooster:
					ledState = true;
					break;
				case boosterConnectionStatePaired:
					ledState = true;
					break;
				case boosterConnectionStateReady:
					ledState = false;
					break;
				default:
					return;
			}

			setBoosterLed(ledState);
		}
	};

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean ledState;
			ConnectivityManager connectivityManager = (ConnectivityManager)AppDelegate.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// Any active network counts as internet, whatever its type.
			if (networkInfo != null)
				ledState = true;
			else
				ledState = false;

			setInternetLed(ledState);
		}
	};

	private void bindViews() {
		processGif = (GifImageView) rootView.findViewById(R.id.diagnose_process_processImage);

		internetLed = (ImageView) rootView.findViewById(R.id.led1);
		boosterLed = (ImageView) rootView.findViewById(R.id.led2);
		serverLed = (ImageView) rootView.findViewById(R.id.led3);
		dataLed = (ImageView) rootView.findViewById(R.id.led4);

		View closeBtn = rootView.findViewById(R.id.diagnose_process_button_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeDiagnosis();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.diagnosis_process, container, false);

		rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));

		AppDelegate.setupToolbar(rootView, null, false);

		bindViews();

		// Replaces the PIN screen's listener, so booster packets now reach onPacket here.
		BoosterManager.setListener(bleListener);

		// refresh connection states
		connectivityReceiver.onReceive(null, null);
		boosterStateReceiver.onReceive(null, null);

		// set data red until it becomes green
		diagnoseActive = true;
		setDataLed(false);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceivers(true);

		// Created in onCreate, which runs before onCreateView, so the LED setters called from
		// onCreateView find it set.
		timeoutHandler = new Handler();

		// start connecting to the diagnostics server; ConnectTask fetches its address first
		new ConnectTask().execute(String.valueOf(BoosterManager.getDiagResult()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		registerReceivers(false);

		if (boosterConnection != null)
			boosterConnection.stopClient();

		// Drops every pending problem timer, so no dialog appears after the screen is gone.
		timeoutHandler.removeCallbacksAndMessages(null);
	}

	private static final Executor sendExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Uses sendExecutor, a single thread, rather than the serial default, so writes are not queued
	 * behind ConnectTask running TcpClient.run() and reach the server one at a time, in order.
	 */
	private static void sendBleData (final byte[] data) {
		new AsyncTask <Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params){
				// Packets can arrive before ConnectTask has created the client; they are skipped
				// until it exists.
				if (boosterConnection != null)
					boosterConnection.sendMessage(data);

				return null;
			}
		}.executeOnExecutor(sendExecutor);
	}

	/**
	 * Returns "" when the download is interrupted or fails. Blocks until the download ends, so it
	 * runs on ConnectTask's thread; the download itself goes to the thread pool, because
	 * ConnectTask holds the serial executor.
	 */
	static String fetchDiagnostics() {
		String serverData = "";

		try {
			DownloadTask task = new DownloadTask("https://diag.example/support/diagnostics.php", "POST");

			// get() blocks this thread until the download ends, and the byte result is decoded
			// with the platform default charset.
			serverData = new String(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get());
			ProgressHelper.logInfo("server: " + serverData);
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}

		return serverData;
	}

	/**
	 * Any argument other than "reconnect" is parsed as a port and creates a new client that uses
	 * the fetched server data; "reconnect" skips straight to running the existing client.
	 */
	private class ConnectTask extends AsyncTask <String, String, String> {
		@Override
		protected String doInBackground (String... tcpdata) {
			if (!tcpdata[0].equals("reconnect")) {
				ProgressHelper.logInfo("Connecting");

				int port = Integer.valueOf(tcpdata[0]);

				boosterConnection = new TcpClient(new TcpClient.TcpClientListener() {

					@Override
					public void onConnected() {
						ProgressHelper.logInfo("Connected");
						ProgressHelper.dismissProgress();

						setServerLed(true);
					}

					@Override
					public void onError(final String message) {
						// Errors after leaving the screen are ignored; otherwise the server LED
						// turns red and a reconnect is scheduled.
						if (!BoosterManager.isInSpecialScreen())
							return;

						setServerLed(false);

						AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The Handler is created on the UI thread, so the reconnect task
								// starts from there after 5000 ms and reuses the existing client.
								new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
										ProgressHelper.logInfo("try to reconnect");
										new ConnectTask().execute("reconnect");
										}
								}, 5000);
							};});

						ProgressHelper.logInfo((message != null) ? "Connection Error " + message : "socketDidDisconnect ");
					}

					@Override
					public void onDataReceived(byte[] data) {
						//send data to booster

						ByteBuffer byteBuffer = ByteBuffer.allocate(data.length + 1); // prefix the packet with its length
						// The length is stored in one byte, so only its low 8 bits survive: a
						// 20-byte message gives [20, ...21 bytes], while 300 bytes would be stored
						// as 44.
						byteBuffer.put((byte) data.length);

						byteBuffer.put(data);

						BoosterBleManager.sendBlePacket(byteBuffer.array(), BoosterBleManager.BleVersion.bleVersionPacket);
					}

					@Override
					public void onMessageSent() {
						// A delivered message marks data as flowing and restarts the data watchdog.
						if (!BoosterManager.isInSpecialScreen())
							return;

						ProgressHelper.logInfo("messageDidSend");
						setDataLed(true);
					}

				}, port, fetchDiagnostics());
			}

			// The screen may have been closed while the server address was fetched.
			if (!BoosterManager.isInSpecialScreen())
				return null;

			// Runs the client on this background thread; the "reconnect" path comes here directly.
			boosterConnection.run();

			return null;
		}
	}

	private void setServerLed(final boolean state) {
		if (!BoosterManager.isInSpecialScreen())
			return;

		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Updated inside the UI post together with the LED, so onPacket starts forwarding
				// only after the green LED is set.
				serverConnected = state;

				if (state) {
					serverLed.setImageResource(R.drawable.led_green);
					timeoutHandler.removeCallbacks(problemServerRunnable);
				} else {
					serverLed.setImageResource(R.drawable.led_red);
					timeoutHandler.postDelayed(problemServerRunnable, 180000);	// 3 minutes
				}
			}
		});
	}

	private void setBoosterLed(final boolean state) {
		if (!BoosterManager.isInSpecialScreen())
			return;

		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state) {
					boosterLed.setImageResource(R.drawable.led_green);
					timeoutHandler.removeCallbacks(problemBoosterRunnable);
				} else {
					boosterLed.setImageResource(R.drawable.led_red);
					timeoutHandler.postDelayed(problemBoosterRunnable, 180000);	// 3 minutes
				}
			}
		});
	}

	private void setInternetLed(final boolean state) {
		if (!BoosterManager.isInSpecialScreen())
			return;

		// Unlike the other setters this one does not post to the UI thread; it is called from
		// onCreateView and from the connectivity receiver.
		if (state) {
			internetLed.setImageResource(R.drawable.led_green);
			timeoutHandler.removeCallbacks(problemInternetRunnable);
		} else {
			internetLed.setImageResource(R.drawable.led_red);
			timeoutHandler.postDelayed(problemInternetRunnable, 180000);	// 3 minutes
		}
	}

	/**
	 * true comes from onMessageSent and false from the two-second check, so steady traffic keeps
	 * the LED green. For example, messages every second never let the check fire, a two-second gap
	 * turns it red, and three more minutes of silence opens the problem dialog. Only changes of
	 * diagnoseActive update the views and timers.
	 */
	private void setDataLed(final boolean state) {
		if (!BoosterManager.isInSpecialScreen())
			return;

		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state) {	// a message was sent
					// Cancelling first leaves exactly one pending check, always two seconds after
					// the latest message.
					scheduleDataCheck(false);
					scheduleDataCheck(true);	// schedule a new check after 2 seconds

					if (diagnoseActive)
						return;

					diagnoseActive = true;

					dataLed.setImageResource(R.drawable.led_green);
					processGif.setImageResource(R.drawable.diagnose_active);

					timeoutHandler.removeCallbacks(problemDataRunnable);
				} else {
					if (!diagnoseActive)
						return;

					diagnoseActive = false;

					dataLed.setImageResource(R.drawable.led_red);
					processGif.setImageResource(R.drawable.diagnose_inactive);

					timeoutHandler.postDelayed(problemDataRunnable, 180000);	// 3 minutes
				}
			}
		});
	}

	private void scheduleDataCheck(boolean schedule) {
		if (schedule) {
			// Runs on delayHandler, separate from the problem timers, and fires setDataLed(false)
			// once the delay passes with no new message.
			delayHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setDataLed(false);
				}
			}, 2000);
		} else {
			if (delayHandler != null) {
				delayHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	private void registerReceivers(boolean enabled) {
		if (enabled) {
			// The booster state uses a local broadcast inside the app, while connectivity uses a
			// system broadcast registered on the activity.
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(boosterStateReceiver, new IntentFilter("boosterConnectionStateChanged"));
			AppDelegate.getCurrentActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else {
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(boosterStateReceiver);
			try {
				AppDelegate.getCurrentActivity().unregisterReceiver(connectivityReceiver);
			} catch (IllegalArgumentException e) {
				// receiver was not registered with this activity
			}
		}
	}
}
