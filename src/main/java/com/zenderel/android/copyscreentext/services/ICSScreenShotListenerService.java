/*
 * Watches the system screenshot folder for new files and copies the text of each one. Each created
 * file is waited on until its size stops changing, and then its path is passed to
 * ScreenShotService.copyImageText. Watching starts in onCreate and stops in onDestroy. The
 * listener is not bound, so onBind returns null.
 */
package com.zenderel.android.copyscreentext.services;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;

import java.io.File;

/**
 * While started, copies the text of each new screenshot that the system saves.
 */
public class ICSScreenShotListenerService extends Service {
	public static final String SCREENSHOTS_DIR = "/sdcard/Pictures/Screenshots/";

	private FileObserver mObserver;

	@Override
	public void onCreate() {
		super.onCreate();
		// The folder must exist before watching begins.
		new File(SCREENSHOTS_DIR).mkdirs();
		// Only CREATE events are delivered, and the path is relative to the watched folder.
		// FileObserver reports on its own thread, so the waiting and the OCR do not block the UI.
		mObserver = new FileObserver(SCREENSHOTS_DIR, FileObserver.CREATE) {
			@Override
			public void onEvent(int event, String path) {
				if (path != null) {
					File file = new File(SCREENSHOTS_DIR, path);
					waitUntilWritten(file);
					ScreenShotService.copyImageText(ICSScreenShotListenerService.this, file.getPath());
				}
			}
		};
		mObserver.startWatching();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mObserver.stopWatching();
	}

	/**
	 * A file is reported when it is created, while it may still be written: wait until its
	 * size stops changing, at most ten seconds.
	 */
	private static void waitUntilWritten(File file) {
		// Starting at -1 makes the first pass always read the size. A size that stays at 0 keeps
		// the loop going.
		long length = -1;
		// Trace with sizes 0, 4000, 9000, 9000: the loop stops once it reads 9000 twice. Each pass
		// sleeps 200 ms, and 50 passes make the ten-second limit.
		for (int i = 0; i < 50 && (length <= 0 || length != file.length()); i++) {
			length = file.length();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the file is read as it stands.
				return;
			}
		}
	}
}
