/*
 * Captures the screen through su, runs the OCR on the image and puts the text on the clipboard. It
 * also owns the shake listener and the pinned notification, and both of them open CopyCountdown.
 * takeScreenShot does its work on a new thread after a delay. Capture tries "screenshot" first and
 * falls back to "screenshot2", recording in KEY_NATIVE_SS when the fallback worked. copyImageText
 * is static so the screenshot-folder listener can also use it; it turns, mirrors and inverts the
 * pixels as the preferences say before reading them. Shake sensitivity, shake listening and
 * pinning are restored from the preferences in onCreate. Screens change them later through the
 * bound connection.
 */
package com.zenderel.android.copyscreentext.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.zenderel.android.copyscreentext.ParametersReflector;
import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentextfree.R;
import com.itwizard.mezzofanti.OCR;

import java.io.File;

/**
 * Takes the screenshot, preprocesses it, reads its text and copies it. It also owns two triggers of
 * the copy: shaking the device and the pinned notification.
 */
public class ScreenShotService extends Service implements SensorEventListener {
	/**
	 * Sent after every capture attempt. The floating button shows itself again when it receives
	 * this.
	 */
	public static final String SCREEN_SHOT_TAKEN = "screen_shot_taken";

	/**
	 * The capture programs live here, and the image is written to its temp folder.
	 */
	private static final String APP_DIR = "/data/data/com.example.android.copyscreentextfree/";
	private static final String IMAGE_PATH = APP_DIR + "temp/screenshot.png";
	/**
	 * One fixed id, so posting again replaces the pinned notification and cancel removes it.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** Shakes closer together than this count as one. */
	private static final long SHAKE_INTERVAL_MS = 2000;

	public class LocalBinder extends Binder {
		ScreenShotService getService() {
			return ScreenShotService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private SensorManager mSensorManager;
	private float mShakeThreshold;
	private long mLastShake;
	private boolean mPinned;

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		SharedPreferences preferences = getPreferences(this);
		// Sensitivity is set first, so the threshold is ready before the listener can receive
		// events.
		updateShakeListenerSensitivity(preferences.getInt(CopyScreenText.KEY_SHAKE_SENSITIVITY, 50));
		updateShakeListener(preferences.getBoolean(CopyScreenText.KEY_SHAKE, false));
		updatePinToStatusBar(preferences.getBoolean(CopyScreenText.KEY_PIN_TO_STATUS_BAR, false));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSensorManager.unregisterListener(this);
		// Clears mPinned and removes the notification, so it does not outlive the service.
		updatePinToStatusBar(false);
	}

