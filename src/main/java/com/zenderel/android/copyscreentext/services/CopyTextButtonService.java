/*
 * Draws a copy button over other apps while the service is started, and lets bound screens hide it
 * or change its size. The button is made and added once, on the first start command. It is removed
 * when the service is destroyed. The service listens for the screen-shot broadcast for its whole
 * life and shows the button again after each capture. Calls that arrive before the button exists
 * are ignored.
 */
package com.zenderel.android.copyscreentext.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentextfree.R;

/**
 * While started, shows a floating copy button over other apps; tapping it opens CopyCountdown.
 * A service that is only bound shows no button.
 */
public class CopyTextButtonService extends Service {
	/** The button's side in pixels at a scale of 100 percent. */
	private static final int BUTTON_SIZE = 200;

	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only code in this package, such as the connection class, can reach
		 * the service.
		 */
		CopyTextButtonService getService() {
			return CopyTextButtonService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private Button mButton;
	private BroadcastReceiver mScreenShotTakenReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The button hides while the screen is captured and shows again once that is done.
		mScreenShotTakenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				hideButton(false);
			}
		};
		// Registered in onCreate, so the receiver exists whether the service is started or only
		// bound. It is unregistered in onDestroy.
		registerReceiver(mScreenShotTakenReceiver, new IntentFilter(ScreenShotService.SCREEN_SHOT_TAKEN));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reach this code, but only the first one makes and adds the
		// button.
		if (mButton == null) {
			mButton = new Button(this);
			mButton.setBackgroundResource(R.drawable.copy_overlay_button);
			mButton.setText(R.string.copy);
			mButton.setTextColor(Color.WHITE);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Starting an activity from a service needs the new-task flag, which
					// countdownIntent sets.
					startActivity(ScreenShotService.countdownIntent(CopyTextButtonService.this));
				}
			});
			// The width and height of 0 are replaced by setScale before the view is added. The
			// phone window type puts the button over other apps. Because the window is not
			// focusable, keys still go to the app underneath.
			mParams = new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			mParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			// With the default of 50 percent, the button is 100 by 100 pixels.
			setScale(ScreenShotService.getPreferences(this).getInt(CopyScreenText.KEY_OVERLAY_BUTTON_SIZE, 50));
			mWindowManager.addView(mButton, mParams);
		}
		// The system restarts the service after killing it, and onStartCommand then makes the
		// button again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mScreenShotTakenReceiver);
		if (mButton != null) {
			// The view is removed only if it was added, which happens only after a start command.
			mWindowManager.removeView(mButton);
			mButton = null;
		}
	}

	public void hideButton(boolean hide) {
		if (mButton != null) {
			// INVISIBLE keeps the window in place, so showing the button again needs no new
			// layout.
			mButton.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		}
	}

	/**
	 * @param scale The button's size in percent.
	 */
	public void updateButtonScale(int scale) {
		if (mButton != null) {
			setScale(scale);
			// The window manager applies the new size only when it receives the changed params.
			mWindowManager.updateViewLayout(mButton, mParams);
		}
	}

	private void setScale(int scale) {
		// Integer arithmetic: a scale of 50 gives 100 pixels, and 33 gives 66. The height copies
		// the width, so the button stays square.
		mParams.width = BUTTON_SIZE * scale / 100;
		mParams.height = mParams.width;
	}
}
