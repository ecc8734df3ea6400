/*
 * Checks each other way to start a copy: the floating overlay button, shaking the device, the
 * ongoing notification and a watcher for system screenshots. setUp draws the screen text, sets no
 * delay and binds both services, so the app's binds reach these instances. Most tests switch a
 * trigger on by clicking its preference, fire it, then check that CopyCountdown started as a new
 * task or wait for the text on the clipboard. Started services are created, or fed their intents,
 * by hand, because Robolectric only records them.
 */
package com.zenderel.android.copyscreentext;

import static com.zenderel.android.copyscreentext.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.zenderel.android.copyscreentext.activities.CopyCountdown;
import com.zenderel.android.copyscreentext.activities.CopyScreenText;
import com.zenderel.android.copyscreentext.services.CopyTextButtonService;
import com.zenderel.android.copyscreentext.services.ICSScreenShotListenerService;
import com.zenderel.android.copyscreentext.services.ScreenShotService;
import com.zenderel.android.copyscreentextfree.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The other ways to start a copy: overlay button, shake, pinned notification, system screenshots. */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {
	private static final String TEXT = "Press the button";

	private ScreenShotService mScreenShotService;
	private CopyTextButtonService mButtonService;

	@Before
	public void bindServices() throws Exception {
		write(screen(TEXT), DISPLAY);
		prefs().edit().putString(CopyScreenText.KEY_DELAY, "0").commit();
		mScreenShotService = bind(ScreenShotService.class);
		mButtonService = bind(CopyTextButtonService.class);
	}

	/**
	 * Takes one recorded activity start off the app's queue, so each call sees the next start.
	 * FLAG_ACTIVITY_NEW_TASK is required whenever something outside an activity, such as a service
	 * or notification, starts an activity.
	 */
	private static boolean startedCountdown() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent != null && CopyCountdown.class.getName().equals(intent.getComponent().getClassName())
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
	}

	@Test
	public void overlayButtonCopiesHidesWhileCapturingAndFollowsItsSize() throws Exception {
		CopyScreenText activity = startApp();
		click(activity, CopyScreenText.KEY_OVERLAY_COPY_TEXT_BUTTON);
		// Robolectric only records the started service, so its intent is handed to the bound
		// instance with flags 0 and start id 1.
		mButtonService.onStartCommand(next(shadowOf(app())::getNextStartedService, CopyTextButtonService.class), 0, 1);
		ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(WindowManager.class));
		List<View> views = windows.getViews();
		View button = views.get(views.size() - 1);
		assertEquals(100, button.getLayoutParams().width);

		click(activity, CopyScreenText.KEY_OVERLAY_BUTTON_SIZE);
		((SeekBar)((ViewGroup)ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0)).setProgress(100);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(200, button.getLayoutParams().width);

		// The click must start the countdown, and building CopyCountdown runs it. The button stays
		// hidden until the text reaches the clipboard, then shows again.
		button.performClick();
		assertTrue(startedCountdown());
		Robolectric.buildActivity(CopyCountdown.class).setup();
		assertEquals(View.INVISIBLE, button.getVisibility());
		waitFor("copy", () -> TEXT.equals(clipboard()));
		assertEquals(View.VISIBLE, button.getVisibility());

		click(activity, CopyScreenText.KEY_OVERLAY_COPY_TEXT_BUTTON);
		assertEquals(CopyTextButtonService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void onlyAStrongShakeCopiesAndOnlyWhileShakeIsOn() {
		ShadowSensorManager sensors = shadowOf(app().getSystemService(SensorManager.class));
		// Added before the activity starts, so an accelerometer is present when shake is switched
		// on.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		CopyScreenText activity = startApp();
		// Values are in m/s² along x. The test needs the shake limit to lie above 12 and at or
		// below 30.
		float[] strong = { 30, 0, 0 }, weak = { 12, 0, 0 };

		click(activity, CopyScreenText.KEY_SHAKE);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, weak).build());
		assertFalse(startedCountdown());
		// Switched off here, so the strong shake that follows must do nothing.
		click(activity, CopyScreenText.KEY_SHAKE);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, strong).build());
		assertFalse(startedCountdown());
		click(activity, CopyScreenText.KEY_SHAKE);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, strong).build());
		assertTrue(startedCountdown());
	}

	@Test
	public void shakeWithoutAnAccelerometerTellsTheUser() {
		click(startApp(), CopyScreenText.KEY_SHAKE);
		assertEquals(app().getString(R.string.accelerometer_not_supported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pinnedNotificationCopiesAndShowsTheDelay() {
		prefs().edit().putString(CopyScreenText.KEY_DELAY, "2").commit();
		CopyScreenText activity = startApp();
		NotificationManager notifications = app().getSystemService(NotificationManager.class);
		click(activity, CopyScreenText.KEY_PIN_TO_STATUS_BAR);
		// The first posted notification is taken as the pinned one. FLAG_ONGOING_EVENT keeps the
		// user from swiping it away.
		Notification pinned = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app().getString(R.string.copy_text_delayed, 2), shadowOf(pinned).getContentText());
		assertTrue((pinned.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The new delay must update the posted notification in place, with the copy-now text and a
		// tap intent that opens CopyCountdown.
		choose(activity, CopyScreenText.KEY_DELAY, "0");
		pinned = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app().getString(R.string.copy_text_now), shadowOf(pinned).getContentText());
		assertEquals(CopyCountdown.class.getName(), shadowOf(pinned.contentIntent).getSavedIntent().getComponent().getClassName());

		click(activity, CopyScreenText.KEY_PIN_TO_STATUS_BAR);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void listenerCopiesTheTextOfNewSystemScreenshots() throws Exception {
		// Global.METHOD is static, so it is set before the app starts and put back to 0 in finally
		// for the tests that follow.
		Global.METHOD = -1;
		try {
			CopyScreenText activity = startApp();
			click(activity, CopyScreenText.KEY_ACTIVATE_COPY_TEXT_BUTTON);
			assertNull(activity.findPreference(CopyScreenText.KEY_SHAKE));
			assertEquals(app().getString(R.string.ics_screenshot_instructions_description),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ICSScreenShotListenerService listener = Robolectric.buildService(ICSScreenShotListenerService.class,
					next(shadowOf(app())::getNextStartedService, ICSScreenShotListenerService.class)).create().get();
			try {
				File saved = new File(ICSScreenShotListenerService.SCREENSHOTS_DIR, "Screenshot_1.png");
				saved.delete();
				write(screen(TEXT), "/sdcard/tessdata/temp/Screenshot_1.png");
				// Written elsewhere and renamed in, so the listener finds a whole PNG rather than
				// one still being written. The delete above removes an earlier run's file, so the
				// rename makes a new one.
				new File("/sdcard/tessdata/temp/Screenshot_1.png").renameTo(saved);
				waitFor("copy", () -> TEXT.equals(clipboard()));
			} finally {
				listener.onDestroy();
			}
		} finally {
			Global.METHOD = 0;
		}
	}
}
