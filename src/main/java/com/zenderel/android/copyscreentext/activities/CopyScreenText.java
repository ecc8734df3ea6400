/*
 * A settings screen for a screen-text OCR tool. On creation it prepares the storage the OCR and
 * screenshot helpers need and checks for root access. Only when both pass does it wire up the
 * preferences, list the installed and downloadable OCR languages, count the run and show first-run
 * or prompt dialogs. Each time the screen resumes it starts and binds the screenshot service, and
 * each time it pauses it unbinds it. Several change listeners push new values to that service
 * through mScreenShotServiceConnection, so they depend on that binding being live.
 * setupDownloadManager must run before setupViews, because setupViews starts a download thread
 * that reports to mHandler through mDownloadManager.
 */
package com.zenderel.android.copyscreentext.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.androidlicenser.android.licenser.Licenser;
import com.zenderel.android.copyscreentext.CSTFullLicenserResponseHandler;
import com.zenderel.android.copyscreentext.CopyScreenTextHandler;
import com.zenderel.android.copyscreentext.DownloadManager;
import com.zenderel.android.copyscreentext.Global;
import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.services.CopyTextButtonService;
import com.zenderel.android.copyscreentext.services.CopyTextButtonServiceConnection;
import com.zenderel.android.copyscreentext.services.ICSScreenShotListenerService;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentext.services.ScreenShotServiceConnection;
import com.zenderel.android.copyscreentextfree.R;
import com.zenderel.util.FSUtil;
import com.hlidskialf.android.preference.SeekBarPreference;
import com.itwizard.mezzofanti.OCR;

import java.io.File;
import java.text.NumberFormat;

public class CopyScreenText extends PreferenceActivity {
	/**
	 * Name of the SharedPreferences file that every read and write here goes through. The same
	 * string is also the key of the root PreferenceScreen, which the category-hiding methods look
	 * up with findPreference.
	 */
	public static final String PREFERENCES_NAME = "copy_screen_text_preferences";

	/**
	 * Keys shared by the preference XML and the stored preference entries; changing one orphans
	 * the saved value and breaks the matching findPreference call.
	 */
	public static final String KEY_LICENSE = "license";
	public static final String KEY_COPY_TEXT = "copy_text";
	public static final String KEY_ACTIVATED = "activated";
	public static final String KEY_PIN_TO_STATUS_BAR = "pin_to_status_bar";
	public static final String KEY_DELAY = "delay";
	public static final String KEY_FIRST_RUN = "first_run";
	public static final String KEY_INVERT_COLORS = "invert_colors";
	public static final String KEY_CHARACTER_SET = "character_set";
	public static final String KEY_TUTORIAL = "tutorial";
	public static final String KEY_RESET_METHOD = "reset_method";
	public static final String KEY_NATIVE_SS = "native_ss";
	/**
	 * Incremented once per successful onCreate by updateRunCount and read by showOtherAppsRequest.
	 */
	public static final String KEY_NUMBER_TIMES_RUN = "number_times_run";
	/**
	 * Cleared by either the OK or the No button of the other-apps prompt; while it stays true, the
	 * prompt keeps appearing once the run threshold is reached.
	 */
	public static final String KEY_ASK_OTHER_APPS = "ask_other_apps";

	public static final String KEY_FLIP_IMAGE = "flip_image";
	public static final String KEY_ROTATE_IMAGE = "rotate_image";

	public static final String KEY_UNBLUR = "unblur";
	public static final String KEY_METHOD_3 = "method_3";
	public static final String KEY_URL_MODE = "url_mode";
	public static final String KEY_NETWORKED_LANGUAGE = "networked_language";

	public static final String KEY_DOWNLOAD_NEW_LANGUAGE = "download_new_language";

	public static final String KEY_SET_LANGUAGE = "set_language";

	public static final String KEY_IMAGE_PATH = "image_path";

	public static final String KEY_ACTIVATE_COPY_TEXT_BUTTON = "activate_copy_text_button";
	public static final String KEY_OVERLAY_COPY_TEXT_BUTTON = "overlay_copy_text_button";
	public static final String KEY_SHAKE = "shake";
	public static final String KEY_SHAKE_SENSITIVITY = "shake_sensitivity";
	public static final String KEY_LICENSE_EXPIRED = "license_expired";

	public static final String KEY_MIN_OVERALL_CONFIDENCE = "preferences_min_overall_confidence";

	public static final String KEY_SCREENSHOT_METHOD = "screenshot_method";

	public static final String KEY_NUMBER_TIMES_SAVED = "number_times_saved";

	public static final String KEY_OVERLAY_BUTTON_SIZE = "overlay_button_size";

	/**
	 * Keys of PreferenceCategory groups, used by the hide methods to remove single items or whole
	 * groups.
	 */
	public static final String KEY_ACTIVATE_CATEGORY = "activate_category";
	public static final String KEY_OVERLAY_CATEGORY = "overlay_category";
	public static final String KEY_DELAY_CATEGORY = "delay_category";
	public static final String KEY_SHAKE_CATEGORY = "shake_category";
	public static final String KEY_STATUS_BAR_CATEGORY = "status_bar_category";
	public static final String KEY_IMAGE_PREPROCESSING_CATEGORY = "image_preprocessing_category";
	public static final String KEY_OTHER_CATEGORY = "other_category";

	/**
	 * Prefix of the packaged OCR language files, e.g. "eng" plus ".pffmtable" gives
	 * "eng.pffmtable".
	 */
	public static final String DEFAULT_LANGUAGE = "eng";

	/**
	 * Compared with the run count read before updateRunCount increments it. Creation n sees n-1,
	 * so the prompt first appears on the eighth successful creation, when the stored count is 7.
	 */
	public static final int RUNS_UNTIL_OTHER_APPS = 7;

	private static final int NON_ROOT_METHOD = 0;