	/**
	 * Waits the delay off the main thread, then captures the screen and copies its text.
	 */
	public void takeScreenShot(final int delayMs) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Sleeping on this thread lets the countdown screen close before the screen is
					// captured.
					sleep(delayMs);
				} catch (InterruptedException e) {
					return;
				}
				boolean captured = capture();
				// Sent even when capture fails, so the button never stays hidden.
				sendBroadcast(new Intent(SCREEN_SHOT_TAKEN));
				if (captured) {
					copyImageText(ScreenShotService.this, IMAGE_PATH);
				} else {
					show(ScreenShotService.this, getString(R.string.no_access_error_alert));
				}
			}
		}.start();
	}

	/**
	 * Runs the capture program through su. Once it gives no image the second program is used, and
	 * native_ss records that it is to be used from then on.
	 * 
	 * @return Whether an image was captured to IMAGE_PATH.
	 */
	private boolean capture() {
		SharedPreferences preferences = getPreferences(this);
		// The first program is skipped when native_ss is set. If it is not set and "screenshot"
		// gives an image, the result is true and nothing is stored. If it gives none,
		// "screenshot2" runs, and native_ss is set only if that program produces an image.
		if (preferences.getBoolean(CopyScreenText.KEY_NATIVE_SS, false) || !runCapture("screenshot")) {
			if (!runCapture("screenshot2")) {
				return false;
			}
			preferences.edit().putBoolean(CopyScreenText.KEY_NATIVE_SS, true).commit();
		}
		return true;
	}

	private static boolean runCapture(String program) {
		File image = new File(IMAGE_PATH);
		// Deleted first so that an image from an earlier run never counts as a success.
		image.delete();
		try {
			// waitFor blocks until the su command ends, so the file size checked below is final.
			// Any exception is only logged, and success is judged by the file alone.
			Runtime.getRuntime().exec(new String[] { "su", "-c", APP_DIR + program + " " + IMAGE_PATH }).waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image.length() > 0;
	}

	/**
	 * Reads the text of an image, after rotate_image, flip_image and invert_colors, and puts it on
	 * the clipboard. Runs on a worker thread; the user is told the result on the main thread.
	 */
	public static void copyImageText(final Context context, String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// decodeFile returns null when there is no readable image, which is reported as the same
		// access error as a failed capture.
		if (bitmap == null) {
			show(context, context.getString(R.string.no_access_error_alert));
			return;
		}
		SharedPreferences preferences = getPreferences(context);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// Copies the whole image row by row into one int per pixel.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// A positive value turns the image clockwise and a negative one counter clockwise. Either
		// way, the width and height swap.
		int rotation = Integer.parseInt(preferences.getString(CopyScreenText.KEY_ROTATE_IMAGE, "0"));
		if (rotation != 0) {
			pixels = rotate(pixels, width, height, rotation > 0);
			int w = width;
			width = height;
			height = w;
		}
		if (preferences.getBoolean(CopyScreenText.KEY_FLIP_IMAGE, false)) {
			for (int y = 0; y < height; y++) {
				// l and r walk toward each other along one row. For width 4, row 1 swaps indices 4
				// and 7, then 5 and 6, then stops.
				for (int l = y * width, r = l + width - 1; l < r; l++, r--) {
					int p = pixels[l];
					pixels[l] = pixels[r];
					pixels[r] = p;
				}
			}
		}
		if (preferences.getBoolean(CopyScreenText.KEY_INVERT_COLORS, false)) {
			for (int i = 0; i < pixels.length; i++) {
				// The mask flips the red, green and blue bits but leaves alpha. For example,
				// 0xff102030 becomes 0xffefdfcf.
				pixels[i] ^= 0x00ffffff;
			}
		}

		// The OCR settings are reloaded from the preferences before every read, so changes made on
		// the settings screen apply to the next copy.
		OCR.mConfig.GetSettings(preferences);
		final String text = OCR.ReadText(pixels, width, height);
		// An empty or null result is reported to the user, and the clipboard is left unchanged.
		if (text == null || text.length() == 0) {
			show(context, context.getString(R.string.low_confidence));
			return;
		}
		// The clipboard and the toast are touched on the main looper, because this method runs on
		// worker threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService(CLIPBOARD_SERVICE);
				// The text serves both as the clip's label and as its content.
				clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
				Toast.makeText(context, R.string.text_copied, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Turns the image a quarter clockwise, or counter clockwise. */
	private static int[] rotate(int[] pixels, int width, int height, boolean clockwise) {
		int[] rotated = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (clockwise) {
					// Source pixel (x, y) becomes row x, column height-1-y of an image height
					// wide. In a 3 by 2 image, the top left pixel goes to index 1, the top right
					// of the turned image.
					rotated[x * height + height - 1 - y] = pixels[y * width + x];
				} else {
					// Source pixel (x, y) becomes row width-1-x, column y. In a 3 by 2 image, the
					// top left pixel goes to index 4, the bottom left of the turned image.
					rotated[(width - 1 - x) * height + y] = pixels[y * width + x];
				}
			}
		}
		return rotated;
	}

	private static void show(final Context context, final String message) {
		// Posted to the main looper, because callers run on worker threads.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	static SharedPreferences getPreferences(Context context) {
		// Opened by the shared name, so this service reads the same preferences the settings
		// screen writes.
		return context.getSharedPreferences(CopyScreenText.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/** @return The intent that opens CopyCountdown from outside an activity, with no animation. */
	static Intent countdownIntent(Context context) {
		Intent intent = new Intent(context, CopyCountdown.class);
		// The new-task flag is needed to start an activity from a service or notification. The
		// no-animation flag adds nothing where the platform lacks it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | ParametersReflector.FLAG_ACTIVITY_NO_ANIMATION());
		return intent;
	}

	public void updateShakeListener(boolean listen) {
		// Unregistering first means that repeated calls never register the listener twice, and a
		// false argument simply stops listening.
		mSensorManager.unregisterListener(this);
		if (listen) {
			Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer == null) {
				Toast.makeText(this, R.string.accelerometer_not_supported, Toast.LENGTH_LONG).show();
			} else {
				mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	/**
	 * @param sensitivity 0 to 100: at 100 a shake of 2 m/s^2 beyond gravity copies, at 0 one of 22.
	 */
	public void updateShakeListenerSensitivity(int sensitivity) {
		// A sensitivity of 50 gives 2 + 50 × 0.2 = 12 m/s^2.
		mShakeThreshold = 2 + (100 - sensitivity) * 0.2f;
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Gravity is subtracted so a device at rest gives about 0, whatever its orientation.
		float acceleration = (float)Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// mLastShake starts at 0, so the first strong shake always counts. After that, shakes
		// within two seconds are ignored.
		if (acceleration > mShakeThreshold && now - mLastShake > SHAKE_INTERVAL_MS) {
			mLastShake = now;
			startActivity(countdownIntent(this));
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Posts or removes the ongoing notification whose tap copies the screen text.
	 */
	public void updatePinToStatusBar(boolean pin) {
		// Set before the call below, because that overload does nothing while mPinned is false.
		mPinned = pin;
		if (pin) {
			// The delay preference is stored as a string, and it defaults to 3 seconds.
			updatePinToStatusBar(Integer.parseInt(getPreferences(this).getString(CopyScreenText.KEY_DELAY, "3")));
		} else {
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Updates the pinned notification's text for this delay, in seconds.
	 */
	public void updatePinToStatusBar(int delay) {
		// Delay changes made while not pinned post nothing.
		if (!mPinned) {
			return;
		}
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(delay == 0 ? getString(R.string.copy_text_now) : getString(R.string.copy_text_delayed, delay))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, countdownIntent(this), PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
