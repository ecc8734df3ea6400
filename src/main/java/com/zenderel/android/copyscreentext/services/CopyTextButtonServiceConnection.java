/*
 * Holds the bound CopyTextButtonService and forwards hide and scale calls to it. Calls made while
 * it is unbound do nothing. Once bound, it broadcasts so that screens know the calls will now
 * reach the service.
 */
package com.zenderel.android.copyscreentext.services;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to CopyTextButtonService. Once bound, the service sends the broadcast
 * "copy_text_button_service_bound", on which the screens make their calls.
 */
public class CopyTextButtonServiceConnection implements ServiceConnection {
	private CopyTextButtonService mService;

	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A binder from any other service is ignored, which leaves the connection unbound.
		if (binder instanceof CopyTextButtonService.LocalBinder) {
			mService = ((CopyTextButtonService.LocalBinder)binder).getService();
			// The broadcast is sent only after the service reference is set, so receivers that
			// call back here reach the service.
			mService.sendBroadcast(new Intent("copy_text_button_service_bound"));
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		// After a disconnect, calls are dropped until the next connection.
		mService = null;
	}

	public void hideButton(boolean hide) {
		if (mService != null) {
			mService.hideButton(hide);
		}
	}

	public void updateButtonScale(int scale) {
		if (mService != null) {
			mService.updateButtonScale(scale);
		}
	}
}