	private ListPreference mNetworkedLanguagePreference;
	private CheckBoxPreference mNetworkedModePreference;
	private CheckBoxPreference mUrlModePreference;
	private CheckBoxPreference mPinToStatusBarPreference;
	private Preference mCopyTextPreference;
	private ListPreference mCharsetPreference;
	private CheckBoxPreference mInvertColorsPreference;

	private ListPreference mDelayPreference;
	private ListPreference mDownloadLanguagePreference;
	private ListPreference mSetLanguagePreference;
	private ListPreference mRotateImagePreference;

	private CheckBoxPreference mFlipImagePreference;
	private CheckBoxPreference mMethod3;
	private Preference mLicensePreference;
	private Dialog mLicenseDialog;
	private Licenser mLicenser;
	private CheckBoxPreference mShakePreference;
	private SeekBarPreference mShakeSensitivityPreference;
	private CheckBoxPreference mActivateCopyTextButtonPreference;
	private CheckBoxPreference mOverlayCopyTextButtonPreference;
	private SeekBarPreference mOverlayButtonSizePreference;

	/**
	 * Receives the results of the background language listing, message 6 on success and 5 on
	 * failure, and any messages mDownloadManager sends to it.
	 */
	private CopyScreenTextHandler mHandler;

	/**
	 * Created fresh by createProgressDialog for each download and exposed through
	 * getProgressDialog.
	 */
	private ProgressDialog mProgressDialog;

	private DownloadManager mDownloadManager;

	/**
	 * Read once in onCreate with a default of true; decides both whether language assets are
	 * copied and whether the tutorial starts.
	 */
	private boolean mFirstRun;

	private CSTFullLicenserResponseHandler mFullLicenserResponseHandler;

	/**
	 * Non-null only between bindServices in onResume and unbindServices in onPause. The delay,
	 * pin, shake and charset listeners dereference it, so they rely on the screen being resumed.
	 */
	private ScreenShotServiceConnection mScreenShotServiceConnection;

	/**
	 * Created anew by each overlay-size change. The bound-broadcast receiver uses it once, unbinds
	 * it and sets it back to null.
	 */
	private CopyTextButtonServiceConnection mCopyTextButtonServiceConnection;

	private PreferenceManager mPreferenceManager;

	/**
	 * Registered in registerReceivers and unregistered in onDestroy; stays null when onCreate
	 * exits through an error dialog.
	 */
	private BroadcastReceiver mCopyTextButtonServiceBoundReceiver;

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Starts true in onCreate and drops to false only when the root check fails.
	 */
	private boolean mRootPermissions;

	/**
	 * First signing certificate of the package looked up in onCreate; stays null if that lookup
	 * throws.
	 */
	private Signature mSign;
	/**
	 * Kept so onPause can dismiss the other-apps prompt while it is showing.
	 */
	private Dialog mOtherAppsDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assumed true until FSUtil.rootPermissions says otherwise below.
		mRootPermissions = true;
		mPreferenceManager = getPreferenceManager();
		// The file name must be set before getSharedPreferences so that this read and the
		// XML-backed preferences use the same file.
		mPreferenceManager.setSharedPreferencesName(PREFERENCES_NAME);
		SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
		mFirstRun = preferences.getBoolean(CopyScreenText.KEY_FIRST_RUN, true);

		// Load the mezzofanti settings
		OCR.mConfig.GetSettings(preferences);

		addPreferencesFromResource(R.layout.copy_screen_text);

