/*
 * Shows the app and core versions and, once the meter service is bound, asks it for the about
 * data, which comes back as a broadcast. onResume fills both version lines from package info and
 * shared preferences. serviceBindReady registers AboutDataReceiver, wires the send-logs button
 * and, if no data has arrived yet, shows the loading dialog and calls fetchAboutData. The receiver
 * closes the dialog, fills the description, attaches the link buttons or shows error alerts.
 * hasDataFetched keeps a later rebind from fetching again.
 */
package com.welvotia.vivo.ui.about;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welvotia.vertosdk.android.aidl.IMainService;
import com.welvotia.vivo.MeterServiceActivity;
import com.welvotia.vivo.R;
import com.welvotia.vivo.ui.alert.Alert;
import com.welvotia.vivo.ui.alert.AlertFragment;
import com.welvotia.vivo.ui.alert.ErrorAlert;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class AboutActivity extends MeterServiceActivity {

	/**
	 * Turns per 7000 ms animation cycle: 8 gives 2880 degrees, so one turn every 875 ms.
	 */
	private static final int ANIMATION_SPEED = 8;

	private TextView description;
	private TextView copyright;
	private TextView coreVersionView;
	private TextView mainVersionView;
	private Button privacyPolicyBtn;
	private Button termsOfServiceBtn;
	private Button panelHomeBtn;
	private Button aboutVertoBtn;
	private IMainService mainService;
	private ImageButton goBackBtn;
	/**
	 * Set only when a description arrives, so a rebind after that skips the loading dialog and the
	 * fetch.
	 */
	private boolean hasDataFetched;

	private RelativeLayout dialog;
	private ImageView loadingSpinnerImg;
	private ImageView alertIcon;
	private TextView alertMsg;
	private Button cancelBtn;
	private RotateAnimation anim;
	private TextView headerLabel;
	private AboutDataReceiver dataReceiver;
	private boolean dataReceiverRegistered;

	private Button sendLogsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		Typeface helvetica = Typeface.createFromAsset(getAssets(), "Helvetica Neue CE 55 Roman.ttf");

		headerLabel = findViewById(R.id.headerLabel);
		headerLabel.setTypeface(helvetica);
		headerLabel.setText(R.string.about);

		goBackBtn = findViewById(R.id.backButton);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		description = findViewById(R.id.verto_desc);

		copyright = findViewById(R.id.verto_copyright);

		mainVersionView = findViewById(R.id.mainVersionValue);
		coreVersionView = findViewById(R.id.coreVersionValue);

		privacyPolicyBtn = findViewById(R.id.privacy_policy_btn);
		termsOfServiceBtn = findViewById(R.id.terms_btn);
		panelHomeBtn = findViewById(R.id.panel_home_btn);
		aboutVertoBtn = findViewById(R.id.about_verto_btn);

		dialog = findViewById(R.id.loadingDialog);
		loadingSpinnerImg = findViewById(R.id.loadingSpinnerImage);
		alertIcon = findViewById(R.id.alert_icon);
		alertMsg = findViewById(R.id.alert_msg);
		cancelBtn = findViewById(R.id.cancelButton);
		sendLogsButton = findViewById(R.id.send_logs_button);

		// The pivot is the image's centre. With a linear interpolator and infinite repeat, the
		// spinner turns at a constant speed with no pause between cycles.
		anim = new RotateAnimation(0, 360 * ANIMATION_SPEED,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(7000);
		
		dataReceiver = new AboutDataReceiver();
		dataReceiverRegistered = false;

		hasDataFetched = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		showVersions();
	}

	private void showVersions() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			int mainVersion = pInfo.versionCode;
			String mainCodeVersion = pInfo.versionName;
			mainVersionView.setText(getString(R.string.version, mainCodeVersion, mainVersion));

			// Until the core stores its values, the build number reads 0 and the version name
			// null, and both are still formatted into R.string.version.
			SharedPreferences settings = getSharedPreferences("VA_SHARED_PREFS", MODE_MULTI_PROCESS);
			int coreVersion = settings.getInt("va_core_build_version", 0);
			String coreCodeVersion = settings.getString("va_static_core_version", null);
			coreVersionView.setText(getString(R.string.version, coreCodeVersion, coreVersion));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, neither version line is set, because the core lines
			// come after it in the same block.
			e.printStackTrace();
		}
	}

	/**
	 * Turns the shared dialog into an alert: the spinner is hidden, the icon and message are
	 * shown, and the button becomes OK and only closes the dialog.
	 */
	private void showAlertDialog(int msgID) {
		dialog.setVisibility(View.VISIBLE);
		loadingSpinnerImg.setVisibility(View.GONE);
		alertIcon.setVisibility(View.VISIBLE);
		alertMsg.setVisibility(View.VISIBLE);

		cancelBtn.setText(R.string.ok);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAlertDialog();
			}
		});
	}

	private void dismissAlertDialog() {
		dialog.setVisibility(View.GONE);
	}

	/**
	 * Reuses the same dialog as the alert; here its cancel button stops the spinner and also ends
	 * the activity.
	 */
	private void showLoadingDialog() {
		alertIcon.setVisibility(View.GONE);
		alertMsg.setVisibility(View.GONE);
		dialog.setVisibility(View.VISIBLE);

		loadingSpinnerImg.startAnimation(anim);

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissLoadingDialog();
				finish();
			}

		});

	}

	private void dismissLoadingDialog() {
		loadingSpinnerImg.clearAnimation();
		dialog.setVisibility(View.GONE);
	}

	@Override
	protected void serviceBindReady(IMainService mainService) throws RemoteException {
		this.mainService = mainService;

		if (this.mainService != null) {

			IntentFilter filter = new IntentFilter("com.welvotia.panelist.action.get.about.data");
			// Receives the answer to fetchAboutData; the flag lets onDestroy unregister it only
			// when this ran.
			ContextCompat.registerReceiver(this, dataReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
			dataReceiverRegistered = true;

			panelHomeBtn.setText(getString(R.string.panel_home_page));

			sendLogsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// A binder call; a RemoteException means the request did not reach the
						// service.
						AboutActivity.this.mainService.sendLogs();
					} catch (RemoteException e) {
						// The service is gone: nothing is sent, so no thanks either.
						showErrorAlert(getString(R.string.lib_loading_error));
						return;
					}

					Toast.makeText(
							AboutActivity.this,
							R.string.send_logs_thank_you,
							Toast.LENGTH_LONG
					).show();
				}
			});

			// The result arrives through AboutDataReceiver, which is what dismisses this loading
			// dialog.
			if (!hasDataFetched) {
				showLoadingDialog();

				this.mainService.fetchAboutData();
			}
		}
	}

	@Override
	protected void onUnbind() {
		// With the field null, AboutDataReceiver treats any later broadcast as an error.
		this.mainService = null;

	}

	@Override
	protected void serviceBindFailed() {
		showErrorAlert(getString(R.string.lib_loading_error));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (dataReceiverRegistered) {
			unregisterReceiver(dataReceiver);
		}
	}

	@Override
	public void onBackPressed() {
		if (dialog.getVisibility() == View.VISIBLE) {
			// Stops the spinner and hides the dialog, whichever mode it was in, before the normal
			// back handling finishes the activity.
			dismissLoadingDialog();
		}

		super.onBackPressed();
	}

	private class AboutDataReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			dismissLoadingDialog();
			// A result arriving after unbind is treated as an error and its contents are ignored.
			boolean receivedError = (mainService == null);

			if (!receivedError) {
				// Success needs the flag true, extras present and a non-null description; failing
				// any one of these ends in the generic error alert. Each URL is checked separately
				// in attachLinkButtonAction.
				if (intent.getBooleanExtra("com.welvotia.panelist.about.data.is.successful", false)) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						String desc = extras.getString("com.welvotia.panelist.about.data.description");
						if (desc != null) {
							hasDataFetched = true;
							description.setText(desc);

							attachLinkButtonAction(privacyPolicyBtn,
									extras.getString("com.welvotia.panelist.about.data.privacyPolicyUrl"));
							attachLinkButtonAction(termsOfServiceBtn,
									extras.getString("com.welvotia.panelist.about.data.termsOfServiceUrl"));
							attachLinkButtonAction(panelHomeBtn,
									extras.getString("com.welvotia.panelist.about.data.panelHomepageUrl"));
							attachLinkButtonAction(aboutVertoBtn,
									extras.getString("com.welvotia.panelist.about.data.VertoUrl"));
						} else {
							receivedError = true;
						}
					} else {
						receivedError = true;
					}

				} else {
					// A missing code reads as -1. Because receivedError is then set, the generic
					// error alert is also shown after this ErrorAlert.
					int errCode = intent.getIntExtra("com.welvotia.panelist.about.data.error.code", -1);
					AlertFragment.Companion.newInstance(
							new ErrorAlert(getResources(), errCode, "")
					).show(getSupportFragmentManager(), new Function0<Unit>() {
						@Override
						public Unit invoke() {
							return null;
						}
					});
					receivedError = true;
				}
			}

			if (receivedError) {
					showErrorAlert(getString(R.string.error_fail_to_get_content_try_again));
			}
		}

	}

	/**
	 * A null link leaves the button's earlier action in place and shows the alert dialog; each of
	 * the four links can trigger this separately.
	 */
	private void attachLinkButtonAction(Button button, final String link) {
		if (link != null) {
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(browserIntent);
				}

			});
		} else {
			showAlertDialog(R.string.failed_to_get_url);
		}
	}

	private void showErrorAlert(String message) {
		// The alert has no title, and its dismiss callback does nothing.
		AlertFragment.Companion.newInstance(new Alert(null, message, R.drawable.ic_alert_circle) ).show(getSupportFragmentManager(),
				new Function0<Unit>() {
					@Override
					public Unit invoke() {
						return null;
					}
				});
	}
}
