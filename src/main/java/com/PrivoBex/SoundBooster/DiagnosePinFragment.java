/*
 * Collects a six-digit PIN and sends it to the booster, together with a four-character device
 * code, as soon as the sixth digit is typed. The input filter checks each keystroke and mirrors it
 * into six separate digit views, and a text watcher submits once the field holds six characters.
 * The booster listener handles the reply: a NACK uses up one of three attempts and clears the
 * entry, and at zero attempts it bans diagnosis and leaves the screen. A diagnosis read either
 * requests developer mode or shows a preparing HUD whose callback switches to
 * DiagnoseProcessFragment. The connection-state receiver is registered in onCreate and removed in
 * onDestroy, while the packet listener is installed on every onResume.
 */
package com.PrivoBex.SoundBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.net.HttpURLConnection;

public class DiagnosePinFragment extends Fragment {

	private View rootView;

	TextView codeView;
	TextView pinDigit1View;
	TextView pinDigit2View;
	TextView pinDigit3View;
	TextView pinDigit4View;
	TextView pinDigit5View;
	TextView pinDigit6View;

	TextView attemptsLeftView;

	CustomEditText pinField;
	/**
	 * Built in onCreateView only after bindViews, so it is never null by the time the filter runs;
	 * field position 0..5 maps to one view each.
	 */
	TextView[] pinDigitViews;

	private final int maxAttempts = 3;
	/**
	 * Reset to maxAttempts in onCreateView and decremented once per NACK, so the user sees 2, 1,
	 * then 0 before the ban.
	 */
	private int attemptsLeft = 0;