		// Language assets are copied only on the first run, using the stored character set
		// (default "default") to pick the pffmtable variant. A false result shows the error dialog
		// and skips everything else in onCreate.
		if (!setupFileSystem(this, mFirstRun, preferences.getString(CopyScreenText.KEY_CHARACTER_SET, "default"))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.create_filesystem_error_alert_title);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage(R.string.create_filesystem_error_alert);
			// Not cancelable, so the only way out is OK, which stops the screenshot service and
			// closes the screen.
			alert.setCancelable(false);
			alert.setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					stopService(new Intent(CopyScreenText.this, ScreenShotService.class));
					finish();
				}
			});
			alert.show();
		} else if (!FSUtil.rootPermissions(this)) {
			mRootPermissions = false;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.root_required);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setCancelable(false);
			alert.setMessage(R.string.root_permission_error_alert_trial);
			// The button stops the screenshot service, closes this screen and opens a store page
			// through a market URI.
			alert.setNegativeButton(getResources().getString(R.string.get_no_root_version), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					stopService(new Intent(CopyScreenText.this, ScreenShotService.class));
					finish();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.android.copyscreentextfullnoroot"));
					startActivity(intent);
				}
			});
			alert.show();
		} else {
			try {
			      PackageInfo packageInfo;

			      // Any failure, including a missing package, is swallowed here, leaving mSign
			      // null for the comparison at the end of setupViews.
			      packageInfo = getApplicationContext().getPackageManager().getPackageInfo("com.example.android.copyscreentextfree", PackageManager.GET_SIGNATURES);

			      mSign = packageInfo.signatures[0];
			    } catch(Exception e) {
			    }

			// Order matters: setupViews starts createDownloadableLangsSubMenu, whose thread uses
			// mDownloadManager and mHandler, so both must exist first.
			setupDownloadManager();
			registerReceivers();
			setupViews();
			checkLanguageInstalled();
			// When the full version is present, a non-cancelable dialog offers to uninstall this
			// package; both answers close the screen.
			if (fullVersionInstalled()) {
				uninstallSelf();
			}

			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.getDeviceId();

			// Runs before updateRunCount so it sees the count from previous runs.
			showOtherAppsRequest();

			updateRunCount();

			if (savedInstanceState == null) {
				getIntent().getExtras();
			}

			// Show the tutorial on the first run
			if (mRootPermissions && mFirstRun) {
				Intent intent = new Intent(this, Tutorial1.class);
				intent.putExtra("method", Global.METHOD);
				startActivity(intent);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(CopyScreenText.KEY_FIRST_RUN, false);
				editor.commit();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starting the service before binding keeps it running after onPause unbinds. bindServices
		// first drops any earlier connection.
		startService(new Intent(this, ScreenShotService.class));
		bindServices();

		// Refreshes the overlay checkbox from the real running state, which may have changed while
		// the screen was away.
		populateFields();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Releases the screenshot-service binding taken in onResume; listeners that use the
		// connection must not fire while paused.
		unbindServices();

		// The prompt is created only in onCreate, so once dismissed here it does not return on
		// resume.
		if (mOtherAppsDialog != null && mOtherAppsDialog.isShowing()) {
			mOtherAppsDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The null check covers onCreate paths that ended in an error dialog, where the receiver
		// was never registered. Clearing the field keeps a second call harmless.
		if (mCopyTextButtonServiceBoundReceiver != null) {
			unregisterReceiver(mCopyTextButtonServiceBoundReceiver);
			mCopyTextButtonServiceBoundReceiver = null;
		}

		if (mFullLicenserResponseHandler != null) {
			mFullLicenserResponseHandler.dismissLicenseDialog();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 0 carries a result with boolean extras. "setup_finished" opens the
		// tutorial, "setup_finished_restart" asks for a restart, and anything else, or no result
		// intent, closes the screen.
		switch (requestCode) {
		case 0:
			if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras.getBoolean("setup_finished")) {
					Intent i = new Intent(CopyScreenText.this, Tutorial1.class);
					i.putExtra("method", Global.METHOD);
					startActivity(i);
				} else if (extras.getBoolean("setup_finished_restart")) {
					restartAlert();
				} else {
					finish();
				}
			}
			else {
				finish();
			}
			break;
		}
	}

	private void populateFields() {
		// The field is null when onCreate stopped at an error dialog, yet onResume still calls
		// this method.
		if (mOverlayCopyTextButtonPreference != null) {
			mOverlayCopyTextButtonPreference.setChecked(isCopyTextButtonServiceRunning());
		}
	}

	private void registerReceivers() {
		// Completes the overlay-size change. When the button service broadcasts that it is bound,
		// the stored size (default 50) is pushed to it and the one-shot connection is released.
		mCopyTextButtonServiceBoundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Ignores the broadcast when no size change is pending, so unbindService is never
				// called with a null or already released connection.
				if (mCopyTextButtonServiceConnection != null) {
					SharedPreferences sharedPreferences = mPreferenceManager.getSharedPreferences();
					int scale = sharedPreferences.getInt(KEY_OVERLAY_BUTTON_SIZE, 50);
					mCopyTextButtonServiceConnection.updateButtonScale(scale);
					unbindService(mCopyTextButtonServiceConnection);
					mCopyTextButtonServiceConnection = null;
				}
			}
		};

		// Listens for the "copy_text_button_service_bound" action sent when CopyTextButtonService
		// reports the bind.
		registerReceiver(mCopyTextButtonServiceBoundReceiver, new IntentFilter("copy_text_button_service_bound"));
	}

	private void setupDownloadManager() {
		// The handler receives this activity, and the download manager is told to report through
		// it.
		mHandler = new CopyScreenTextHandler(this);
		mDownloadManager = new DownloadManager();
		mDownloadManager.SetMessageHandler(mHandler);
	}

	private void restartAlert() {
		// A plain notice whose only button closes the screen; the restart itself is left to the
		// user.
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(getString(R.string.restart));
		builder.setMessage(getString(R.string.restart_description));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	private void setupViews() {
		// Tapping opens the countdown screen in a new task without animation and closes this one.
		mCopyTextPreference = findPreference(KEY_COPY_TEXT);
		mCopyTextPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(CopyScreenText.this, CopyCountdown.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
				startActivity(i);
				finish();
				return true;
			}
		});
		// The sign of Global.METHOD picks the UI. A negative value hides the copy-text, overlay,
		// delay, pin, shake and invert-colour controls, while zero or above hides only the
		// activate category.
		if (Global.METHOD < 0) {
			hideCopyTextPreference();
		}

		mActivateCopyTextButtonPreference = (CheckBoxPreference)findPreference(KEY_ACTIVATE_COPY_TEXT_BUTTON);
		mActivateCopyTextButtonPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is a boxed Boolean, so equals(true) is true only when the box is
				// checked.
				if (newValue.equals(true)) {
					// Checking starts the screenshot-listener service and shows one of two
					// instruction texts, picked by the FSUtil.isSamsungICS check; unchecking stops
					// the service.
					startService(new Intent(CopyScreenText.this, ICSScreenShotListenerService.class));
					if (FSUtil.isSamsungICS()) {
						showAlert(getString(R.string.ics_screenshot_instructions), getString(R.string.ics_samsung_screenshot_instructions_description));
					}
					else {
						showAlert(getString(R.string.ics_screenshot_instructions), getString(R.string.ics_screenshot_instructions_description));
					}
				}
				else {
					stopService(new Intent(CopyScreenText.this, ICSScreenShotListenerService.class));
				}
				// Returning true lets the new checkbox value be stored.
				return true;
			}
		});
		if (Global.METHOD >= 0) {
			hideActivateCopyTextButtonPreference();
		}

		mOverlayCopyTextButtonPreference = (CheckBoxPreference)findPreference(KEY_OVERLAY_COPY_TEXT_BUTTON);
		mOverlayCopyTextButtonPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The checkbox starts or stops the overlay button service directly; populateFields
				// later re-syncs it with the actual running state.
				if (newValue.equals(true)) {
					startService(new Intent(CopyScreenText.this, CopyTextButtonService.class));
				}
				else {
					stopService(new Intent(CopyScreenText.this, CopyTextButtonService.class));
				}
				return true;
			}
		});
		if (Global.METHOD < 0) {
			hideOverlayCopyTextButtonPreference();
		}

		mOverlayButtonSizePreference = (SeekBarPreference)findPreference(KEY_OVERLAY_BUTTON_SIZE);
		mOverlayButtonSizePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The size is not passed here. The listener binds a fresh connection, and the
				// receiver reads the size from preferences once the service broadcasts that it is
				// bound, after this listener has returned true and the value has been stored.
				mCopyTextButtonServiceConnection = new CopyTextButtonServiceConnection();

				Intent copyTextButtonServiceBindIntent = new Intent(CopyScreenText.this, CopyTextButtonService.class);
				bindService(copyTextButtonServiceBindIntent, mCopyTextButtonServiceConnection, Context.BIND_AUTO_CREATE);
				return true;
			}
		});
		if (Global.METHOD < 0) {
			hideOverlayButtonSizePreference();
			hideOverlayButtonCategory();
		}

		// Delay between screenshot and prompt
		mDelayPreference = (ListPreference)findPreference(KEY_DELAY);
		// List values are stored as strings, so the default "3" is parsed to the int 3 for the
		// summary.
		String delay = mPreferenceManager.getSharedPreferences().getString(KEY_DELAY, "3");
		setDelayPreferenceSummary(Integer.parseInt(delay));
		mDelayPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mScreenShotServiceConnection.updatePinToStatusBar(Integer.parseInt(newValue.toString()));

				// For example "0" shows the no-delay text and "5" shows "5" followed by the
				// seconds string.
				setDelayPreferenceSummary(Integer.parseInt(newValue.toString()));
				return true;
			}
		});
		if (Global.METHOD < 0) {
			hideDelayPreference();
			hideDelayCategory();
		}

		// Pin status bar icon to status bar
		mPinToStatusBarPreference = (CheckBoxPreference)findPreference(KEY_PIN_TO_STATUS_BAR);
		SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
		boolean activatedValue = preferences.getBoolean("pin_to_status_bar", false);
		mPinToStatusBarPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Sends the new checked state to the screenshot service; needs the binding from
				// onResume.
				mScreenShotServiceConnection.updatePinToStatusBar(newValue.equals(Boolean.valueOf(true)));

				return true;
			}
		});
		if (Global.METHOD < 0) {
			hidePinToStatusBarPreference();
			hidePinToStatusBarCategory();
		}

		mShakeSensitivityPreference = (SeekBarPreference)findPreference(KEY_SHAKE_SENSITIVITY);
		mShakeSensitivityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The seek bar preference delivers an Integer, which goes straight to the
				// screenshot service's shake listener.
				mScreenShotServiceConnection.updateShakeListenerSensitivity((Integer)newValue);
				return true;
			}
		});
		if (Global.METHOD < 0) {
			hideShakeSensitivityPreference();
		}

		mShakePreference = (CheckBoxPreference)findPreference(KEY_SHAKE);
		preferences = mPreferenceManager.getSharedPreferences();
		// Sensitivity is editable only while shake is on; the value is read here for startup, and
		// the shake listener keeps the two in step afterwards.
		activatedValue = preferences.getBoolean(KEY_SHAKE, false);
		mShakeSensitivityPreference.setEnabled(activatedValue);

		mShakePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mShakeSensitivityPreference.setEnabled(newValue.equals(true));
				// Disables or enables the sensitivity slider and turns the service's shake
				// listener on or off in the same change.
				mScreenShotServiceConnection.updateShakeListener(newValue.equals(true));
				return true;
			}
		});
		if (Global.METHOD < 0) {
			hideShakePreference();
			hideShakeCategory();
		}

		// Invert colors of image
		mInvertColorsPreference = (CheckBoxPreference)findPreference(KEY_INVERT_COLORS);
		if (Global.METHOD < 0) {
			hideInvertColorsPreference();
		}

		// Language character set
		mCharsetPreference = (ListPreference)findPreference(KEY_CHARACTER_SET);
		// The stored character set, default "default", is shown as the summary.
		String characterSet = mPreferenceManager.getSharedPreferences().getString(KEY_CHARACTER_SET, "default");
		setCharsetPreferenceSummary(characterSet);
		mCharsetPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String packagedLanguage = DEFAULT_LANGUAGE;

				// Update the character set pffm file
				File f = new File("/sdcard/tessdata/" + packagedLanguage + ".pffmtable");
				f.delete();
				FSUtil.copyAsset(CopyScreenText.this, packagedLanguage + ".pffmtable" + "." + newValue.toString(), "/sdcard/tessdata/" + packagedLanguage + ".pffmtable");

				setCharsetPreferenceSummary(newValue.toString());
				// The screenshot service is stopped, and a non-cancelable dialog asks for a
				// restart whose OK button ends the process.
				mScreenShotServiceConnection.stopService();

				// Restart Alert
				AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(R.string.restart_required_title);
				builder.setMessage(R.string.restart_required_message);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);	// HACK!
						finish();
					}
				});
				builder.show();

				return true;
			}
		});
		mFlipImagePreference = (CheckBoxPreference)findPreference(KEY_FLIP_IMAGE);
		mUrlModePreference = (CheckBoxPreference)findPreference(KEY_URL_MODE);

		mMethod3 = (CheckBoxPreference)findPreference(KEY_METHOD_3);

		mNetworkedLanguagePreference = (ListPreference)findPreference(KEY_NETWORKED_LANGUAGE);
		// Only the summary is kept in step here; the default "English" is shown before anything is
		// saved.
		String language = mPreferenceManager.getSharedPreferences().getString(KEY_NETWORKED_LANGUAGE, "English");
		setNetworkedLanguagePreferenceSummary(language);
		mNetworkedLanguagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setNetworkedLanguagePreferenceSummary(newValue.toString());
				return true;
			}
		});

		mRotateImagePreference = (ListPreference)findPreference(KEY_ROTATE_IMAGE);
		// Rotation is stored as a string, default "0", and parsed for the summary.
		String rotation = mPreferenceManager.getSharedPreferences().getString(KEY_ROTATE_IMAGE, "0");
		setRotationPreferenceSummary(Integer.parseInt(rotation));
		mRotateImagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setRotationPreferenceSummary(Integer.parseInt(newValue.toString()));
				return true;
			}
		});

		mDownloadLanguagePreference = (ListPreference)findPreference(KEY_DOWNLOAD_NEW_LANGUAGE);
		mSetLanguagePreference = (ListPreference)findPreference(KEY_SET_LANGUAGE);
		mSetLanguagePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The summary shows the expanded language description from the OCR configuration,
				// not the raw code.
				preference.setSummary(OCR.OCRConfig.LanguageMore(newValue.toString()));
				return true;
			}
		});
		// The download entry stays disabled until the handler gets the server's list.
		createValidLangsSubMenu();
		// Runs on its own thread and returns at once; the results reach the screen through
		// mHandler.
		createDownloadableLangsSubMenu();

		mLicensePreference = findPreference(KEY_LICENSE);
		// Opens a store page through a market URI.
		mLicensePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.android.copyscreentextfull"));
				startActivity(intent);
				return true;
			}
		});

		Preference tutorialPreference = findPreference(KEY_TUTORIAL);
		// Opens the tutorial with the current method, as on the first run.
		tutorialPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(CopyScreenText.this, Tutorial1.class);
				intent.putExtra("method", Global.METHOD);
				startActivity(intent);
				return true;
			}
		});

		Preference resetMethodPreference = findPreference(KEY_RESET_METHOD);
		// Clears the native_ss flag with a synchronous commit, then tells the user to restart.
		resetMethodPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences sharedPreferences = mPreferenceManager.getSharedPreferences();
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("native_ss", false);
				editor.commit();

				restartAlert();

				return true;
			}
		});

		// Finish unless the package is signed with one of the known certificates
		try {
			// Compares the signer certificate's text form with two known constants and closes the
			// screen when it matches neither. finish is called through reflection, and any
			// exception in this block is printed without closing the screen.
			if ("3082025b308201c4a00302010202044a932a4e300d06092a864886f70d01010505003071310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a456477617264204b696d31133011060355040b130a456477617264204b696d311330110603550403130a456477617264204b696d3020170d3039303832353030303332365a180f32313039303830313030303332365a3071310b3009060355040613025553310b3009060355040813024341311630140603550407130d53616e204672616e636973636f31133011060355040a130a456477617264204b696d31133011060355040b130a456477617264204b696d311330110603550403130a456477617264204b696d30819f300d06092a864886f70d010101050003818d003081890281810096ea70ab9e50078cba970cffde8f83897189101db470df8f6afe3625b691058082019565a129c37f00f52da71c526fd049a42892461562b643d4b2b494766450a79409053189c40cb6fcc898727215381f89c06aafbc3f14802101aa1f2fa9038f9bc151d74d73b6b76e6d111695eaa78d0048e350f08a444f9da7cbabe775010203010001300d06092a864886f70d01010505000381810081acd5174e53a7685655853bd6998f48aed4e38f0875de36336edec9b0f558a0e3c5f684d973dbf6293c4ea314c277dce66db08e5cb888accb4fb86f4f303e6d47aa5df02041c2be570f90e84bda4a9fc58b823d96f9f6f4f9cbd0bd5ca0df97d3b7d1f9714f1ac479e5a5b9e9a58f8ea43c064ce182be0095f5ef53e53b2fa5"
					.compareTo(mSign.toCharsString()) != 0
					&& "3082030d308201f5a0030201020204567991af300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303632353033313435315a170d3432303631383033313435315a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100a31d470f552d761a655e43aef334c199e5ab2359d684e82e8a51c954cb1f393f8f8f149d24875fa2019ab091e8c8f7e39d4ca68aac0839df9e580994ef0c826ffcd061db1c20ef702b58fd90a7a752184242b68fdf547877bf424a16cf3389de4dd662f40c82f3c953ecf4b10170431ca660aa5e2a26555e65a52010631babccb2ebc90145cf022272bb99b6ef1f6aaf1cbd1134324e9aab1aa53c930cae46fa7f45b8aeec4b7b7288696d586d4c8fd8d9682a914b261512d769a9a64a624bf877091492b9a55b2be2a9a590aced8ab7e93a0f105f3e045208ce1ae05063df1837d480638507326e4503e0c1f1d9c74afeb5002704c22607b55a9d4614d201e70203010001a321301f301d0603551d0e04160414b6990e3b7f9aa7233da09eeb04c6adbd8ada47c9300d06092a864886f70d01010b0500038201010061467e375dec2ef1cf50181884b7bdc52491e3d14fab59f718ee6cf66ecf2b76625d5ac09955030eff5c02b1c7b783b3949fb2157d790f8241484eead73bbf08282c13270ed399f7ff8db592bb35529d2a81b984f32efe35030f12bc5fb9b971cab9631b29b4a85b7ee6a588bb7d04b87db8a7f547418b7f7752a0e1a214608f3046e8f8a4d96f7faf464b82be9794dfdcd77e61c25c1476dc73ea5d9c3e578b93ab96b26a5fe7bd6c421f8f1e330fb605b3b8e5728e960faa6d508e214cb790e5ae24b45f08572f0508ef8511baf3967552598c5c68797b7f4f3112383716518c5ee6b8fb3f163ed42c6fc35e3a111014eaed5d888bbee6cf9906a2dd5e0a77"
					.compareTo(mSign.toCharsString()) != 0) {
				Activity.class.getMethod("finish").invoke(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void dismissLicenseDialog() {
		// Does nothing unless the dialog exists and is on screen.
		if (mLicenseDialog != null && mLicenseDialog.isShowing()) {
			mLicenseDialog.dismiss();
		}
	}

	public void hideLicensePreference() {
		// Does nothing when the "other" category is absent.
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);
		if (pc != null) {
			pc.removePreference(mLicensePreference);
		}
	}

	private void hideCopyTextPreference() {
		// The copy-text item sits directly under the root screen, so it is removed from there
		// rather than from a category.
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
		preferenceScreen.removePreference(mCopyTextPreference);
	}

	private void hideOverlayCopyTextButtonPreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
		if (pc != null) {
			pc.removePreference(mOverlayCopyTextButtonPreference);
		}
	}

	private void hideActivateCopyTextButtonPreference() {
		// Removes the whole activate category together with everything in it.
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_ACTIVATE_CATEGORY);
		preferenceScreen.removePreference(pc);
	}

	private void hideDelayPreference() {
		// The item-level hide methods tolerate a missing category. setupViews calls them before
		// the matching category removal, while the category can still be found.
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_DELAY_CATEGORY);
		if (pc != null) {
			pc.removePreference(mDelayPreference);
		}
	}

	private void hideDelayCategory() {
		// Unlike the item-level methods, the category-level ones have no null check, so each must
		// run at most once and only while the category is still present.
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_DELAY_CATEGORY);
		preferenceScreen.removePreference(pc);
	}

	private void hideInvertColorsPreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_IMAGE_PREPROCESSING_CATEGORY);
		if (pc != null) {
			pc.removePreference(mInvertColorsPreference);
		}
	}

	private void hidePinToStatusBarPreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_STATUS_BAR_CATEGORY);
		if (pc != null) {
			pc.removePreference(mPinToStatusBarPreference);
		}
	}

	private void hidePinToStatusBarCategory() {
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_STATUS_BAR_CATEGORY);
		preferenceScreen.removePreference(pc);
	}

	private void hideOverlayButtonSizePreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
		if (pc != null) {
			pc.removePreference(mOverlayButtonSizePreference);
		}
	}

	private void hideOverlayButtonCategory() {
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OVERLAY_CATEGORY);
		preferenceScreen.removePreference(pc);
	}

	private void hideShakePreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
		if (pc != null) {
			pc.removePreference(mShakePreference);
		}
	}

	private void hideShakeCategory() {
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(PREFERENCES_NAME);
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
		preferenceScreen.removePreference(pc);
	}

	private void hideShakeSensitivityPreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_SHAKE_CATEGORY);
		if (pc != null) {
			pc.removePreference(mShakeSensitivityPreference);
		}
	}

	public void showLicensePreference() {
		PreferenceCategory pc = (PreferenceCategory)findPreference(KEY_OTHER_CATEGORY);
		// No null check here: the "other" category must exist, and mLicensePreference must already
		// be set by setupViews.
		pc.addPreference(mLicensePreference);
	}

	private void setDelayPreferenceSummary(int delay) {
		// 0 gets a dedicated text, and any other value is shown as the number plus the seconds
		// string, e.g. 3 becomes "3" followed by that string.
		if (delay == 0) {
			mDelayPreference.setSummary(getString(R.string.no_delay));
		} else {
			mDelayPreference.setSummary(Integer.toString(delay) + " " + getString(R.string.seconds));
		}
	}

	private void setCharsetPreferenceSummary(String charset) {
		mCharsetPreference.setSummary(charset);
	}

	private void setNetworkedLanguagePreferenceSummary(String language) {
		mNetworkedLanguagePreference.setSummary(language);
	}

	private void setRotationPreferenceSummary(int rotation) {
		// Only 0, 90 and -90 are mapped. Any other value leaves the summary as it was.
		if (rotation == 0) {
			mRotateImagePreference.setSummary(getString(R.string.no_rotation));
		} else if (rotation == 90) {
			mRotateImagePreference.setSummary(getString(R.string.clockwise));
		} else if (rotation == -90) {
			mRotateImagePreference.setSummary(getString(R.string.counter_clockwise));
		}
	}

	/**
	 * Create the working directories, copy the screenshot binaries from the asset directory and, if asked, copy the language files necessary for OCR.
	 * 
	 * @param context The application context.
	 * @return The success of this function.
	 */
	public static boolean setupFileSystem(Context context, boolean copyLanguageAssets, String characterSet) {
		// Stays false until every required copy and permission step has succeeded; each failure
		// returns it early.
		boolean result = false;

		File dir = new File("/sdcard/tessdata/");
		// mkdirs results are not checked, and existing directories are left as they are.
		dir.mkdirs();
		File dir1 = new File("/sdcard/tessdata/out/");
		dir1.mkdirs();
		File dir2 = new File("/sdcard/tessdata/temp/");
		dir2.mkdirs();
		File dir3 = new File("/data/data/com.example.android.copyscreentextfree/temp/");
		dir3.mkdirs();
		try {
			// The temp directory gets mode 773 through a shell chmod. waitFor makes the change
			// finish before the next step, and failures here are printed but do not fail setup.
			Process process = Runtime.getRuntime().exec("chmod 773 " + "/data/data/com.example.android.copyscreentextfree/temp/");
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		File dir4 = new File("/data/data/com.example.android.copyscreentextfree/");
		dir4.mkdirs();
		File dir5 = new File("/data/data/com.example.android.copyscreentextfree/temp/");
		dir5.mkdirs();
		try {
			Process process = Runtime.getRuntime().exec("chmod 773 " + "/data/data/com.example.android.copyscreentextfree/temp/");
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The old binary is deleted first so the copy writes a fresh file from the asset.
		File f = new File("/data/data/com.example.android.copyscreentextfree/screenshot");
		f.delete();
		boolean success = FSUtil.copyAsset(context, "screenshotfree", "/data/data/com.example.android.copyscreentextfree/screenshot");
		if (success) {
			try {
				// Mode 555 makes the copied binary readable and executable. Unlike the directory
				// chmod, a failure here aborts setup with false.
				Process process = Runtime.getRuntime().exec("chmod 555 " + "/data/data/com.example.android.copyscreentextfree/screenshot");
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
				return result;
			}

			f = new File("/data/data/com.example.android.copyscreentextfree/screenshot2");
			f.delete();
			// A second helper binary is installed the same way, and only after the first one
			// succeeded.
			success = FSUtil.copyAsset(context, "screenshot2fullnoroot", "/data/data/com.example.android.copyscreentextfree/screenshot2");
			if (success) {
				try {
					Process process = Runtime.getRuntime().exec("chmod 555 " + "/data/data/com.example.android.copyscreentextfree/screenshot2");
					process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}

				if (copyLanguageAssets) {
					String packagedLanguage = DEFAULT_LANGUAGE;

					// Each extension in Global.LANGUAGE_FILE_EXTS is copied as "eng" plus that
					// extension into tessdata; the first failed copy aborts with false.
					for (int i = 0; i < Global.LANGUAGE_FILE_EXTS.length; i++) {
						if (!FSUtil.copyAsset(context, packagedLanguage + Global.LANGUAGE_FILE_EXTS[i], "/sdcard/tessdata/" + packagedLanguage + Global.LANGUAGE_FILE_EXTS[i])) return result;
					}
					File f1 = new File("/sdcard/tessdata/" + packagedLanguage + ".pffmtable");
					f1.delete();
					// The character-set table is installed the same way the charset listener does
					// it: delete the target, then copy the variant named
					// "eng.pffmtable.<characterSet>".
					if (!FSUtil.copyAsset(context, packagedLanguage + ".pffmtable" + "." + characterSet, "/sdcard/tessdata/" + packagedLanguage + ".pffmtable")) return result;
				}
				result = true;
			}
		}

		return result;
	}

	public void showAlert(String title, String message) {
		// A one-button informational dialog; the null listener means OK only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	public void createProgressDialog(CharSequence lang) {
		mProgressDialog = new ProgressDialog(CopyScreenText.this);
		mProgressDialog.setTitle(R.string.please_wait);
		mProgressDialog.setMessage(getString(R.string.downloading) + " " + lang);
		mProgressDialog.setCancelable(true);
		// A maximum of 100 makes the bar's progress a percentage.
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.show();
		// Cancelling with back stops the download through the download manager.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mDownloadManager.CancelDownload();
			}

		});
	}

	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	public ListPreference getDownloadLanguagePreferece() {
		return mDownloadLanguagePreference;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	/**
	 * Use the DownloadManager member to download a list of languages from the server on a background thread. Each entry shows the language name and
	 * download size, marked for reinstall if the language is already installed. The entries are handed to the handler.
	 */
	public void createDownloadableLangsSubMenu() {
		// The network fetch runs off the UI thread; this thread builds plain string arrays and
		// leaves all preference updates to mHandler.
		new Thread() {
			public void run() {
				// Fetches the language list file from the download server; a false result sends
				// message 5 instead.
				if (mDownloadManager.DownloadLanguageBrief("http://www.downloads.example/android/copyscreentext/", "languages.txt")) {
					// Reloads the installed-language list so the reinstall marker below reflects
					// the files on disk.
					OCR.ReadAvailableLanguages();

					int len = mDownloadManager.m_ServerLanguages.length;
					String[] entriesLarge = new String[len];
					String[] entries = new String[len];

					NumberFormat f = NumberFormat.getInstance();

					for (int i = 0; i < len; i++) {
						if (OCR.mConfig.IsLanguageInstalled(mDownloadManager.m_ServerLanguages[i].sExtName)) {
							// Sizes are shown in kilobytes with locale grouping, e.g. 1,536,000
							// bytes / 1024 = 1500, shown as "1,500KB" in an English locale.
							// Installed languages also get the reinstall label.
							entriesLarge[i] = mDownloadManager.m_ServerLanguages[i].sFullName + " - " + f.format(mDownloadManager.m_ServerLanguages[i].lDownloadSz / 1024) + "KB" + " - "
									+ CopyScreenText.this.getString(R.string.reinstall);
						} else {
							entriesLarge[i] = mDownloadManager.m_ServerLanguages[i].sFullName + " - " + f.format(mDownloadManager.m_ServerLanguages[i].lDownloadSz / 1024) + "KB";
						}
						// Entry values are the array positions as strings, "0", "1" and so on, so
						// a chosen value maps back to the same index in m_ServerLanguages.
						entries[i] = Integer.toString(i);
					}

					Message message = mHandler.obtainMessage();
					// Listing of downloadable languages finished
					message.what = 6;
					Bundle bundle = new Bundle();
					// Display texts and index values travel under these two keys; both arrays have
					// the same length, one slot per server language.
					bundle.putStringArray("language_entries", entriesLarge);
					bundle.putStringArray("language_values", entries);
					message.setData(bundle);
					mHandler.sendMessage(message);
				} else {
					// Connecting to the server failed
					mHandler.sendEmptyMessage(5);
				}
			}
		}.start();
	}

	/**
	 * Create a sub menu of all of the installed languages on the device.
	 */
	public void createValidLangsSubMenu() {
		// Reloads installed languages first so the list matches the files now on disk.
		OCR.ReadAvailableLanguages();
		String[] svLangs = OCR.mConfig.GetvLanguages();
		// Entries are the display names and entry values the language codes; the current language
		// is preselected and summarised.
		mSetLanguagePreference.setEntries(svLangs);
		mSetLanguagePreference.setEntryValues(OCR.mConfig.m_asLanguages);
		mSetLanguagePreference.setValue(OCR.mConfig.GetLanguage());
		mSetLanguagePreference.setSummary(OCR.OCRConfig.LanguageMore(OCR.mConfig.GetLanguage()));

	}

	private void checkLanguageInstalled() {
		// Check if languages exist. If not, copy the packaged language files again. This method occurs synchronously.
		String[] languages = OCR.getLanguagesNative();
		// An empty native list means no language files are present. The packaged ones are copied
		// again synchronously, whatever the first-run flag says, and the result is not checked.
		if (languages.length == 0) {
			PreferenceManager preferenceManager = getPreferenceManager();
			// Sets the same preferences file name as onCreate so the stored character set is read
			// from it.
			preferenceManager.setSharedPreferencesName(CopyScreenText.PREFERENCES_NAME);

			setupFileSystem(this, true, preferenceManager.getSharedPreferences().getString(KEY_CHARACTER_SET, "default"));
		}
	}

	private boolean fullVersionInstalled() {
		boolean result = false;
		try {
			PackageManager packageManager = getPackageManager();
			// getApplicationInfo throws NameNotFoundException when the package is absent, so
			// reaching the next line means it is installed.
			packageManager.getApplicationInfo("com.example.android.copyscreentextfull", 0);
			result = true;
		} catch (NameNotFoundException e) {
		}
		return result;
	}

	private boolean freeVersionInstalled() {
		boolean result = false;
		try {
			PackageManager packageManager = getPackageManager();
			// Same check as fullVersionInstalled, for the free package.
			packageManager.getApplicationInfo("com.example.android.copyscreentextfree", 0);
			result = true;
		} catch (NameNotFoundException e) {
		}
		return result;
	}

	private void uninstallFreeVersion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.trial_installed_title);
		builder.setMessage(getString(R.string.trial_installed));
		// Yes opens the system uninstall screen for the free package; No only closes the dialog.
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri packageURI = Uri.parse("package:com.example.android.copyscreentextfree");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private void uninstallSelf() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CopyScreenText.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.trial_installed_title);
		builder.setMessage(getString(R.string.full_installed));
		// Not cancelable, and both buttons close this screen; Yes first opens the system uninstall
		// screen.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri packageURI = Uri.parse("package:com.example.android.copyscreentextfree");
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(uninstallIntent);
				finish();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	private void license() {
		// A no-op until mLicenser is set.
		if (mLicenser != null) {
			mLicenser.license();
		}
	}

	public void requestLicense(String activationCode) {
		// Hands the activation code to the licenser; does nothing when mLicenser is null.
		if (mLicenser != null) {
			mLicenser.createLicense(activationCode);
		}
	}

	/**
	 * Starts the market license check.
	 */
	private void doMarketLicenseCheck() {
		// mChecker and mLicenseCheckerCallback must both be set before calling this.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	private void unbindServices() {
		// The null check and reset make repeated calls harmless, e.g. onPause after a bind that
		// never happened.
		if (mScreenShotServiceConnection != null) {
			unbindService(mScreenShotServiceConnection);
			mScreenShotServiceConnection = null;
		}
	}

	private void bindServices() {
		// Dropping any earlier connection first means repeated resumes hold only one binding.
		unbindServices();

		// A fresh connection per bind; the listeners in setupViews use whichever one is current.
		mScreenShotServiceConnection = new ScreenShotServiceConnection();

		Intent bindIntent = new Intent(this, ScreenShotService.class);
		bindService(bindIntent, mScreenShotServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public Licenser getLicenser() {
		return mLicenser;
	}

	/**
	 * Devices that are known to be incompatible with this build of Copy Screen Text.
	 * 
	 * @param context The application context.
	 * @return Whether this build is known to be incompatible with this device.
	 */
	public static boolean notCompatible(Context context) {
		// The device model is compared case-insensitively with three model strings; any match
		// reports the build as incompatible.
		if (android.os.Build.MODEL.equalsIgnoreCase("mb860")) {
			return true;
		}

		if (android.os.Build.MODEL.equalsIgnoreCase("droid x2")) {
			return true;
		}

		if (android.os.Build.MODEL.equalsIgnoreCase("lg-p999")) {
			return true;
		}

		return false;
	}

	/**
	 * Check to see if the copy text button service is running.
	 * 
	 * @return Whether the copy text button service is running.
	 */
	private boolean isCopyTextButtonServiceRunning() {
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, then matches on the fully qualified
		// class name.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (CopyTextButtonService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean showOtherAppsRequest() {
		// Returns true only when the prompt was shown.
		boolean result = true;

		SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
		int numberTimesRun = preferences.getInt(KEY_NUMBER_TIMES_RUN, 0);
		boolean askOtherApps = preferences.getBoolean(KEY_ASK_OTHER_APPS, true);

		// Both conditions are needed: the run count must have reached RUNS_UNTIL_OTHER_APPS and
		// the user must not have answered OK or No before.
		if (numberTimesRun >= RUNS_UNTIL_OTHER_APPS && askOtherApps) {
			AlertDialog.Builder otherAppsDialogBuilder = new AlertDialog.Builder(CopyScreenText.this);
			otherAppsDialogBuilder.setMessage(R.string.other_apps_message);
			otherAppsDialogBuilder.setCancelable(false);
			// OK clears the ask flag and opens a publisher search in the store.
			otherAppsDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(CopyScreenText.KEY_ASK_OTHER_APPS, false);
					editor.commit();

					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample%20Publisher"));
					startActivity(intent);
				}
			});
			// Ask later leaves the flag set, so the prompt returns on the next successful
			// creation.
			otherAppsDialogBuilder.setNeutralButton(getString(R.string.ask_later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			// No clears the ask flag without opening anything.
			otherAppsDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences preferences = mPreferenceManager.getSharedPreferences();
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(CopyScreenText.KEY_ASK_OTHER_APPS, false);
					editor.commit();
				}
			});
			// Built with create() rather than show() so the dialog is kept in mOtherAppsDialog for
			// onPause to dismiss.
			mOtherAppsDialog = otherAppsDialogBuilder.create();
			mOtherAppsDialog.show();
		} else {
			result = false;
		}
		return result;
	}

	private void updateRunCount() {
		SharedPreferences sharedPreferences = mPreferenceManager.getSharedPreferences();
		// Read-increment-write with a synchronous commit, e.g. a stored 7 becomes 8.
		int numTimesRun = sharedPreferences.getInt(KEY_NUMBER_TIMES_RUN, 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(CopyScreenText.KEY_NUMBER_TIMES_RUN, numTimesRun + 1);
		editor.commit();
	}
}
