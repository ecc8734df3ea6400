/*
 * Stands in for the device around the app in Robolectric tests. It gives the application and the
 * preference file the app reads, starts the settings activity, and wires services so the app's
 * binds reach a chosen instance. It also drives preferences and dialogs by clicking them. After
 * each click it idles the main looper, so posted work runs before the caller checks. Screens are
 * PNG images drawn with AWT at real host paths, and waitFor polls until a background result shows
 * or a minute passes.
 */
package com.zenderel.android.copyscreentext;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.zenderel.android.copyscreentext.activities.CopyScreenText;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the device does for the app in the tests: starts it, joins its services, shows a screen. */
final class Host {
	/**
	 * The image the tests treat as the display. Tests overwrite it to change what a capture finds,
	 * or delete it to make a capture fail.
	 */
	static final String DISPLAY = "/sdcard/display.png";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(CopyScreenText.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	static CopyScreenText startApp() {
		return Robolectric.buildActivity(CopyScreenText.class).setup().get();
	}

	/** Creates the service and hands it to every bindService for it, as the system would. */
	static <T extends Service> T bind(Class<T> type) {
		T service = Robolectric.buildService(type).create().get();
		Intent intent = new Intent(app(), type);
		// Registered for this intent's component, so any bindService naming that class gets this
		// service's binder and the app talks to the returned instance.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** Takes intents from the source until one for this class; null when none is left. */
	static Intent next(Supplier<Intent> source, Class<?> type) {
		Intent intent;
		// The loop body is empty: the condition both takes the next intent and tests it. It stops
		// at the first intent for the class, or at null once the source runs dry, and skipped
		// intents are consumed.
		while ((intent = source.get()) != null && !type.getName().equals(intent.getComponent().getClassName())) {
		}
		return intent;
	}

	static void click(PreferenceActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a list preference and picks the entry of this value. */
	static void choose(PreferenceActivity activity, String key, String value) {
		click(activity, key);
		// findIndexOfValue turns the stored value, such as "digits", into its list position, and
		// the dialog is clicked at that position.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference)activity.findPreference(key)).findIndexOfValue(value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Checks every 100 ms for up to 60000 ms. The sleep sits in the loop's update, so the
		// first check happens at once. Each pass idles the main looper first, so results posted
		// from background threads land before the condition is read.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	static String clipboard() {
		ClipboardManager clipboard = (ClipboardManager)app().getSystemService(Context.CLIPBOARD_SERVICE);
		// Only the first item's text is read; null when no clip has been set.
		return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
	}

	/** Draws these lines, dark on light, as a screen image. */
	static BufferedImage screen(String... lines) {
		// Height is an 80 px base plus 70 px per line. Two lines give 800×220, and no lines give a
		// blank 800×80 image.
		BufferedImage image = new BufferedImage(800, 80 + 70 * lines.length, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font("DejaVu Sans", Font.PLAIN, 40));
		for (int i = 0; i < lines.length; i++) {
			// Baselines sit 70 px apart from y = 90, 40 px in from the left, so each 40-point line
			// fits its row.
			g.drawString(lines[i], 40, 90 + 70 * i);
		}
		return image;
	}

	static void write(BufferedImage image, String path) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
	}
}