	/**
	 * Accepts single-digit inserts and single-character deletions, and mirrors each into the
	 * matching digit view; returning null keeps the edit as typed, and returning "" drops it.
	 */
	private InputFilter digitFilter = new InputFilter() {
		private String digits = "0123456789";

		@Override
		public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
			// Multi-character input, such as pasting "12" (end 2), is rejected as a whole, so each
			// accepted edit touches exactly one position.
			if (end > 1)
				return "";

			// A deletion arrives as an empty source, so the digit check applies only to
			// insertions.
			if (!src.equals("")) {
				if ( !digits.contains(""+src) ) {
					ProgressHelper.showProgressMessage(AppDelegate.getAppContext().getResources().getString(R.string.pincodeField_a_digit));
					return "";
				}
			}

			// Six digits already present means dest.length() is 6, so a seventh insertion is
			// dropped; deletions still pass.
			if (!src.equals("") && dest.length() > 5)
				return "";
			else {
				String srcChr;
				// On deletion dend is the end of the removed range, so dend-1 is the removed
				// digit; deleting the third digit gives dstart 2, dend 3, and view index 2 shows a
				// dash. The clamp keeps a deletion with dend 0 from indexing -1.
				if (src.toString().equals("") || (src.toString() == null)) {
					srcChr = "–";
					dend--;

					if (dend < 0)
						dend = 0;
				} else
					srcChr = String.valueOf(src);

				// For an insertion dend is the caret position, so typing a fourth digit after
				// three gives dend 3, the fourth view.
				pinDigitViews[dend].setText(srcChr);

				final int index = dend;

				// animation
				AnimationHelper.scaleView(pinDigitViews[index], 1.0f, 1.2f, 150, 0.5f, 0.5f, new Runnable() {
					@Override
					public void run() {
						AnimationHelper.scaleView(pinDigitViews[index], 1.2f, 1.0f, 200, 0.5f, 0.5f, null);
					}
				});
			}

			return null;
		}
	};

	private void bindViews() {
		codeView = (TextView) rootView.findViewById(R.id.diagnose_enterCode_code);

		attemptsLeftView = (TextView) rootView.findViewById(R.id.diagnose_enterCode_failed_attempts);

		pinField = (CustomEditText) rootView.findViewById(R.id.pin_enter_pinCodeField);
		pinDigit1View = (TextView) rootView.findViewById(R.id.pin_enter_pinCodeText1);
		pinDigit2View = (TextView) rootView.findViewById(R.id.pin_enter_pinCodeText2);
		pinDigit3View = (TextView) rootView.findViewById(R.id.pin_enter_pinCodeText3);
		pinDigit4View = (TextView) rootView.findViewById(R.id.pin_enter_pinCodeText4);
		pinDigit5View = (TextView) rootView.findViewById(R.id.pin_enter_pinCodeText5);
		pinDigit6View = (TextView) rootView.findViewById(R.id.pin_enter_pinCodeText6);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.diagnosis_pin, container, false);

		rootView.setBackground(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.background_gradient));

		AppDelegate.setupToolbar(rootView, null, true);

		bindViews();

		// Each new view starts with full attempts and a hidden counter, which appears only after
		// the first NACK.
		attemptsLeft = maxAttempts;
		attemptsLeftView.setVisibility(View.INVISIBLE);

		pinDigitViews = new TextView[]{pinDigit1View, pinDigit2View, pinDigit3View, pinDigit4View, pinDigit5View, pinDigit6View};

		// Numeric password variation, so the typed digits are masked in the field itself and shown
		// only through the digit views.
		pinField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
		addAutoSubmitWatcher(pinField);
		setupEditorActionListener();
		pinField.setFilters(new InputFilter[]{digitFilter});

		return rootView;
	}

	// listen to pincode digits and send code when 6 digits have been entered
	private void addAutoSubmitWatcher(EditText pinCodeField) {
		pinCodeField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable edit_text) {
				// The filter caps the field at six characters, so this fires once per complete
				// entry; the NACK handler clears the field for the next try.
				if (pinField.length() == 6) {
					sendEnteredCode();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with the unregister in onDestroy(), so every registration has a matching removal.
		setBoosterReceiverEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on every resume because the diagnosis status behind the code can change
		// between visits.
		showDeviceCode();

		// Installed on resume so this screen receives the booster replies; DiagnoseProcessFragment
		// installs its own listener in its place later.
		BoosterManager.setListener(boosterListener);

		// Opens the keyboard only while this fragment is the current one, and onPause always hides
		// it.
		if (AppDelegate.getCurrentFragment() instanceof DiagnosePinFragment)
			AppDelegate.toggleKeyboard(pinField, true);
	}

	@Override
	public void onPause() {
		super.onPause();

		AppDelegate.toggleKeyboard(pinField, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		setBoosterReceiverEnabled(false);
	}

	private void setBoosterReceiverEnabled(boolean enabled) {
		if (enabled)
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).registerReceiver(boosterStateReceiver, new IntentFilter("boosterConnectionStateChanged"));
		else
			LocalBroadcastManager.getInstance(AppDelegate.getCurrentActivity()).unregisterReceiver(boosterStateReceiver);
	}

	private BoosterManager.PacketListener boosterListener = new BoosterManager.PacketListener() {
		@Override
		public void onNack() {
			// Callbacks are posted to the UI thread because they update views and the field.
			AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					attemptsLeftView.setVisibility(View.VISIBLE);

					attemptsLeft--;

					// The remaining count is appended directly to the localized label.
					String attemptsLeftString = AppDelegate.getAppContext().getResources().getString(R.string.attempts_left) + attemptsLeft;
					attemptsLeftView.setText(attemptsLeftString);

					// animation
					AnimationHelper.animateFloatValues(attemptsLeftView, "translationX", new float[]{0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f}, 200, null);

					// The ban and back navigation happen before the vibration and reset below,
					// which still run on this final NACK.
					if (attemptsLeft == 0) {
						// disallow diagnosis
						BoosterManager.setDiagnosisBanned(true);
						AppDelegate.handleBack();
					}

					Vibrator vibra = (Vibrator) AppDelegate.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibra.vibrate(300);

					// Emptying the field lets the next six digits trigger a new submission; the
					// dashes then reset all six views together.
					pinField.setText("");

					pinDigit1View.setText("–");
					pinDigit2View.setText("–");
					pinDigit3View.setText("–");
					pinDigit4View.setText("–");
					pinDigit5View.setText("–");
					pinDigit6View.setText("–");
				}
			});
		}

		@Override
		public void onPacket(byte[] packet) {

		}

		@Override
		public void onDiagRead() {
			// result 1 activates developer mode, otherwise continue to the diagnosis screen
			if (BoosterManager.getDiagResult() == 1) {

				// A diagnosis result of 1 posts to the validation service, and the reply body
				// becomes the stored developer-mode value.
				new DownloadTask("https://diag.example/support/developer_mode_validation.php", "POST").execute(new DownloadTask.DownloadListener() {
					@Override
					public void onStart(HttpURLConnection connection, int contentLength) {

					}

					@Override
					public void onProgress(HttpURLConnection connection, byte[] data, int progress) {

					}

					@Override
					public void onFinish(HttpURLConnection conn, byte[] result, int status) {
						String answer = new String(result);
						// The reply must be a plain decimal integer; other text makes
						// Integer.valueOf throw NumberFormatException.
						int developerModeValue = Integer.valueOf(answer);
						PreferencesHelper.setDeveloperMode(developerModeValue);

						ProgressHelper.showProgressInfo(getResources().getString(R.string.developerMode_activationMsg));

						AppDelegate.handleBack();
					}
				});
			} else {
				// prepare for diagnose screen and show the status
				ProgressHelper.configureProgressHud(hudListener);
				ProgressHelper.showProgressStatus(AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDPrepareStatus));
			}
		}

		@Override
		public void onInitRequest() {

		}
	};

	private BroadcastReceiver boosterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// leave this pin fragment when the booster connection state changes
			if (AppDelegate.getCurrentFragment() instanceof DiagnosePinFragment) {
				AppDelegate.handleBack();
			}
		}
	};

	private void setupEditorActionListener() {
		pinField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done is always consumed; with fewer than six digits it shows a hint, and a full
				// entry has already been sent by the watcher.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (pinField.length() < 6)
						ProgressHelper.showProgressMessage(AppDelegate.getAppContext().getResources().getString(R.string.pincodeField_digits_6));
					return true;
				}

				return false;
			}
		});
	}

	/**
	 * Left-pads the diagnosis status with zeros to four characters: 42 becomes "0042", while 12345
	 * stays "12345" because the loop never runs.
	 */
	private void showDeviceCode() {
		String diagStatus = String.valueOf(BoosterManager.getDiagStatus());

		StringBuilder deviceCodeBuilder = new StringBuilder();
		while(deviceCodeBuilder.length() + diagStatus.length() < 4) {
			deviceCodeBuilder.append("0");
		}

		deviceCodeBuilder.append(diagStatus);
		codeView.setText(deviceCodeBuilder);
	}

	private void sendEnteredCode() {
		byte[] diagStatusByte = codeView.getText().toString().getBytes();
		byte[] pinCodeByte = pinField.getText().toString().getBytes();

		// Sized for four code bytes followed by six PIN bytes, for example "0042" and "123456"
		// laid end to end.
		byte[] data = new byte[10];
		System.arraycopy(diagStatusByte, 0, data, 0, diagStatusByte.length);
		System.arraycopy(pinCodeByte, 0, data, diagStatusByte.length, pinCodeByte.length);

		BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypDiag, BoosterManager.Opcode.sendOpcodeRead, data);
	}

	/**
	 * Switches screens only while the HUD text is still the prepare status, and then clears the
	 * listener so the switch happens at most once.
	 */
	private com.bigkoo.svprogresshud.b.a hudListener = new com.bigkoo.svprogresshud.b.a() {
		@Override
		public void a(com.bigkoo.svprogresshud.b hud) {
			if (ProgressHelper.getProgressText().equals(AppDelegate.getAppContext().getResources().getString(R.string.HUDPrepareStatus))) {
				AppDelegate.switchFragment(new DiagnoseProcessFragment(), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
				ProgressHelper.configureProgressHud(null);
			}
		}
	};

}
