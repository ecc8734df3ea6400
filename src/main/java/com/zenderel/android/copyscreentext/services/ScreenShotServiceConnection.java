/*
 * Holds the bound ScreenShotService and forwards the settings screen's calls to it. Each call does
 * nothing until onServiceConnected has run and after onServiceDisconnected.
 */
package com.zenderel.android.copyscreentext.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to ScreenShotService. Calls made before the service is connected are dropped.
 */
public class ScreenShotServiceConnection implements ServiceConnection {
	/**
	 * Volatile, because the connection callbacks and the callers may run on different threads.
	 */
	private volatile ScreenShotService mService;

	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A binder from any other service is ignored, which leaves the connection unbound.
		if (binder instanceof ScreenShotService.LocalBinder) {
			mService = ((ScreenShotService.LocalBinder)binder).getService();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void takeScreenShot(int delayMs) {
		if (mService != null) {
			mService.takeScreenShot(delayMs);
		}
	}

	public void updatePinToStatusBar(boolean pin) {
		if (mService != null) {
			mService.updatePinToStatusBar(pin);
		}
	}

	public void updatePinToStatusBar(int delay) {
		if (mService != null) {
			mService.updatePinToStatusBar(delay);
		}
	}

	public void updateShakeListener(boolean listen) {
		if (mService != null) {
			mService.updateShakeListener(listen);
		}
	}

	public void updateShakeListenerSensitivity(int sensitivity) {
		if (mService != null) {
			mService.updateShakeListenerSensitivity(sensitivity);
		}
	}

	/**
	 * stopSelf ends the started state, but the service stays alive while any client is still
	 * bound.
	 */
	public void stopService() {
		if (mService != null) {
			mService.stopSelf();
		}
	}
}
